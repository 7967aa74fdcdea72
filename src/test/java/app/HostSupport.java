package app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmerel.common.activities.SplashActivity;
import com.elmerel.common.models.NavigationDrawerItem;
import com.weltevex.activities.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import app.config.NavigationTarget;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What Android does for the app that Robolectric leaves to the caller. */
public final class HostSupport {

    private HostSupport() {
    }

    /** The content providers the manifest declares, started as Android starts them with the process. */
    public static void startProviders() throws Exception {
        // this device has no Google Play services: binding to its advertising-id service fails
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        }
    }

    /** The launcher start: the splash, then Home once the splash (and its interstitial) is over. */
    public static ActivityController<HomeActivity> startHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent home = nextStartedActivity(20);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        nextStartedActivity(2);
        return controller;
    }

    /** Runs the main looper while background work runs in real time, until an activity is started or the seconds are up (null). */
    public static Intent nextStartedActivity(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs the main looper while background work runs in real time, until done or the seconds are up; whether done. */
    public static boolean idleUntil(double seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper for the seconds, 200 ms at a time, while background work runs. */
    public static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(40);
        }
    }

    /** Runs the main looper, letting background requests finish, until the condition holds; fails after the seconds. */
    public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        assertTrue("condition not reached in " + seconds + " s", idleUntil(seconds, condition));
    }

    /** Waits up to 5 s for the screen to show the text. */
    public static void waitUntilShown(Activity screen, String text) throws InterruptedException {
        assertTrue(screen.getClass().getSimpleName() + " shows " + text, idleUntil(5, () -> shows(screen.getWindow().getDecorView(), text)));
    }

    /** Whether the view or one of its descendants is a shown text view with the text. */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Taps the screen's drawer item that opens the target. */
    public static void tapDrawerItem(Activity screen, NavigationTarget target) {
        ListView drawer = screen.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavigationDrawerItem) drawer.getItemAtPosition(i)).ActivityEnum == target) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        fail("no drawer item " + target);
    }
}
