package com.pelnenix.view.util;

/**
 * Keys of a themed view's style values.
 */
public class StyleConstants {
    /**
     * These values are keys in a style SparseArray, so each must be distinct.
     */
    public static final int STATE_SELECTED = 0;
    public static final int STATE_UNSELECTED = 1;
    public static final int TEXT_COLOR = 2;
}
