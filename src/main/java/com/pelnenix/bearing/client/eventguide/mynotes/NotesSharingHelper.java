/*
 * Builds the subject and an HTML body for an email that shares a user's notes from an event. The
 * subject uses the event name; the body starts with a paragraph linking to the event's online
 * guide, then adds one block per note with its name, last-change time and escaped text. Both
 * methods return null instead of text when their required inputs are missing. The guide link comes
 * from the private URL helper, which joins an https scheme, the configured guide base and the
 * event's short name.
 */
package com.pelnenix.bearing.client.eventguide.mynotes;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class NotesSharingHelper
{
	/******************************* String Builders ******************************/
	public String getEmailSubject (final Event event)
	{
		// Stays null when the event is null, so callers get null rather than an empty subject.
		String subject = null;

		if (event != null)
		{
			subject = ApplicationDelegate.getContext().getString(R.string.my_notes_from_eventname, event.getName());
		}

		return subject;
	}

	public String getEmailBody(final Event event, final List<MyNote> notes)
	{
		// Returns null unless both the event and the list are non-null; an empty list still yields
		// the intro paragraph alone.
		String emailBody = null;

		if (event != null && notes != null)
		{
			final Context ctx = ApplicationDelegate.getContext();
			final StringBuilder builder = new StringBuilder();

			final String onlineEventGuideUrl = String.format("/%s", event.getShortName());
			final String onlineEventGuideBaseUrl = CompassUriBuilder.getOnlineEventGuideBaseUrl();
			final String eventGuideUrl = buildUrl("https", onlineEventGuideBaseUrl, onlineEventGuideUrl);
			// The guide URL appears twice, once as a link on the event name and once as plain
			// text.
			builder.append("<p>")
				   .append(ctx.getString(R.string.my_notes_have_taken_at))
				   .append(" ")
				   .append(String.format("<a href=\"%s\">%s</a>", eventGuideUrl, event.getName()))
				   .append(".")
				   .append("<br><br>")
				   .append(eventGuideUrl)
				   .append("</p>");

			MyNote myNote;
			CompassItem item;
			String body, lastUpdatedStr, heading;
			Date date;
			// Notes are written in list order, so the email follows whatever order the caller
			// passed.
			for (int i = 0; i < notes.size(); i++)
			{
				myNote = notes.get(i);
				item = myNote.getCompassItem();
				// Note text goes into HTML, so it is escaped and newlines become line breaks; the
				// note's name is escaped too.
				body = TextUtils.htmlEncode(item.getMessage()).replace("\n", "<br>");

				date = item.getUpdatedAt();
				date = (date == null) ? item.getCreatedAt() : date; // fall back to the creation date when there is no update date
				// The date and time are formatted with the device's default locale, then put into
				// the localized "last updated" string.
				lastUpdatedStr = DateFormat.getDateTimeInstance().format(date);
				lastUpdatedStr = String.format(ctx.getString(R.string.my_notes_last_updated), lastUpdatedStr);
				// String.valueOf turns a null name into the text "null" instead of throwing, and
				// the result is HTML-escaped like the body.
				heading = TextUtils.htmlEncode(String.valueOf(myNote.getName()));

				// Each note is preceded by a separator line
				builder.append(ctx.getString(R.string.my_notes_export_separator))
					.append("<p>")
					.append(heading)
					.append("<br>")
					.append(lastUpdatedStr)
					.append("<br><br>")
					.append(body)
					.append("</p>");
			}

			emailBody = builder.toString();
		}

		return emailBody;
	}

	/********************************* Helpers ************************************/
	private String buildUrl (final String scheme, final String authority, final String path)
	{
		// The authority is set already encoded, so the base value goes in exactly as configured,
		// while path() encodes the path but keeps its "/" characters.
		Uri.Builder builder = new Uri.Builder();

		builder.scheme(scheme);
		builder.encodedAuthority(authority);
		builder.path(path);

		return builder.build().toString();
	}
}
