/*
 * Shows one contact: the name and id come from the launching intent, the photo is cut to a centred
 * band, and the phone numbers fill a list through NumberListAdapter. The call, SMS and IMS buttons
 * in the options panel broadcast a local intent carrying the digits of phoneNumber and then close
 * the activity. A downward drag widens the visible photo band step by step, and lifting the finger
 * restores the first crop. The dialpad receiver is registered in onCreate and unregistered in
 * onDestroy, and status text and icon updates are posted to a main-looper handler.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnClickListener {

	ListView phoneNumberList;
	private ImageView contactImage;
	private ImageButton favouriteButton = null;

	private String displayName = null;
	private String lookupKey = null;
	/**
	 * Read from the "_id" extra, or -1 when the extra is missing. It is used in string form as the
	 * key for favourites and numbers, and in the photo query.
	 */
	Long contactId = null;
	/**
	 * Stripped to digits in onClick before being sent.
	 */
	String phoneNumber = "";

	LinearLayout optionsLayout = null;
	private LinearLayout detailsLayout = null;
	private ImageButton callButton = null;
	ImageButton smsButton = null;
	ImageButton imsButton = null;

	/**
	 * Screen size in pixels; the width is the target width for the scaled photo.
	 */
	private float screenWidth;
	private float screenHeight;
	/**
	 * Height of the photo after scaling, against which the crop offsets are measured.
	 */
	private float scaledImageHeight;
	/**
	 * Number of rows trimmed from both the top and bottom of the scaled photo, so the visible band
	 * is scaledImageHeight minus twice this value.
	 */
	private int imageOffsetY;

	private GestureDetector gestureDetector;
	/**
	 * Scaled full photo, used as the source for each re-crop while dragging.
	 */
	private Bitmap originalBitmap = null;
	/**
	 * Initial centred crop, shown again when the finger lifts.
	 */
	private Bitmap croppedBitmap = null;
	/**
	 * Set by onScroll and cleared on ACTION_UP, so the reset happens only after a drag.
	 */
	private boolean scrolling = false;
	private Handler uiHandler;

	/**
	 * Converts dp to pixels by multiplying by densityDpi / 160, so 160 dp at 480 dpi gives 480 px.
	 * Results below 1 are raised to 1.
	 */
	private static float dpToPx(float dp, Context context) {
		float density = context.getResources().getDisplayMetrics().densityDpi;
		float px = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
		if (px < 1) {
			px = 1;
		}
		return px;
	}

	/**
	 * Any failure while reading the favourite state shows the star as off.
	 */
	final void updateFavouriteButton() {
		boolean show_fav;

		try {
			show_fav = ContactInfo.isFavourite(this, "" + contactId);
		} catch (Exception e) {
			Log.e("ShowDetailsActivity", "Could not load favourite data. cause ("
					+ e.getMessage() + ")");
			show_fav = false;
		}

		if (show_fav) {
			favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}

	/**
	 * The action name is used as the extra key with the number as its value, and
	 * LocalBroadcastManager keeps the broadcast inside this app.
	 */
	private void sendDialerIntent(String action, String number) {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(action, number);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private BroadcastReceiver dialpadReceiver = new UpdateReceiver(this);

	/**
	 * Posting to the main-looper handler runs the text change on the UI thread whichever thread
	 * calls this. The call needs uiHandler, which onCreate creates.
	 */
	public final void setInfoText(final String text) {
		uiHandler.post(new SetInfoTextRunnable(this, text));
	}

	public final void setStatusIcon(boolean isActive) {

		int drawable = (isActive ? R.drawable.active : R.drawable.inactive);

		uiHandler.post(new SetRegistrationStatusRunnable(this, drawable));

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open options panel and re-enables clicks on the number list; only
		// when the panel is closed does back leave the activity.
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
			phoneNumberList.setClickable(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		// Non-digits are removed first, so "+1 (555) 0100" is sent as "15550100".
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		switch (view.getId()) {
		case R.id.call_button:
			sendDialerIntent("startcall",
					phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		case R.id.sms_button:
			sendDialerIntent("startsms",
					phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		case R.id.ims_button:
			sendDialerIntent("startims", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phonebook_show_details);

		// The handler is created before anything below can post to it through setInfoText or
		// setStatusIcon.
		uiHandler = new Handler(getMainLooper());

		displayName = this.getIntent().getStringExtra("name");
		contactId = this.getIntent().getLongExtra("_id", -1);
		lookupKey = this.getIntent().getStringExtra("lookup");

		optionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);

		callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);

		smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);

		imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);

		// The options panel starts hidden, and onBackPressed hides it again after it has been
		// shown.
		optionsLayout.setVisibility(View.GONE);

		detailsLayout = (LinearLayout) findViewById(R.id.show_details);

		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		favouriteButton = (ImageButton) findViewById(R.id.fav);

		favouriteButton.setOnClickListener(new FavouriteClickListener(this));

		updateFavouriteButton();

		// Numbers are fetched by the contact id in string form and later handed to
		// NumberListAdapter.
		ArrayList contactInfoList = ContactInfo
				.getNumbers(this, "" + contactId);

		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		// The Point-based getSize is used on API 13 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			disp.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			// deprecated in API 13
			screenWidth = disp.getWidth();
			screenHeight = disp.getHeight();
		}

		gestureDetector = new GestureDetector(this, this);

		contactImage = (ImageView) findViewById(R.id.contact_image);
		contactImage.setMinimumHeight((int) dpToPx(160, this));
		String[] projection;
		// PHOTO_URI is queried only above API 10; older releases get PHOTO_ID instead, which is
		// turned into a Data row URI below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.PHOTO_URI };
		} else {
			projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.PHOTO_ID };
		}

		Cursor cur = this.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				projection,
				ContactsContract.Contacts._ID + "="
						+ contactId, null, null);

		BufferedInputStream photo_stream = null;

		Uri uri = null;

		// An empty or null cursor leaves uri null, which selects the placeholder image.
		if (cur != null && cur.moveToFirst()) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				String photo_uri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
				if (photo_uri != null) {
					uri = Uri.parse(photo_uri);
				}
			} else {
				String photo_id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				if (photo_id != null) {
					uri = ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI,
							Long.parseLong(photo_id));
				}
			}
		}
		if (cur != null)
			cur.close();

		if (uri == null) {
			originalBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic_phonebook_no_image);
		} else {
			// A missing file is only logged, and decoding then continues with photo_stream still
			// null.
			try {
				photo_stream = new BufferedInputStream(getContentResolver()
						.openInputStream(uri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			originalBitmap = BitmapFactory.decodeStream(photo_stream);
			if (photo_stream != null) {
				try {
					photo_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (originalBitmap == null) {
				originalBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.pic_phonebook_no_image);
			}
		}

		// Photos narrower than the screen are enlarged with their aspect ratio kept; wider ones
		// keep their height and are set to the screen width. For example, a 400x300 photo on a
		// 1080 px wide screen gives a factor of 2.7 and a 1080x810 bitmap.
		float scale_factor = 1;

		if (originalBitmap.getWidth() < screenWidth) {
			scale_factor = screenWidth / originalBitmap.getWidth();
		}

		scaledImageHeight = originalBitmap.getHeight() * scale_factor;

		originalBitmap = Bitmap.createScaledBitmap(originalBitmap,
				(int) screenWidth, (int) scaledImageHeight, false);
		// Centres a band 160 dp tall, which is 480 px at 480 dpi, so an 810 px photo gets offset
		// 165 and shows rows 165 to 645. Photos shorter than the band get offset 0 and are shown
		// whole.
		imageOffsetY = (int) ((scaledImageHeight - dpToPx(160, this)) / 2);

		if (imageOffsetY <= 0) {
			imageOffsetY = 0;
		}

		croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, imageOffsetY,
				originalBitmap.getWidth(), originalBitmap.getHeight()
						- (imageOffsetY * 2));
		contactImage.setImageBitmap(croppedBitmap);

		TextView nameView = (TextView) findViewById(R.id.display_name);
		phoneNumberList = (ListView) findViewById(R.id.phoneno);

		nameView.setText(displayName);

		NumberListAdapter adapter = new NumberListAdapter(this, this,
				contactInfoList);

		phoneNumberList.setAdapter(adapter);

		// Seeds the info text and status icon from the dialer's current status text and SIP
		// registration flag.
		setInfoText(ITelMobileDialerGUI.statusText);
		setStatusIcon(SipProvider.registered);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the receiver registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.onActivityResumed();
	}

	@Override
	public boolean onScroll(MotionEvent e1,
			MotionEvent e2, float distanceX, float distanceY) {
		scrolling = true;
		// Each scroll callback with a negative distanceY, meaning the finger is moving down,
		// reduces the offset by 5 dp and grows the band by that amount at both edges. At 480 dpi
		// the step is 15 px, so offset 165 becomes 150 and the band becomes 510 px. Widening stops
		// once the offset is below one step.
		int scroll_steps = (int) dpToPx(5, this);

		if (distanceY < 0 && imageOffsetY >= scroll_steps) {
			Log.d("Jdoe", "Values of X : " + distanceX + " Values of Y : "
					+ distanceY + " " + imageOffsetY);
			imageOffsetY -= scroll_steps;
			contactImage.setImageBitmap(Bitmap.createBitmap(originalBitmap, 0,
					imageOffsetY, originalBitmap.getWidth(),
					originalBitmap.getHeight() - (imageOffsetY * 2)));
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// On lift after a drag, the offset is recomputed with the initial formula and the first
		// crop is shown again, so the widening lasts only while the finger is down.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("Debug", "on Up");
			if (scrolling) {
				scrolling = false;
				imageOffsetY = (int) ((scaledImageHeight - dpToPx(160, this)) / 2);
				contactImage.setImageBitmap(croppedBitmap);
			}
		}

		// Every event, including the up event, is passed on so that onScroll keeps receiving
		// distances.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ActivityHelper.onActivityLeave();
	}
}
