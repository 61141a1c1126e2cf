package com.pelnenix.bearing.client.model;

/**
 * Something that opens a screen: its url is an nx:// link or a web address.
 */
public interface INavigable {
    /**
     * May be null when the item opens nothing.
     */
    String getUrl();
}
