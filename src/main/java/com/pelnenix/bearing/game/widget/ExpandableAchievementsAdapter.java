/*
 * Feeds an expandable list where each group is an achievement category and each child is one
 * achievement rule with the player's progress. Categories come from one cursor. Rules come from an
 * achievements cursor combined with a player-progress cursor, grouped in a map keyed by category
 * uid, which getChildrenForGroup uses to find a group's children. The three cursor setters can be
 * called in any order: categories load as soon as their cursor is set, but rules load only once
 * both other cursors are present, and every load refreshes the list. When the photo_challenge
 * feature is on, an extra category and its rule list from PCReminderModule are added to both
 * structures, and Stats summarises completed against total counts from the same state.
 */
package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.game.model.AchievementRule;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.react.photochallenge.reminder.PCReminderModule;

import java.util.List;
import java.util.Map;

public class ExpandableAchievementsAdapter extends BaseExpandableListAdapter {

    /**
     * Groups in display order; null until a categories cursor is set, so getGroupCount reports 0
     * before then.
     */
    private List<Category> categories;
    /**
     * Rule lists keyed by category uid; null until both the achievements and progress cursors are
     * set, which leaves every group with 0 children. A category whose uid has no entry also gets
     * no children.
     */
    private Map<String, List<AchievementRule>> achievementRules;
    private Context context;

    /**
     * Read only by the init methods, so each rebuild uses the latest cursor of each kind.
     */
    private Cursor categoriesCursor;
    private Cursor achievementsCursor;
    private Cursor playerProgressCursor;

    public ExpandableAchievementsAdapter(Context context) {
        this.context = context;
    }

    public void setCategoriesCursor(Cursor categoriesCursor) {
        this.categoriesCursor = categoriesCursor;
        initCategories();
    }

    /**
     * Setting either this or the progress cursor rebuilds the whole rule map, pairing the new
     * cursor with whatever the other one currently is.
     */
    public void setAchievementsCursor(Cursor achievementsCursor) {
        this.achievementsCursor = achievementsCursor;
        initAchievementRules();
    }

    public void setPlayerProgressCursor(Cursor playerProgressCursor) {
        this.playerProgressCursor = playerProgressCursor;
        initAchievementRules();
    }

    private void initCategories() {
        if (categoriesCursor == null) {
            return;
        }
        categories = Category.loadForAchievementsList(categoriesCursor);
        // Added after loading, so the extra category is always the last group.
        if (ApplicationSettings.isFeatureEnabled("photo_challenge")) {
            categories.add(PCReminderModule.getEasterEggCategory());
        }
        notifyDataSetChanged();
    }

    private void initAchievementRules() {
        if (achievementsCursor == null || playerProgressCursor == null) {
            return;
        }
        achievementRules = AchievementRule.loadForAchievementsList(achievementsCursor, playerProgressCursor);
        if (ApplicationSettings.isFeatureEnabled("photo_challenge")) {
            // Stored under that category's uid, the key getChildrenForGroup looks up for the extra
            // group.
            achievementRules.put(PCReminderModule.getEasterEggCategory().getUid(), PCReminderModule.getEasterEggAchievementRule());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<AchievementRule> achievementRulesForGroup = getChildrenForGroup(groupPosition);
        return achievementRulesForGroup != null ? achievementRulesForGroup.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories != null ? categories.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<AchievementRule> achievementRulesForGroup = getChildrenForGroup(groupPosition);
        return achievementRulesForGroup != null ? achievementRulesForGroup.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position itself is the id; with hasStableIds false the list does not rely on it
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Example: group 1, child 2 gives sum 3, then 2 + 4 * 1.5 = 8. The product (g+c)(g+c+1) is
        // always even, so the halved double is a whole number and the cast to long drops nothing
        // for normal list sizes.
        return (long) (childPosition + ((groupPosition + childPosition + 1) * (0.5 * (groupPosition + childPosition)))); //Cantor pairing function
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final CategoryViewHolder holder;

        // Views are inflated and looked up only for a new row; a recycled row reuses its tagged
        // holder, so every view property below must be set in both branches.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.game_my_progress_list_category, parent, false);
            holder = new CategoryViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.my_progress_category_name);
            holder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_category_checkmark);
            holder.indicator = (ImageView) convertView.findViewById(R.id.my_progress_category_indicator);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        Category category = (Category) getGroup(groupPosition);
        holder.title.setText(category.getName());

        // Both branches set colour and checkmark because convertView may still show another
        // category's state. A group with no rule list is never shown as completed.
        if (isCategoryCompleted(groupPosition)) {
            holder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            holder.checkmark.setVisibility(View.INVISIBLE);
        }

        // The arrow is picked on each bind from isExpanded and tinted medium grey; SRC_ATOP keeps
        // the drawable's shape but replaces its colour.
        Drawable drawable = isExpanded ? context.getResources().getDrawable(R.drawable.arrow_expanded) : context.getResources().getDrawable(R.drawable.arrow_collapsed);
        drawable.setColorFilter(context.getResources().getColor(R.color.cc_medium_grey), PorterDuff.Mode.SRC_ATOP);
        holder.indicator.setImageDrawable(drawable);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final AchievementViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.game_my_progress_list_achievement, parent, false);
            holder = new AchievementViewHolder();

            holder.progress = (TextView) convertView.findViewById(R.id.my_progress_achievement_completion_status);
            holder.title = (TextView) convertView.findViewById(R.id.my_progress_achievement_name);
            holder.points = (TextView) convertView.findViewById(R.id.my_progress_achievement_points);
            holder.star = (ImageView) convertView.findViewById(R.id.my_progress_achievement_star);
            holder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_achievement_checkmark);
            convertView.setTag(holder);
        } else {
            holder = (AchievementViewHolder) convertView.getTag();
        }

        AchievementRule achievement = (AchievementRule) getChild(groupPosition, childPosition);
        holder.progress.setText(achievement.getDisplayableProgress());
        holder.title.setText(achievement.getName());

        // Points and star appear only while incomplete, the checkmark only once completed; each
        // view is set in both branches for recycled rows.
        if (!achievement.isCompleted()) {
            holder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            holder.points.setVisibility(View.VISIBLE);
            holder.points.setText(achievement.getDisplayablePoints());
            holder.star.setVisibility(View.VISIBLE);
            holder.checkmark.setVisibility(View.INVISIBLE);
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            holder.points.setVisibility(View.INVISIBLE);
            holder.star.setVisibility(View.INVISIBLE);
            holder.checkmark.setVisibility(View.VISIBLE);
        }

        // Runs on every child title after its text and colour are set, recycled rows included.
        PCReminderModule.setupEasterEggEntry(holder.title);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Achievement rows cannot be selected, so tapping them raises no child click.
        return false;
    }

    /**
     * Each call takes a fresh snapshot of the current state; a Stats instance does not update when
     * cursors change later.
     */
    public Stats getStats() {
        return new Stats();
    }

    /**
     * Returns null when rules are not loaded, when getGroup gives no Category (categories still
     * null), or when the uid has no entry; every caller treats null as no children.
     */
    private List<AchievementRule> getChildrenForGroup(int groupPosition) {
        if (achievementRules == null) {
            return null;
        }

        Object category = getGroup(groupPosition);
        List<AchievementRule> achievements = null;

        if (category instanceof Category) {
            Category cat = (Category) category;
            achievements = achievementRules.get(cat.getUid());
        }

        return achievements;
    }

    /**
     * True only when the group has a rule list and every rule in it is completed; a non-null empty
     * list also counts as completed.
     */
    private boolean isCategoryCompleted(int groupPosition) {
        List<AchievementRule> achievements = getChildrenForGroup(groupPosition);

        if (achievements == null) {
            return false;
        }

        for (AchievementRule achievement : achievements) {
            if (!achievement.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    private static class CategoryViewHolder {
        TextView title;
        ImageView checkmark;
        ImageView indicator;
    }

    private static class AchievementViewHolder {
        TextView title;
        TextView progress;
        TextView points;
        ImageView star;
        ImageView checkmark;
    }

    /**
     * Inner, not static, so it reads the adapter's categories and rules when constructed.
     */
    public class Stats {
        private String categoriesStats;
        private String achievementsStats;

        public Stats() {
            buildStats();
        }

        private void buildStats() {
            // Without rules both strings stay null and both getters return "-", even if categories
            // are already loaded.
            if (achievementRules == null) {
                return;
            }

            int completedCategories = 0;
            // Every group counts, one with no rules too (it is never completed).
            int allCategories = getGroupCount();
            int completedAchievements = 0;
            int allAchievements = 0;
            List<AchievementRule> achievements;

            for (int groupPos = 0; groupPos < allCategories; groupPos++) {
                completedCategories += isCategoryCompleted(groupPos) ? 1 : 0;
                achievements = getChildrenForGroup(groupPos);

                if (achievements != null) {
                    allAchievements += achievements.size();

                    for (int childPos = 0; childPos < achievements.size(); childPos++) {
                        if (achievements.get(childPos).isCompleted()) {
                            completedAchievements += 1;
                        }
                    }
                }
            }

            // Example: 2 of 5 categories and 14 of 30 rules completed give "2/5" and "14/30".
            categoriesStats = completedCategories + "/" + allCategories;
            achievementsStats = completedAchievements + "/" + allAchievements;
        }

        public String getAchievementsStats() {
            // "-" covers the case where buildStats returned before filling the strings.
            if (TextUtils.isEmpty(achievementsStats)) {
                return "-";
            }
            return achievementsStats;
        }

        public String getCategoriesStats() {
            if (TextUtils.isEmpty(categoriesStats)) {
                return "-";
            }
            return categoriesStats;
        }
    }
}
