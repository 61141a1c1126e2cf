/*
 * Shows the game screen as three tabbed pages, LeaderboardFragment, MyProgressFragment and
 * RulesFragment, in a pager whose tab titles come from each page's getTitle. When first created
 * with a tab argument of rules, it opens on the third page.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * The game of the selected event (nx://game): the leaderboard, the player's progress and the
 * rules, in tabs; the "tab" argument "rules" opens on the rules.
 */
public class GameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_layout, container, false);
        // New page instances are made on each onCreateView; the adapter returns them by position,
        // so this order fixes the tab order and the index 2 used below.
        final BaseGameFragment[] pages = {new LeaderboardFragment(), new MyProgressFragment(), new RulesFragment()};
        ViewPager pager = (ViewPager) view.findViewById(R.id.game_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pages[position].getTitle();
            }
        });
        ((TabLayout) view.findViewById(R.id.game_tabs)).setupWithViewPager(pager);
        // Runs only when savedInstanceState is null, so a restored pager keeps its page instead of
        // jumping back to the rules.
        if (savedInstanceState == null && getArguments() != null && "rules".equals(getArguments().getString("tab"))) {
            pager.setCurrentItem(2);
        }
        return view;
    }
}
