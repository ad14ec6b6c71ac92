/*
 * Checks the launcher entry and the operator code under plain Robolectric, without AppHost. The
 * first test resolves the launcher intent to exactly one activity, SplashScreen, then builds it
 * and checks that it shows one content view and starts DialerService. The second test sets a new
 * code through dialog 100 and builds the splash again to see that the new code is kept.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherOpensSplashAndStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Robolectric resolves the intent against the app's merged manifest, so only activities
        // that declare the MAIN/LAUNCHER filter in this package match.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(SplashScreen.class.getName(), found.get(0).activityInfo.name);

        Activity splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // android.R.id.content holds the layout the activity set, so the splash must have set
        // exactly one root view.
        assertEquals(1, content.getChildCount());

        // ShadowApplication records each startService intent; the next one must name
        // DialerService.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(DialerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void operatorCodeEnteredInTheDialogStaysWhenTheSplashIsMadeAgain() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // After setup the splash has already stored this code when the preferences had none.
        assertEquals("81725", prefs.getString("op_code", ""));
        // showDialog goes through the activity's managed dialogs, so the dialog comes from its
        // onCreateDialog for this id.
        splash.showDialog(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("81726");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the stored code is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("81726", prefs.getString("op_code", ""));
        // A second splash must not put the earlier code back.
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals("81726", prefs.getString("op_code", ""));
        // A username is stored too, though this test never signs up.
        assertEquals("8801000000000", prefs.getString("username", ""));
    }
}
