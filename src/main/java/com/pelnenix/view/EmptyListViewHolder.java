/*
 * Binds the four parts of an empty-list layout to an EmptyListItem that holds their content. Each
 * setter changes the item and then calls show(), which writes the whole item to the views and
 * hides each unset part, so the views mirror the item. Passing the constructor an item taken from
 * getEmptyListItem and parcelled restores the same state. The click listener lives only on the
 * button and is not carried in the item.
 */
package com.pelnenix.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * The empty state of a list (empty_list_view): an icon, a title, a description and an action
 * button. What it shows is kept in an EmptyListItem, which survives recreation.
 */
public class EmptyListViewHolder {

    /**
     * What an empty state shows; 0 or null for a part it hides.
     */
    public static class EmptyListItem implements Parcelable {
        int iconRes;
        String title;
        String description;
        boolean actionVisible;

        public EmptyListItem() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written in this order and createFromParcel reads them back in the same order;
         * changing one side alone scrambles the restored item.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(iconRes);
            dest.writeString(title);
            dest.writeString(description);
            // The flag travels as an int, and it reads back as true only when the int is 1.
            dest.writeInt(actionVisible ? 1 : 0);
        }

        public static final Creator<EmptyListItem> CREATOR = new Creator<EmptyListItem>() {
            @Override
            public EmptyListItem createFromParcel(Parcel source) {
                EmptyListItem item = new EmptyListItem();
                item.iconRes = source.readInt();
                item.title = source.readString();
                item.description = source.readString();
                item.actionVisible = source.readInt() == 1;
                return item;
            }

            @Override
            public EmptyListItem[] newArray(int size) {
                return new EmptyListItem[size];
            }
        };
    }

    public final Button actionButton;
    private final ImageView icon;
    private final TextView title;
    private final TextView description;
    private final EmptyListItem item;

    public EmptyListViewHolder(View view) {
        this(view, new EmptyListItem());
    }

    /**
     * The item is kept by reference, so later setters change the caller's object too; the views
     * are filled at once.
     */
    public EmptyListViewHolder(View view, EmptyListItem item) {
        this.item = item;
        icon = (ImageView) view.findViewById(R.id.empty_list_icon);
        title = (TextView) view.findViewById(R.id.empty_list_title);
        description = (TextView) view.findViewById(R.id.empty_list_description);
        actionButton = (Button) view.findViewById(R.id.empty_list_action_button);
        show();
    }

    /**
     * Only 0 hides the icon and only null hides a text, so an empty title string still leaves its
     * view visible.
     */
    private void show() {
        icon.setImageResource(item.iconRes);
        icon.setVisibility(item.iconRes != 0 ? View.VISIBLE : View.GONE);
        title.setText(item.title);
        title.setVisibility(item.title != null ? View.VISIBLE : View.GONE);
        description.setText(item.description);
        description.setVisibility(item.description != null ? View.VISIBLE : View.GONE);
        actionButton.setVisibility(item.actionVisible ? View.VISIBLE : View.GONE);
    }

    public void hideAllElements() {
        item.iconRes = 0;
        item.title = null;
        item.description = null;
        item.actionVisible = false;
        show();
    }

    public void setIconDrawableRes(int iconRes) {
        item.iconRes = iconRes;
        show();
    }

    public void setTitleText(String text) {
        item.title = text;
        show();
    }

    public void setDescriptionText(String text) {
        item.description = text;
        show();
    }

    /**
     * The listener stays on the button only, so it is lost when the item is parcelled and
     * restored.
     */
    public void setActionButtonOnClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    public EmptyListItem getEmptyListItem() {
        return item;
    }
}
