/*
 * Stand-in for the Android host around the app, for the start command and the tests: it plays
 * what the system does on a phone and Robolectric leaves out. It starts the stand-in operator
 * server on loopback and points the app's provisioning setting at it, registers the contacts
 * stand-in and a default ringtone, creates the service the app asks for, opens the activities the
 * app starts, and opens a tab's activity inside the root screen (Robolectric's TabHost keeps tab
 * intents unlaunched).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SipProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AppHost {
    public final OperatorServer server;
    public final Application app;
    private ServiceController<DialerService> service;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public AppHost() throws Exception {
        server = new OperatorServer(0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("provisioning_servers", "127.0.0.1:" + server.getPort()).commit();
        ContactsStandIn.register();
        // The phone's default ringtone, which the app rings for incoming calls.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Taps the launcher icon: opens the activity the manifest names as the launcher. */
    public SplashScreen launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The class is fixed to SplashScreen; Android would open whichever activity the manifest
        // gives this launcher intent.
        SplashScreen splash = open(SplashScreen.class, launcher, null);
        serve();
        return splash;
    }

    /** Launches the app and follows it to its root screen, with the tabs built. */
    public RootActivity start() {
        launch();
        return root();
    }

    /** Follows the launched app to its root screen, with the tabs built. */
    public RootActivity root() {
        final RootActivity[] root = new RootActivity[1];
        await("the root screen", () -> (root[0] = next(RootActivity.class)) != null);
        await("the tabs", () -> tabs(root[0]) != null && shadowOf(tabs(root[0])).getSpecByTag("tid5") != null);
        return root[0];
    }

    /** The root screen's tab host, once its tabs are being built. */
    public static TabHost tabs(RootActivity root) {
        return (TabHost) root.findViewById(android.R.id.tabhost);
    }

    /** Creates the service the app started (once), and hands later start requests to it. */
    public void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DialerService.class, intent).create();
            }
            // Every start request after the first runs with the first intent and start id 1;
            // Android hands each request its own intent and a new, rising start id.
            service.startCommand(0, 1);
        }
    }

    public DialerService service() {
        return service == null ? null : service.get();
    }

    /** Opens the next activity the app started, if it is of the given class. */
    public <T extends Activity> T next(Class<T> type) {
        idle();
        // An activity of another class stays queued and unopened, where Android would open every
        // activity that was started.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(type.getName())) {
            return null;
        }
        shadowOf(app).getNextStartedActivity();
        return open(type, intent, null);
    }

    /** Shows the tab with the given tag inside the root screen and opens its activity there. */
    public Activity openTab(RootActivity root, String tag) throws Exception {
        TabHost tabs = tabs(root);
        tabs.setCurrentTabByTag(tag);
        Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
        ComponentName component = intent.getComponent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        Activity child = open(type, intent, root);
        shadowOf(root).setCurrentActivity(child);
        return child;
    }

    /** Opens an activity as the system would for this intent, inside a parent when given. */
    public <T extends Activity> T open(Class<T> type, Intent intent, Activity parent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        if (parent != null) {
            shadowOf(controller.get()).setParent(parent);
        }
        opened.add(controller);
        controller.setup();
        serve();
        return controller.get();
    }

    /** Runs what is waiting on the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        serve();
    }

    /** Lets the app's threads and the main thread run until the condition holds (at most 15 s). */
    public void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the screens and the service as the system would when the app is ended. */
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = opened.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
            await("the engine to stop", () -> !SipProvider.registered);
        }
        server.stop();
    }
}
