/*
 * Closes the call activity after a pause of 200 milliseconds.
 */
package com.elvalio.itelmobiledialer.dialer;

final class CallFrameFinishRunnable
    implements Runnable
{
    final CallFrameGUIActivity activity;

    CallFrameFinishRunnable(CallFrameGUIActivity callFrameGUIActivity)
    {
        super();
        activity = callFrameGUIActivity;
    }

    @Override
    public final void run()
    {
        try
        {
            // An interrupt only cuts the pause short and is logged; the activity is finished
            // either way.
            Thread.sleep(200L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        activity.finish();
    }
}
