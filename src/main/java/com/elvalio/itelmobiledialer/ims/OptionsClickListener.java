/*
 * On click, shows the activity's options overlay and wires the call, SMS, add-contact and IMS
 * buttons to listeners that reach the activity through this object. It then sets which buttons are
 * visible and animates the button panel in. New listeners are built on every click and replace the
 * earlier ones. contactName decides the add-contact button, and SipProvider.registered decides the
 * SMS button.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.ImageButton;

import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class OptionsClickListener implements android.view.View.OnClickListener
{
	final SendMessageActivity activity;
	private final String contactName;
	OptionsClickListener(SendMessageActivity activity,
			String contactName)
	{
		this.activity = activity;
		this.contactName = contactName;
	}
	public final void onClick(View v)
	{
		activity.optionsOverlay.setVisibility(View.VISIBLE);

		final View optionsButtons = activity.findViewById(R.id.options_buttons);

		final ImageButton callButton = (ImageButton) optionsButtons.findViewById(R.id.call_button);
		callButton.setOnClickListener(new CallClickListener(this));

		final ImageButton smsButton = (ImageButton) optionsButtons.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(new SmsClickListener(this));

                final ImageButton addContactButton = (ImageButton) optionsButtons.findViewById(R.id.add_contact_button);
		addContactButton.setOnClickListener(new AddContactClickListener(this));

                // Add-contact is offered only when contactName is null (the number is no contact);
                // a contact's name hides the button.
                if(contactName == null){
                        addContactButton.setVisibility(View.VISIBLE);
                }else{
                        addContactButton.setVisibility(View.GONE);
                }

                final ImageButton imsButton = (ImageButton) optionsButtons.findViewById(R.id.ims_button);
                // The IMS button is hidden on every click, even though it still receives a
                // listener.
                imsButton.setVisibility(View.GONE);
		imsButton.setOnClickListener(new ImsButtonClickListener(this));

		// The SMS button follows SipProvider.registered as read at click time. A later change in
		// registration shows only on the next click.
		if (SipProvider.registered) {
			smsButton.setVisibility(View.VISIBLE);
		} else {
			smsButton.setVisibility(View.GONE);
		}

		optionsButtons.startAnimation(activity.getOptionsAnimation());
	}
}
