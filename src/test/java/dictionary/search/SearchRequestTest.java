/*
 * Checks how SearchRequest.load turns the dictionary service's encrypted replies into a
 * TranslationResult, using a ReplacementServer started on port 8089 for this test alone and
 * stopped in the finally. A DictionaryActivity gives the context and string resources, get fetches
 * a word's raw reply, and the result's direction, words, sounds, wiki items and machine
 * translation are checked.
 */
package dictionary.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmerel.dictionary.activities.DictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.HostSupport;
import app.R;
import app.model.TranslationResult;
import app.model.WordEntry;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchRequestTest {

    // Rule: the service's reply is AES text that SearchRequest decrypts with its key and parses into a
    // result in either direction, with wiki items and the machine translation; a reply it cannot decrypt gives none.
    @Test
    public void replyIsDecryptedAndParsed() throws Exception {
        // Port 8089 must match the URL in get and the host in the expected sound URL.
        ReplacementServer server = ReplacementServer.start(8089);
        try {
            HostSupport.startProviders();
            DictionaryActivity d = Robolectric.buildActivity(DictionaryActivity.class, new Intent()).setup().get();
            String reply = get("Jerusalem");
            // The plain word is absent from the reply, which shows it arrives encrypted.
            assertFalse(reply.contains("Jerusalem"));
            TranslationResult r = (TranslationResult) new SearchRequest(d, "Jerusalem", null).load(reply);
            assertEquals(d.getString(R.string.EN_TO_L2), r.getTranslationType());
            WordEntry word = r.getWords().get(0);
            assertEquals("1014", word.getId());
            assertEquals("ירושלים", word.getOutputLanguageMeanings().get(0).get(0).getDisplayText());
            assertEquals("http://127.0.0.1:8089/media/sounds/jerusalem.wav", word.getInputLanguageMeanings().get(0).get(0).getSoundURL());
            assertEquals("Jerusalem", r.getWikipediaResultsList().get(0).getFromTitle());
            assertEquals("ירושלים", r.getWikipediaResultsList().get(0).getToTitle());
            assertEquals("ירושלים", r.getMachineTranslateObject().Translate);

            // A Hebrew query is parsed as the other direction, L2_TO_EN, with an English meaning.
            r = (TranslationResult) new SearchRequest(d, "משכן", null).load(get("משכן"));
            assertEquals(d.getString(R.string.L2_TO_EN), r.getTranslationType());
            assertEquals("house", r.getWords().get(0).getOutputLanguageMeanings().get(0).get(0).getDisplayText());

            SearchRequest undecryptable = new SearchRequest(d, "house", null);
            // For a reply that does not decrypt, load returns null and the request records the
            // error that hasError reports.
            assertNull(undecryptable.load("bm90IGEgcmVwbHk="));
            assertTrue(undecryptable.hasError());
        } finally {
            server.stop();
        }
    }

    private static String get(String word) throws Exception {
        // The word is URL-encoded as UTF-8, so a Hebrew query travels as percent-encoded bytes.
        try (InputStream in = new URL("http://127.0.0.1:8089/dict/GetEncTranslation/" + java.net.URLEncoder.encode(word, "UTF-8")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
