/*
 * Switches the DTMF pad handle to the closed icon when the pad reports that it has closed.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.OnCloseListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class DtmfPadCloseListener implements OnCloseListener
{
	final CallFrameGUIActivity activity;

	DtmfPadCloseListener(CallFrameGUIActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void onClose()
	{
		activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
	}
}
