package com.pelnenix.bearing.game;

import android.support.v4.app.Fragment;

/**
 * A page of the game screen, titled in its tab.
 */
public abstract class BaseGameFragment extends Fragment {

    /**
     * The tab's title. It is package-private, so only pages in this package give one.
     */
    abstract String getTitle();
}
