/*
 * Walks the app's screens under Robolectric, as a device would show them. Starting from the
 * package's launch intent, it builds each activity, runs the paused main looper and draws the
 * window to a PNG. When the screen has an unlocked start drawer, it saves a second PNG with the
 * drawer open. The next activity that screen starts becomes the next screen, and the stub server
 * stays up for the whole walk.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part only: starts the launcher activity the manifest names, lets each screen run,
 * follows the activities it starts and saves a screenshot of each under target/screens.
 * Run with: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        // The server starts before the providers and screens, so their requests find it on port
        // 8089; the finally block stops it even if a step throws.
        ReplacementServer server = ReplacementServer.start(8089);
        ShadowLog.stream = System.out;
        try {
            HostSupport.startProviders();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            File dir = new File("target/screens");
            dir.mkdirs();
            // At most five screens are visited, and the walk also ends once no activity is started
            // within the wait.
            for (int i = 0; intent != null && i < 5; i++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the activity through create, start and resume and makes it visible.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // The looper is paused, so posted work runs only when idled; 500 ms of looper time
                // lets the screen settle before it is drawn.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // Files are numbered in visit order, so a third screen of class HomeActivity is
                // saved as 2-HomeActivity.png.
                save(activity.getWindow().getDecorView(), new File(dir, i + "-" + type.getSimpleName() + ".png"));
                System.out.println("screen " + i + ": " + type.getName());
                androidx.drawerlayout.widget.DrawerLayout drawer = findDrawer(activity.getWindow().getDecorView());
                if (drawer != null && drawer.getDrawerLockMode(android.view.Gravity.START) == androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED) {
                    // The drawer opens without animation, so after idling the capture shows it
                    // fully open.
                    drawer.openDrawer(android.view.Gravity.START, false);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    save(activity.getWindow().getDecorView(), new File(dir, i + "-" + type.getSimpleName() + "-drawer.png"));
                    drawer.closeDrawer(android.view.Gravity.START, false);
                }
                // Background work gets up to 20 s of real time to start the next activity; null
                // ends the walk.
                intent = HostSupport.nextStartedActivity(20);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Searches depth first in child order and returns the first DrawerLayout found, or null.
     */
    private static androidx.drawerlayout.widget.DrawerLayout findDrawer(View view) {
        if (view instanceof androidx.drawerlayout.widget.DrawerLayout) {
            return (androidx.drawerlayout.widget.DrawerLayout) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                androidx.drawerlayout.widget.DrawerLayout found = findDrawer(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(View view, File file) throws Exception {
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gives a 1 px image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
