/*
 * Runs the app's own ServerSettingsTask, WordListsJsonTask and BasicAuthRequest against the
 * replacement server and checks their parsed results and error state. Each task reports through
 * the shared callback, which stores it in finished. await starts a task and pumps the paused main
 * looper until that field is set, so finished must be reset to null before each further await, or
 * the earlier task would be returned at once.
 */
package com.elmerel.common.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Base64;

import com.elmerel.common.models.WordListsMetaDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.List;

import app.WithReplacementServer;
import app.config.AppConfig;
import app.contracts.Observable2;
import app.contracts.Observer2;

import static org.robolectric.Shadows.shadowOf;

/** The app's own task classes get their parsed results from the replacement services. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReplacementServicesTest extends WithReplacementServer {
    private Observable2 finished;
    private final Observer2 callback = observable -> finished = observable;

    /**
     * Alternates 100 ms of simulated main-looper time with 50 ms of real sleep for up to 100
     * rounds, about 5 s of real waiting; in paused looper mode nothing posted to the main looper
     * runs without this idling.
     */
    private Observable2 await(Observable2 task) throws InterruptedException {
        task.start();
        for (int i = 0; i < 100 && finished == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertNotNull("no answer", finished);
        return finished;
    }

    @Test
    public void settingsListsAndLoginComeFromTheServer() throws Exception {
        ServerSettingsTask settings = (ServerSettingsTask) await(new ServerSettingsTask(AppConfig.appSettingsUrl, callback, 1L));
        assertEquals(-10, settings.serverSettings.get(0).API);
        assertEquals(AppConfig.drupalServiceBaseUrl, settings.serverSettings.get(0).Config_Drupal_Service_Base_URL);

        finished = null;
        List<WordListsMetaDataModel> lists = (List<WordListsMetaDataModel>) await(
                new WordListsJsonTask(AppConfig.mwGameServiceBaseUrl + "/GetTypeList/system", callback, 2L)).getResult();
        assertFalse(lists.isEmpty());
        assertTrue(lists.get(0).ID > 0);

        finished = null;
        // The credentials go as Base64 of user:password with NO_WRAP, so no newline ends the
        // header value; the same user with a wrong password must give hasError.
        String good = Base64.encodeToString("demo@example.com:secret1".getBytes("UTF-8"), Base64.NO_WRAP);
        assertFalse(await(new BasicAuthRequest(good, callback, null)).hasError());
        finished = null;
        String bad = Base64.encodeToString("demo@example.com:wrong".getBytes("UTF-8"), Base64.NO_WRAP);
        assertTrue(await(new BasicAuthRequest(bad, callback, null)).hasError());
    }
}
