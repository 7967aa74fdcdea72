/*
 * Drives the app's dictionary screens in Robolectric, with the main looper paused, against a
 * replacement server listening on port 8089. Each test launches the splash or opens the dictionary
 * screen directly, waits for lookups, then checks the shown views, the intents the app starts and
 * the shared app data. Every test shares the controllers kept in screens, which stop() tears down,
 * and the static state that newProcess() resets before and after each test. The helpers chain:
 * dictionary() checks how an intent resolves, open() builds and sets up the screen, results()
 * polls until the lookup settles, and text() searches the view tree for visible text.
 */
package com.elmerel.dictionary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.HostSupport.idle;
import static app.HostSupport.waitUntil;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.elmerel.common.activities.LoginActivity;
import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.activities.SplashActivity;
import com.elmerel.common.activities.WebViewWithBarActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.BaseTermOfTheDayModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.PersonalQuizTeaserCreator;
import com.weltevex.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.HostSupport;
import app.R;
import app.dialogs.TutorialDialogFragment;
import app.model.WordClickableSpan;
import stubs.server.ReplacementServer;

/** The dictionary jobs from the app's start against the replacement dictionary service, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DictionaryJobsTest {
    /**
     * Started before each test and stopped after it, so every test gets a fresh server on port
     * 8089.
     */
    private ReplacementServer server;
    /**
     * Every controller built through home() or open(), so stop() can tear down any screen a test
     * left alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Static state is reset before anything starts, so the test begins as a fresh process
        // would, without an earlier test's login or data.
        newProcess();
        server = ReplacementServer.start(8089);
        HostSupport.startProviders();
    }

    @After
    public void stop() throws Exception {
        // Screens still alive go through pause, stop and destroy in lifecycle order; screens
        // already destroyed are skipped, since destroying them twice is not a valid lifecycle
        // step.
        for (ActivityController<?> c : screens) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Reset again so the statics this test changed do not reach the next test, which runs in
        // the same JVM.
        newProcess();
        server.stop();
    }

    /** The app's in-memory state of an earlier test goes, as with a new process (statics outlive a Robolectric test). */
    private static void newProcess() throws Exception {
        // Every test starts as a guest.
        LoginHelper.setLoggedIn(false);
        // a teaser load the ended process left waiting would hold up this process's searches
        Field teaserLoad = PersonalQuizTeaserCreator.class.getDeclaredField("cacheReady");
        // The field is private, so reflection opens it; opening the ConditionVariable releases any
        // thread blocked on it.
        teaserLoad.setAccessible(true);
        ((ConditionVariable) teaserLoad.get(PersonalQuizTeaserCreator.getInstance())).open();
        // The field is static, so null is passed as the target; clearing it drops the earlier
        // test's ApplicationData object.
        Field instance = ApplicationData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // Home's search box, a word in each direction; a tapped translation is looked up, played and shared.
    @Test
    public void lookUpFromHomeInBothDirections() throws Exception {
        // Home is reached through the splash, as from the launcher, so each search below runs with
        // the data that start-up loaded.
        HomeActivity home = home();
        ((EditText) home.findViewById(R.id.ID_SEARCH_INPUT)).setText("בית");
        // The search button starts the dictionary screen, and the intent it starts is taken and
        // built by dictionary().
        home.findViewById(R.id.ID_SEARCH_BTN).performClick();
        DictionaryActivity d = dictionary(HostSupport.nextStartedActivity(1)).get();
        TextView house = text(d.findViewById(R.id.meaningsLayout), "house");
        Spanned spans = (Spanned) house.getText();
        // Tapping the clickable span inside the shown "house" meaning starts a new lookup in the
        // same screen, so results() has to wait again on the same activity.
        spans.getSpans(0, spans.length(), WordClickableSpan.class)[0].onClick(house);
        results(d);
        assertNotNull(text(d.findViewById(R.id.meaningsLayout), "בית"));
        assertEquals("plural: houses", ((TextView) d.findViewById(R.id.messageText)).getText().toString());
        // The search history holds both lookups in the order they ran: the typed word first, then
        // the tapped one.
        assertEquals(Arrays.asList("בית", "house"), ApplicationData.getInstance().LastSearches.LastSearchesList);

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 300 ms duration with no preparation delay, and each new
        // player's shadow is kept so the first one can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        d.findViewById(R.id.wordText).performClick();
        // 100 ms of looper time lets the player prepare and start but not finish its 300 ms clip,
        // so its state is still STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The sound is fetched from the replacement server under a name built from the looked-up
        // word.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/media/sounds/house.wav"), players.get(0).getDataSource());

        // Tapping the pronunciation text shares the word through a SEND intent.
        d.findViewById(R.id.pronunciationText).performClick();
        Intent share = HostSupport.nextStartedActivity(1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Subject and text are joined, so the check passes whichever extra carries the link and
        // whichever carries the quoted word.
        String shared = share.getStringExtra(Intent.EXTRA_SUBJECT) + "\n" + share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("http://www.dictionary.example/translate/house") && shared.contains("\"house\""));
    }

    // Autocomplete, the action bar, voice, the app's link and SEND from another app; the tutorial comes at the 3rd search.
    @Test
    public void otherWaysIntoTheDictionary() throws Exception {
        AutoCompleteTextView input = home().findViewById(R.id.ID_SEARCH_INPUT);
        // The adapter behind the autocomplete box is a CursorAdapter, so its query can be run
        // synchronously.
        CursorAdapter suggestions = (CursorAdapter) input.getAdapter();
        // The query for "ca" is run on this thread and its cursor swapped in, so row 0 is the
        // first suggestion.
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread("ca"));
        // The listener is called directly at position 0; no real view is clicked.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ActivityController<DictionaryActivity> c = dictionary(HostSupport.nextStartedActivity(1));
        DictionaryActivity d = c.get();
        assertNotNull(text(d.findViewById(R.id.meaningsLayout), "חתול"));

        // Submitting the action-bar query starts a search intent instead of searching in place.
        d.searchView.setQuery("dog", true);
        // That intent is delivered to the same controller through newIntent, as a second search
        // reaches the activity that is already open, instead of building a new one.
        c.newIntent(HostSupport.nextStartedActivity(1));
        results(d);
        assertNotNull(text(d.findViewById(R.id.meaningsLayout), "כלב"));

        // The voice menu item opens a language dialog, and the English choice starts speech
        // recognition with the en-US language extra.
        shadowOf(d).clickMenuItem(R.id.voiceMenuItem);
        ShadowDialog.getLatestDialog().findViewById(R.id.AudioPronunciationLanguageEnglish).performClick();
        Intent listen = HostSupport.nextStartedActivity(1);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        assertEquals("en-US", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The recognizer result carries two candidates; the results dialog lists them, and tapping
        // row 0 starts a search for "apple".
        shadowOf(d).receiveResult(listen, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("apple", "a pal"))));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view_results)).performItemClick(null, 0, 0);
        Intent voice = HostSupport.nextStartedActivity(1);
        assertEquals("apple", voice.getStringExtra(SearchManager.QUERY));
        assertEquals(Intent.ACTION_SEARCH, voice.getAction());

        // A deep link on the app's own scheme names no component, so dictionary() first checks
        // that the manifest's filters resolve it to this screen.
        DictionaryActivity linked = dictionary(new Intent(Intent.ACTION_VIEW, Uri.parse("com.elmerel.dictionary://dictionary/tree"))).get();
        assertNotNull(text(linked.findViewById(R.id.meaningsLayout), "עץ"));
        assertTrue(linked.getSupportFragmentManager().findFragmentByTag("dialog") instanceof TutorialDialogFragment);

        // A plain-text SEND from another app carries the word in EXTRA_TEXT, and it must resolve
        // to the dictionary screen as well.
        DictionaryActivity sent = dictionary(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "big")).get();
        assertNotNull(text(sent.findViewById(R.id.meaningsLayout), "גדול"));
    }

    // A guest's star leads to the login dialog; once logged in the word is in "My words", and a second star removes it.
    @Test
    public void starAWordAsGuestThenLoggedIn() throws Exception {
        home();
        ActivityController<DictionaryActivity> c = dictionary(new Intent(Intent.ACTION_VIEW, Uri.parse("com.elmerel.dictionary://dictionary/dog")));
        DictionaryActivity d = c.get();
        // As a guest, the favourite toggle does not save the word; it starts the login popup.
        d.findViewById(R.id.wordTranslationText).performClick();
        Intent popup = HostSupport.nextStartedActivity(1);
        assertEquals(LoginDialogActivity.class.getName(), popup.getComponent().getClassName());
        // The dictionary screen is paused and stopped as it would be under the popup, so resuming
        // it later is what brings the new starred state into view.
        c.pause().stop();
        ActivityController<LoginDialogActivity> p = open(LoginDialogActivity.class, popup);
        p.get().findViewById(R.id.loginButton).performClick();
        Intent loginIntent = HostSupport.nextStartedActivity(1);
        p.pause().stop();
        LoginActivity login = open(LoginActivity.class, loginIntent).get();
        ((EditText) login.findViewById(R.id.login_email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        // Login talks to the server in the background, so the test polls until the login screen
        // finishes.
        waitUntil(login::isFinishing, 10);
        // The word starred as a guest is saved once login succeeds, and the test checks it by its
        // id in the user's personal words.
        assertTrue(ApplicationData.getInstance().getUserDetails().isPersonalWord(1002));

        // Resuming the dictionary screen lets it show the saved star, and the favourite-on label
        // appears in its list once that state arrives.
        c.start().resume();
        waitUntil(() -> text(d.findViewById(R.id.translationList), d.getString(R.string.favorite_label_on)) != null, 5);
        d.findViewById(R.id.wordTranslationText).performClick();
        // The second tap removes the word in the background, so the user data is polled before the
        // label is checked.
        waitUntil(() -> !ApplicationData.getInstance().getUserDetails().isPersonalWord(1002), 5);
        assertEquals(d.getString(R.string.favorite_label_off), ((TextView) d.findViewById(R.id.wordTranslationText)).getText().toString());
    }

    // Home's card shows the server's word of the day; tapping it opens the word, with the card pinned on top.
    @Test
    public void wordOfTheDayCardOpensTheWord() throws Exception {
        HomeActivity home = home();
        String reply;
        // The test asks the server itself for today's entry with the same day-of-year parameter,
        // so the expected text follows whatever the replacement server serves.
        try (InputStream in = new URL("http://127.0.0.1:8089/dict/GetWordOfTheDay?DayNum=" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).openStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        org.json.JSONObject today = new org.json.JSONArray(reply).getJSONObject(0);
        // The card's sentence is the template with its placeholder replaced by a space plus the
        // coloured term; for example "A%ColoredTerm% stood" with "house" gives "A house stood".
        String sentence = today.getString("SentenceToShow").replace("%ColoredTerm%", " " + today.getString("ColoredTerm"));
        assertEquals(sentence, ((TextView) home.findViewById(R.id.ID_TOTD_SENTENCE)).getText().toString());

        home.findViewById(R.id.ID_TERM_OF_THE_DAY_CARD).performClick();
        Intent word = HostSupport.nextStartedActivity(1);
        assertEquals(today.getString("TermToSearch"), word.getStringExtra(SearchManager.QUERY));
        DictionaryActivity d = dictionary(word).get();
        assertTrue(((TextView) d.findViewById(R.id.titleText)).getText().toString().startsWith(today.getString("TermToSearch")));
        // The list's adapter holds the word-of-the-day model at position 1.
        assertTrue(((ListView) d.findViewById(R.id.translationList)).getAdapter().getItem(1) instanceof BaseTermOfTheDayModel);
    }

    // Rule: a misspelling lists suggestions that search when tapped; an unknown word shows "no results";
    // an unknown phrase shows its machine translation instead, with the professional-translation link.
    @Test
    public void correctionNotFoundAndMachineTranslationBranches() throws Exception {
        // "hause" has no entry, so the screen shows "house" as a clickable suggestion instead of
        // meanings.
        DictionaryActivity d = dictionary(new Intent(Intent.ACTION_VIEW, Uri.parse("com.elmerel.dictionary://dictionary/hause"))).get();
        TextView suggestion = d.findViewById(R.id.suggestionsText);
        assertEquals("house", suggestion.getText().toString());
        Spanned spans = (Spanned) suggestion.getText();
        spans.getSpans(0, spans.length(), WordClickableSpan.class)[0].onClick(suggestion);
        results(d);
        assertNotNull(text(d.findViewById(R.id.meaningsLayout), "בית"));

        DictionaryActivity unknown = dictionary(new Intent(Intent.ACTION_VIEW, Uri.parse("com.elmerel.dictionary://dictionary/zzqx"))).get();
        // isShown is true only if the view and all its ancestors are visible, so the message
        // layout itself is on screen.
        assertTrue(unknown.findViewById(R.id.messageLayout).isShown());
        assertEquals(unknown.getString(R.string.translationNoResultsMessage), ((TextView) unknown.findViewById(R.id.messageTitle)).getText().toString());

        // %20 decodes to a space, and the two-word phrase takes the machine-translation branch
        // instead of the "no results" message.
        DictionaryActivity phrase = dictionary(new Intent(Intent.ACTION_VIEW, Uri.parse("com.elmerel.dictionary://dictionary/big%20dog"))).get();
        assertFalse(phrase.findViewById(R.id.messageLayout).isShown());
        // The machine translation is placed in the editable text box, not in the meanings list.
        assertEquals("גדול כלב", ((TextView) phrase.findViewById(R.id.translation_edit_text)).getText().toString());
        phrase.findViewById(R.id.targumore_link_layout).performClick();
        Intent professional = HostSupport.nextStartedActivity(1);
        assertEquals(WebViewWithBarActivity.class.getName(), professional.getComponent().getClassName());
        // The professional-translation link opens the URL from the server settings in the in-app
        // web view.
        assertEquals(BritannicaAppliction.getInstance().serverSettings.Config_targumore_url, professional.getDataString());
    }

    /**
     * Opens Home the way the launcher does: the package's launch intent builds the splash, and the
     * intent the splash starts next must target Home.
     */
    private HomeActivity home() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        screens.add(Robolectric.buildActivity(SplashActivity.class, launch).setup());
        // The splash's handoff gets a larger wait limit (20) than the later intent waits (1).
        Intent next = HostSupport.nextStartedActivity(20);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home is built through open(), so it is tracked for teardown and marked as not the task
        // root.
        HomeActivity home = open(HomeActivity.class, next).get();
        // Gives Home's first background loads time to land before the test interacts with it.
        idle(1);
        return home;
    }

    /** Starts a screen the app opened (on top of another, so not its task's root). */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // Set before setup(), so onCreate already sees the screen as not the task root.
        shadowOf(c.get()).setIsTaskRoot(false);
        // Added before setup(), so stop() still tears the screen down if setup throws.
        screens.add(c);
        return c.setup();
    }

    /**
     * Opens the dictionary screen for an intent and returns only once its first lookup has
     * settled.
     */
    private ActivityController<DictionaryActivity> dictionary(Intent intent) throws Exception {
        // a link or SEND from another app names no screen: the manifest's filters must lead it here
        if (intent.getComponent() == null) {
            // MATCH_DEFAULT_ONLY counts only filters with the DEFAULT category, as startActivity
            // does for implicit intents.
            assertEquals(DictionaryActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
        ActivityController<DictionaryActivity> c = open(DictionaryActivity.class, intent);
        results(c.get());
        return c;
    }

    /** Waits for the lookup: the spinner is gone and either the result list or the message shows. */
    private static void results(DictionaryActivity d) throws Exception {
        // More than one child in the list is required, so a list showing only its first row still
        // counts as loading; the message layout counts as done when it is shown.
        waitUntil(() -> !d.findViewById(R.id.loadingLayout).isShown()
                && (((ListView) d.findViewById(R.id.translationList)).getChildCount() > 1 || d.findViewById(R.id.messageLayout).isShown()), 10);
    }

    /** The first visible text view under root whose text holds the given text, or null. */
    private static TextView text(View root, String contains) {
        // Depth first, in child order: a view is checked before its children, and a view that
        // fails isShown is skipped because it or an ancestor is hidden.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(contains)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), contains);
                if (found != null) return found;
            }
        }
        return null;
    }
}
