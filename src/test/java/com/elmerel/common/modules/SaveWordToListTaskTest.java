/*
 * Drives SaveWordToListTask for four words saved from a dictionary screen and checks the star
 * state, the user's personal words and the dialogs shown. The task's own request is bypassed: save
 * performs a real authenticated PUT on the replacement server, and task.save(task.load(body))
 * applies that reply. A StateListener records the last favourite state per word id, and dialogs
 * are identified by searching their view trees for a string resource.
 */
package com.elmerel.common.modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerel.dictionary.activities.DictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.HostSupport;
import app.R;
import app.contracts.StateListener;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SaveWordToListTaskTest {

    // Rule: the save that takes the last place in "My words" (the server's limit) is kept and says the
    // list is full (with 5 words saved, My Zone is offered); a save the server refuses says so too and turns the star back.
    @Test
    public void favouritesLimitShowsAsTheServerAnswers() throws Exception {
        // Port 8089 matches the URL in save; the finally block stops the server even when an
        // assertion fails, so a later test can bind the port again.
        ReplacementServer server = ReplacementServer.start(8089);
        try {
            HostSupport.startProviders();
            DictionaryActivity d = Robolectric.buildActivity(DictionaryActivity.class, new Intent()).setup().get();
            Map<Integer, Boolean> stars = new HashMap<>();
            StateListener star = new StateListener() {
                public void onStateChanged(boolean favorite, int id) { stars.put(id, favorite); }
                public void onComplete() { }
            };
            String[] words = {"dog", "cat", "water", "run"};
            int[] ids = {1002, 1003, 1005, 1006};
            for (int i = 0; i < ids.length; i++) {
                SaveWordToListTask task = new SaveWordToListTask(true, words[i], ids[i], "user", FavoriteToggler.createFavoriteTask(d, star, ids[i], 1, null), 0L);
                task.save(task.load(save(words[i], ids[i])));
                // After the second save (cat, 1003) no dialog has appeared yet, so the limit
                // dialogs checked next belong to the third save.
                if (i == 1) assertNull(ShadowDialog.getLatestDialog());
                if (i == 2) {
                    // The third save (water, 1005) takes the last place: it stays starred and
                    // personal, the first dialog shown is the saved-title alert and the latest
                    // offers My Zone; ShadowDialog.reset clears the record so the check after the
                    // loop sees only the fourth save's dialog.
                    assertTrue(stars.get(1005) && ApplicationData.getInstance().getUserDetails().isPersonalWord(1005));
                    // the list is full, and (5 words saved) My Zone is offered
                    assertTrue(text(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), d.getString(R.string.alert_single_word_saved_title)));
                    assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d.getString(R.string.google_play_popup_desc)));
                    ShadowDialog.reset();
                }
            }
            // The fourth save (run, 1006) is refused, so its last star state is false and the word
            // is not among the personal words, while the saved-title alert is shown again.
            assertFalse(stars.get(1006) || ApplicationData.getInstance().getUserDetails().isPersonalWord(1006));
            assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d.getString(R.string.alert_single_word_saved_title)));
        } finally {
            server.stop();
        }
    }

    /** The demo user's PUT, as SaveWordToListTask sends it; the reply body. */
    private static String save(String word, int id) throws Exception {
        // The path carries the word, its id, the list name user and two further segments, with
        // Basic credentials of the demo user; the body is read as UTF-8 and handed to the task's
        // load.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/drupal/restws/save-to-list/" + word + "/" + id + "/user/1/1").openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("demo@example.com:secret1".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given string exactly;
     * any view that is neither a matching TextView nor a ViewGroup gives false.
     */
    private static boolean text(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (text(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
