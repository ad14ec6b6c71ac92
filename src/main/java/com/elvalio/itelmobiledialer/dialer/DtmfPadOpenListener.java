/*
 * Switches the DTMF pad handle to the open icon when the pad reports that it has opened, mirroring
 * the close listener.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.OnOpenListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class DtmfPadOpenListener
    implements OnOpenListener
{
    final CallFrameGUIActivity activity;

    DtmfPadOpenListener(CallFrameGUIActivity callFrameGUIActivity)
    {
        super();
        activity = callFrameGUIActivity;
    }

    @Override
    public final void onOpen()
    {
        activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
    }
}
