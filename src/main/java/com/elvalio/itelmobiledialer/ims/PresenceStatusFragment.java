/*
 * A fragment where the user picks a presence state and edits a status note. Both are held in
 * static fields, saved in the MobileDialer preferences and announced by a local broadcast.
 * onCreateView restores the saved state and note, checks the matching box and loads the owner's
 * profile photo. Clicking a state selects it and posts at once; clicking the status layout opens a
 * note dialog whose confirm listener fills statusText and calls postStatus. postStatus uses prefs
 * and statusText, so it works only after onCreateView.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.EmoticonParser;
import com.elvalio.mobiledialer.our_call.our_call.R;

public final class PresenceStatusFragment extends Fragment implements
		View.OnClickListener
{
	/**
	 * Holds one of "available", "busy", "away" or "closed" as set by selectStatus. It is empty
	 * until onCreateView loads the saved value.
	 */
	public static String presenceStatus = "";

	/**
	 * The note last loaded from prefs, or read from statusText by postStatus.
	 */
	public static String presenceNote = "";

	private SharedPreferences prefs;

	private ViewGroup rootView = null;

	private CheckedTextView availableCheck, busyCheck, awayCheck, offlineCheck;

	private TextView currentStateText;

	/**
	 * The box that selectStatus last checked, or null before the first selection.
	 */
	private CheckedTextView selectedCheck = null;

	private LinearLayout statusLayout;

	TextView statusText;

	private ImageView ownerImageView;

	public static Fragment newInstance() {
		return new PresenceStatusFragment();
	}

	/**
	 * Maps a check-box id to its state string and presence icon, unchecks the other boxes, checks
	 * the chosen one and shows its label and icon in currentStateText. An unknown id returns
	 * before anything changes. For example, ims_status_busy_chek sets presenceStatus to "busy" and
	 * imgId to presence_busy.
	 */
	private void selectStatus(int id)
	{
		final CheckedTextView[] list = { availableCheck, busyCheck, awayCheck,
				offlineCheck };

		CheckedTextView focused = null;
		int imgId = 0;

		switch (id) {
			case R.id.ims_status_available_chek:
				focused = availableCheck;
				presenceStatus = "available";
				imgId = android.R.drawable.presence_online;
				break;

			case R.id.ims_status_busy_chek:
				focused = busyCheck;
				presenceStatus = "busy";
				imgId = android.R.drawable.presence_busy;
				break;

			case R.id.ims_status_away_chek:
				focused = awayCheck;
				presenceStatus = "away";
				imgId = android.R.drawable.presence_away;
				break;

			case R.id.ims_status_offline_chek:
				focused = offlineCheck;
				presenceStatus = "closed";
				imgId = android.R.drawable.presence_offline;
				break;

			default:
				return;
		}

		// Only boxes that are checked and are not the chosen one are toggled, so here toggle
		// always unchecks.
		for (int i = 0; i < 4; ++i) {
			if (list[i] != focused) {
				if (focused.getId() != list[i].getId()
						&& list[i].isChecked()) {
					list[i].toggle();
				}
			}
		}

		// Toggling only when the selection changes keeps a second click on the same box from
		// unchecking it.
		if (selectedCheck != focused) {
			focused.toggle();
			selectedCheck = focused;
		}

		// set status icon with text
		currentStateText.setText(focused.getText().toString());
		currentStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgId, 0);
	}

	/**
	 * Sends the change command and saves note and state under the same keys that onCreateView reads, so the
	 * choice survives a restart.
	 */
	public final void postStatus()
	{
		final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		presenceNote = statusText.getText().toString();

		// The changestatus extra is an empty array, so this intent carries neither state nor note;
		// those are held in the static fields and preferences.
		intent.putExtra("changestatus", new String[0]);

		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

		// commit() writes the preferences synchronously on the calling thread.
		prefs.edit().putString("presence_note", presenceNote).putString(
				"presence_status", presenceStatus).commit();
		// Re-renders the note through EmoticonParser, and setTextKeepState keeps the current
		// selection.
		statusText.setTextKeepState(EmoticonParser.parse(getActivity(), presenceNote));
		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = (ViewGroup) inflater.inflate(
				R.layout.ims_status_change_new_layout, null);

		prefs = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		statusText = (TextView) rootView
				.findViewById(R.id.ims_status_textview);
		currentStateText = (TextView) rootView
				.findViewById(R.id.ims_status_current_state);

		availableCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);

		busyCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);

		awayCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);

		offlineCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);

		// With nothing saved, the state defaults to available and the note to empty. A stored
		// value other than the four known strings checks no box.
		presenceStatus = prefs.getString("presence_status", "available");
		presenceNote = prefs.getString("presence_note", "");

		if (presenceStatus.equals("available")) {
			selectStatus(R.id.ims_status_available_chek);
		}
		else if (presenceStatus.equals("busy")) {
			selectStatus(R.id.ims_status_busy_chek);

		}
		else if (presenceStatus.equals("away")) {
			selectStatus(R.id.ims_status_away_chek);
		}
		else if (presenceStatus.equals("closed")) {
			selectStatus(R.id.ims_status_offline_chek);
		}

		statusLayout = (LinearLayout) rootView
				.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		statusText.setText(EmoticonParser.parse(getActivity(),
				prefs.getString("presence_note", "")));

		/**set owner image*/
		ownerImageView = (ImageView) rootView.findViewById(R.id.ownerImage);

		Uri myUri = null;
		// The profile contact exists only from ICE_CREAM_SANDWICH on, so older devices always get
		// the placeholder image.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Context context = getActivity();
			Cursor cursor  = context.getContentResolver().query(Uri.withAppendedPath(
					ContactsContract.Profile.CONTENT_URI,
					ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
					new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO_URI}, null, null, null);
			// Only the first row's photo URI is used. A null cursor, no rows or a null URI leaves
			// myUri null and selects the placeholder.
			if (cursor != null && cursor.moveToFirst()) {
				int position = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
				String uriString = cursor.getString(position);
				if (uriString != null)
					myUri = Uri.parse(uriString);
			}
			if (cursor != null)
				cursor.close();
		}

		if(myUri != null) {
			ownerImageView.setImageURI(myUri);
		} else {
			ownerImageView.setImageResource(R.drawable.pic_phonebook_no_image);
		}

		return rootView;
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard attached to statusText's window when the fragment pauses.
		inputMethodManager.hideSoftInputFromWindow(statusText
				.getWindowToken(), 0);
	}

	@Override
	public final void onClick(View v)
	{
		// Clicks on the four state boxes reach the default branch, which selects the state and
		// posts it immediately.
		switch (v.getId())
		{
			case R.id.ims_status_layout:
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.set_status);

				final EditText statusInput = new EditText(getActivity());
				statusInput.setText(statusText.getText().toString());
				// The dialog opens with the current note, caps input at 500 characters and places
				// the cursor at the end.
				statusInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
				statusInput.setSelection(statusInput.getText().toString().length());
				builder.setView(statusInput);
				builder.setPositiveButton(R.string.ok_button,
						new StatusNoteConfirmListener(this, statusInput));
				builder.setNegativeButton(R.string.cancel,
						new StatusNoteCancelListener(this));
				builder.create().show();
				break;
			default:
				selectStatus(v.getId());
				postStatus();
		}
	}

}
