/*
 * Wraps one Attendee for a list row and supplies what the row binds: the avatar image, whether a
 * text view shows, and the formatted full name.
 */
package com.pelnenix.bearing.client.eventguide.attendees.viewmodel;

import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class AttendeeListItemViewModel {
	public Attendee attendee;

	public static AttendeeListItemViewModel newInstance(Attendee attendee) {
		AttendeeListItemViewModel vm = new AttendeeListItemViewModel();
		vm.attendee = attendee;
		return vm;
	}

	public static void loadAvatarImage(RoundedLoadableImageView image, String avatarURL) {
		// An empty URL and this one fixed URL are treated the same, so both show the bundled round
		// default avatar instead of going through ImageLoader.
		if (TextUtils.isEmpty(avatarURL) || avatarURL.equals("https://accounts.vendor.example/assets/user-profiles/avatar.png"))
			image.setImageResource(R.drawable.default_avatar_round);
		else
			ImageLoader.loadImage(image, avatarURL);
	}

	/**
	 * Empty or null text returns GONE, so the view takes no layout space; any other text returns
	 * VISIBLE.
	 */
	public int getTextViewVisibility(String s) {
		if (TextUtils.isEmpty(s))
			return View.GONE;
		return View.VISIBLE;
	}

	public String getAttendeeName() {
		return new FullName(attendee.getFirstName(), attendee.getLastName(), null, attendee.getSuffix(), 200).toString();
	}
}
