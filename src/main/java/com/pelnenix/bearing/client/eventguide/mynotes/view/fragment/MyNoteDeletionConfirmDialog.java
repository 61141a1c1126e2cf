/*
 * Shows a confirmation dialog before one note is deleted. The note's item travels in the fragment
 * arguments from newInstance to onCreateDialog. The Delete button asks SocialSharingHandler to
 * delete the item and then tells an optional listener. Cancel only closes the dialog.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;

public class MyNoteDeletionConfirmDialog extends DialogFragment
{
	/********************************* Constants **********************************/

	public static final String TAG = MyNoteDeletionConfirmDialog.class.getSimpleName();

	/********************************** Fields ************************************/

	private OnDeletedListener onDeletedListener;

	/***************************** Lifecycle Overrides ****************************/

	public static MyNoteDeletionConfirmDialog newInstance (final CompassItem compassItem)
	{
		MyNoteDeletionConfirmDialog fragment = new MyNoteDeletionConfirmDialog();

		// The item is kept in the arguments, which the framework restores when it re-creates the
		// fragment, so onCreateDialog can still read it.
		Bundle args = new Bundle();
		args.putParcelable("myNoteCompassItem", compassItem);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		// The key must be the same one newInstance used, or this reads null.
		final CompassItem compassItem = getArguments().getParcelable("myNoteCompassItem");

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setPositiveButton(R.string.universal_delete, getOnClickListener(compassItem));
		// Passing no listener means Cancel just dismisses the dialog without further action.
		dialogBuilder.setNegativeButton(R.string.universal_cancel, null);
		dialogBuilder.setTitle(R.string.my_notes_delete_modal_header);
		dialogBuilder.setMessage(R.string.my_notes_delete_modal_body);

		return dialogBuilder.create();
	}

	/********************************* Accessors **********************************/

	public void setOnDeletedListener (OnDeletedListener listener)
	{
		// The listener is an ordinary field and is not stored in the arguments, so it has to be
		// set again on a re-created fragment.
		this.onDeletedListener = listener;
	}

	/********************************* Helpers ************************************/

	private DialogInterface.OnClickListener getOnClickListener (final CompassItem compassItem)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				// The item captured when the dialog was built is deleted, with null as the second
				// argument, and the listener is called after deleteItem returns.
				new SocialSharingHandler().deleteItem(compassItem, null);

				// A listener is optional; without one the deletion still happens.
				if (onDeletedListener != null)
				{
					onDeletedListener.onMyNoteDeleted();
				}

			}
		};

		return listener;
	}

	/********************************* Nested ************************************/

	interface OnDeletedListener
	{
		public void onMyNoteDeleted();
	}
}
