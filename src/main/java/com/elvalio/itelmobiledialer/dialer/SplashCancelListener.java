/*
 * Closes the splash screen when its dialog is cancelled, for example with the back key.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SplashCancelListener implements DialogInterface.OnCancelListener
{
    final SplashScreen screen;

    SplashCancelListener(SplashScreen splashscreen)
    {
        super();
        screen = splashscreen;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        screen.finish();
    }
}
