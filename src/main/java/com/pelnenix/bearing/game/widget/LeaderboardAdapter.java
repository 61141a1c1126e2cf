/*
 * Fills a RecyclerView leaderboard: a top-10 header, one row per listed player, then optionally
 * rows for the current player whose form depends on sign-in state and the player's visibility.
 * getItemCount and getItemViewType must describe the same layout; onCreateViewHolder maps each
 * type to a layout and holder class, and onBindViewHolder dispatches on the holder class. Player
 * rows map adapter position p to players.get(p - 1) because position 0 is the header. With no
 * players the adapter shows a single anonymous-style row for the current player.
 */
package com.pelnenix.bearing.game.widget;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.view.StyledMaterialButton;

import java.text.NumberFormat;
import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER_TOP_10 = 0;
    private static final int TYPE_PLAYER_LEADERBOARD = 1;
    private static final int TYPE_HEADER_CURRENT_PLAYER = 2;
    private static final int TYPE_CURRENT_PLAYER_LEADERBOARD = 3;
    private static final int TYPE_CURRENT_PLAYER_ANONYMOUS = 4;
    private static final int TYPE_CURRENT_PLAYER_DISABLED = 5;

    /**
     * The current player; when null no extra current-player rows are counted and the anonymous and
     * current-player binds leave their rows unfilled.
     */
    private Me me;
    private List<LeaderboardPlayer> players;

    public LeaderboardAdapter(List<LeaderboardPlayer> players, Me me) {
        this.players = players;
        this.me = me;
    }

    /**
     * This switch should match the switch getItemViewType function
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both header types share one layout; bindHeaderHolder tells them apart by position. An
        // unknown type throws instead of returning a null holder.
        switch (viewType) {
            case TYPE_HEADER_TOP_10:
            case TYPE_HEADER_CURRENT_PLAYER:
                return createHeaderHolder(parent);
            case TYPE_PLAYER_LEADERBOARD:
                return createPlayerHolder(parent);
            case TYPE_CURRENT_PLAYER_LEADERBOARD:
                return createCurrentPlayerHolder(parent);
            case TYPE_CURRENT_PLAYER_ANONYMOUS:
                return createAnonymousPlayerHolder(parent);
            case TYPE_CURRENT_PLAYER_DISABLED:
                return createDisabledPlayerHolder(parent);
            default:
                throw new RuntimeException("Unable to create view holder - there is no type that matches " + viewType);
        }
    }

    private VHHeader createHeaderHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_header, parent, false);
        return new VHHeader(view);
    }

    private VHPlayer createPlayerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_player, parent, false);
        return new VHPlayer(view);
    }

    private VHAnonymousPlayer createAnonymousPlayerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_anonymous_player, parent, false);
        return new VHAnonymousPlayer(view);
    }

    private VHCurrentPlayer createCurrentPlayerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_current_player, parent, false);
        return new VHCurrentPlayer(view);
    }

    private VHDisabledPlayer createDisabledPlayerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_no_rank_player, parent, false);
        return new VHDisabledPlayer(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Order matters: VHCurrentPlayer extends VHPlayer, so it is tested first, otherwise the
        // current player's row would be filled from the players list by position. VHDisabledPlayer
        // extends VHAnonymousPlayer, which makes the cast in the last branch valid.
        if (holder instanceof VHHeader) {
            bindHeaderHolder((VHHeader) holder, position);
        } else if (holder instanceof VHCurrentPlayer) {
            bindCurrentPlayerHolder((VHCurrentPlayer) holder);
        } else if (holder instanceof VHPlayer) {
            bindPlayerHolder((VHPlayer) holder, position);
        } else if (holder instanceof VHAnonymousPlayer ||
                holder instanceof VHDisabledPlayer) {
            bindAnonymousPlayerHolder((VHAnonymousPlayer) holder);
        }
    }

    private void bindHeaderHolder(VHHeader holder, int position) {
        // Only the top-10 header sits at position 0; the other header sits at players.size() + 1.
        if (position == 0) {
            holder.title.setText(ApplicationDelegate.getContext().getResources().
                getString(R.string.game_leaderboard_top10));
        } else {
            holder.title.setText(ApplicationDelegate.getContext().getResources().
                getString(R.string.game_leaderboard_your_rank));
        }
    }

    private void bindPlayerHolder(VHPlayer holder, int position) {
        LeaderboardPlayer player = getPlayer(position);
        if (player == null) {
            return;
        }

        bindPlayerData(holder, player);

        // An empty id when me is null, plus the empty-id check, means a row is highlighted only
        // for a signed-in player whose oid matches. Both branches set a background because
        // recycled rows keep their old colour.
        String myId = me != null ? me.getOid() : "";
        String playerId = player.getOid();
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(playerId) && playerId.equals(myId)) {
            holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_super_light_grey));
        } else {
            holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_white));
        }
    }

    private void bindAnonymousPlayerHolder(VHAnonymousPlayer holder) {
        // Set on each bind, so a recycled row follows the current sign-in state.
        if (holder.loginButton != null) {
            holder.loginButton.setVisibility(AuthenticationHelper.isAuthenticated() ? View.GONE : View.VISIBLE);
        }
        // Only avatar and score are filled here; with me null they keep what the layout or an
        // earlier bind left.
        if (me != null) {
            ImageLoader.loadImage(holder.avatar, me.getAvatarUrl());
            holder.score.setText(NumberFormat.getInstance().format(me.getScore()));
        }
    }

    private void bindCurrentPlayerHolder(VHCurrentPlayer holder) {
        // With me null the row is left as inflated or as last bound.
        if (me != null) {
            bindPlayerData(holder, me);
        }
    }

    private void bindPlayerData(VHPlayer holder, LeaderboardPlayer player) {
        // a rank of -1 is shown as an empty rank
        holder.rank.setText( player.getRank() == -1 ? "" : NumberFormat.getInstance().format(player.getRank()) );
        ImageLoader.loadImage(holder.avatar, player.getAvatarUrl());
        holder.name.setText(player.getName());
        // NumberFormat uses the default locale, so 12345 shows as "12,345" in an English locale.
        holder.score.setText(NumberFormat.getInstance().format(player.getScore()));
    }

    /**
     * Position 1 maps to index 0 and position 10 to index 9; returns null when there is no list.
     */
    private LeaderboardPlayer getPlayer(int position) {
        LeaderboardPlayer player = null;
        if (players != null && players.size() >= position - 1) {
            player = players.get(position - 1);  // -1 because 0 is header
        }

        return player;
    }

    @Override
    public int getItemCount() {
        // The base row is the only row when there are no players, and the top-10 header when there
        // are.
        int count = 1;  // at least 1 because for "no rank" row

        if (hasPlayers()) {
            count += players.size();  // +players count to iterate over

            if (me != null && !me.isInTop10()) {  // +1 for current player row
                // Examples with 10 players and me outside the top 10: signed in and visible gives
                // 1 + 10 + 2 = 13; signed out, or signed in but hidden, gives 12. With me in the
                // top 10 it stays 11.
                count += AuthenticationHelper.isAuthenticated() && me.isVisible() ? 2 : 1;  // +2 for player and visible header
            }
        }

        return count;
    }

    /**
     * This function should match the actual onCreateViewHolder
     */
    @Override
    public int getItemViewType(int position) {
        // With 10 players: 0 is the header, 1 to 10 are players, and everything past that is the
        // current player's section.
        if (!hasPlayers()) {
            return TYPE_CURRENT_PLAYER_ANONYMOUS;
        } else if (position == 0) {
            return TYPE_HEADER_TOP_10;
        } else if (position < players.size() + 1) {
            return TYPE_PLAYER_LEADERBOARD;
        }

        // we have users
        if (AuthenticationHelper.isAuthenticated()) {
            // Signed in but hidden: the single extra row at players.size() + 1 uses the no-rank
            // layout.
            if (!me.isVisible()) {
                return TYPE_CURRENT_PLAYER_DISABLED;
            } else if (position == players.size() + 1) {
                // Signed in and visible: header at players.size() + 1, own row right after it.
                return TYPE_HEADER_CURRENT_PLAYER;
            } else if (position == players.size() + 2) {
                return TYPE_CURRENT_PLAYER_LEADERBOARD;
            }
        }

        // Signed out: the single extra row at players.size() + 1 shows the anonymous layout with
        // its login button.
        return TYPE_CURRENT_PLAYER_ANONYMOUS;
    }

    private boolean hasPlayers() {
        return players != null && players.size() > 0;
    }

    public static class VHHeader extends RecyclerView.ViewHolder {
        public TextView title;

        /**
         * The header layout's root is itself the TextView, so it is cast directly.
         */
        public VHHeader(View itemView) {
            super(itemView);
            title = (TextView) itemView;
        }
    }

    public static class VHPlayer extends RecyclerView.ViewHolder {
        public TextView rank;
        public ImageView avatar;
        public TextView name;
        public TextView score;

        public VHPlayer(View rootView) {
            super(rootView);
            rank = (TextView) rootView.findViewById(R.id.rank);
            avatar = (ImageView) rootView.findViewById(R.id.avatar);
            name = (TextView) rootView.findViewById(R.id.name);
            score = (TextView) rootView.findViewById(R.id.score);
        }
    }

    /**
     * Basically no rank disabled and anonymous views should be identical
     */
    public static class VHAnonymousPlayer extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView score;
        /**
         * findViewById returns null if the inflated layout lacks this id, which
         * bindAnonymousPlayerHolder checks before use.
         */
        public StyledMaterialButton loginButton;

        public VHAnonymousPlayer(View rootView) {
            super(rootView);
            avatar = (ImageView) rootView.findViewById(R.id.avatar);
            score = (TextView) rootView.findViewById(R.id.score);
            loginButton = (StyledMaterialButton) rootView.findViewById(R.id.game_leaderboard_login_button);
        }
    }

    // These classes are different if we need to use different layouts
    public static class VHCurrentPlayer extends VHPlayer {
        /**
         * Adds nothing to VHPlayer; the separate class is what lets onBindViewHolder route this
         * row to bindCurrentPlayerHolder.
         */
        public VHCurrentPlayer(View rootView) {
            super(rootView);
        }
    }

    /**
     * Adds nothing to VHAnonymousPlayer and is bound the same way; it exists so the disabled type
     * gets its own layout in onCreateViewHolder.
     */
    public static class VHDisabledPlayer extends VHAnonymousPlayer {
        public VHDisabledPlayer(View rootView) {
            super(rootView);
        }
    }
}
