/*
 * The start command: runs the app as a person would, on Robolectric as the Android host, against
 * the stand-in operator server. It taps the launcher icon, waits for the tabs, looks at the dial
 * pad, types a destination, calls it (VoIP), talks a moment and hangs up, and prints what each
 * screen shows; screenshots go to target/screens/.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        ContactsStandIn.addContact("Anna Berg", "+8801711000001");
        ContactsStandIn.addContact("Ben Cole", "+8801711000002", "+441632960001");
        try {
            show("Splash", host.launch());
            RootActivity root = host.root();
            // The root screen's current tab is the dial pad, which a phone starts with the tabs.
            Activity pad = host.openTab(root, "tid3");
            host.await("registration", () -> SipProvider.registered);
            Thread.sleep(500);
            host.idle();
            show("Root screen", root);
            show("Dial pad", pad);
            for (char digit : "8801711000001".toCharArray()) {
                pad.findViewById(KEYS[digit - '0']).performClick();
            }
            host.await("the rate", () -> ((TextView) pad.findViewById(R.id.rate)).getText().toString().contains("/min"));
            show("Dial pad with a number typed", pad);

            pad.findViewById(R.id.call).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            CallFrameGUIActivity[] call = new CallFrameGUIActivity[1];
            host.await("the call screen", () -> (call[0] = host.next(CallFrameGUIActivity.class)) != null);
            TextView status = (TextView) call[0].findViewById(R.id.statustview);
            host.await("the answer", () -> status.getText().toString().equals("Connected"));
            Thread.sleep(2000);
            host.idle();
            show("Call screen", call[0]);
            call[0].findViewById(R.id.endcall_button).performClick();
            host.await("the call screen to close", () -> call[0].isFinishing());
            System.out.println("== Call ended; the far end got " + host.server.getLastCall().getRtpReceived()
                    + " audio packets and sent " + host.server.getLastCall().getRtpSent() + " back");
        } finally {
            host.close();
        }
    }

    /** Prints the texts a screen shows, top to bottom, and saves a screenshot of it. */
    static void show(String title, Activity activity) throws Exception {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")" + text);
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, title.replaceAll("\\W+", "_").toLowerCase() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("   screenshot: " + file.getPath());
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.toString().trim().length() > 0) {
                text.append("\n   ").append(value.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
