/*
 * Checks the teaser cards that Home and dictionary results show, and TeaserManager's weighted
 * choice of teaser type, against the replacement server. Each test reaches Home through
 * SplashActivity as the launcher would. The weights helper writes a weight array straight into the
 * application's serverSettings, so a test limits which teaser types can be picked before Home is
 * built or resumed. After a tap on a teaser option, the next started activity's intent is read and
 * that activity is built to wait until the teaser's word or question appears.
 */
package com.elmerel.common.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.HostSupport.shows;
import static app.HostSupport.waitUntilShown;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmerel.common.activities.SplashActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.dictionary.activities.DictionaryActivity;
import com.weltevex.activities.HomeActivity;
import com.weltevex.activities.ImageGameActivity;
import com.weltevex.activities.MultiChoiceActivity;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.views.QuizViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;

/** Teaser cards on Home and in dictionary results, and the weighting that picks them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TeaserJobsTest extends WithReplacementServer {
    @Before
    public void startProviders() throws Exception {
        // Starts the providers through HostSupport before each test, ahead of any activity being
        // built.
        HostSupport.startProviders();
    }

    // Home shows a quick-quiz teaser (the bundled one on a first start); answering it opens that quiz with the teaser's question first.
    @Test
    public void quickQuizTeaserOnHomeOpensItsQuiz() throws Exception {
        // With only QuickQuizzes weighted, the container must show a question with a fourth
        // option; its title is kept to find it again on the quiz screen.
        ViewGroup teasers = home("QuickQuizzes").get().findViewById(R.id.ID_TEASERS_CONTAINER);
        assertTrue(teasers.isShown());
        String question = ((TextView) teasers.findViewById(R.id.questionTitle)).getText().toString();
        assertTrue(teasers.findViewById(R.id.option4).isShown());
        // Any option answers the teaser; the started activity must be MultiChoiceActivity carrying
        // the quick-quiz teaser flag as true.
        teasers.findViewById(R.id.option1).performClick();
        Intent quiz = HostSupport.nextStartedActivity(5);
        assertEquals(MultiChoiceActivity.class.getName(), quiz.getComponent().getClassName());
        assertTrue(quiz.getBooleanExtra("EXTREA_CALLED_FROM_QUICK_QUIZ_TEASER", false));
        waitUntilShown(Robolectric.buildActivity(MultiChoiceActivity.class, quiz).setup().get(), question);
    }

    // A vocabulary teaser opens its list's quiz with the teaser word first; an image game teaser (letters or not) opens the image game.
    @Test
    public void vocabularyAndImageGameTeasersOpenTheirGames() throws Exception {
        ActivityController<HomeActivity> home = home("QuickQuizzes");
        ViewGroup teasers = home.get().findViewById(R.id.ID_TEASERS_CONTAINER);
        // Discards the next started activity so that the later nextStartedActivity calls return
        // the ones caused by the teaser taps.
        HostSupport.nextStartedActivity(3);

        showTeaser(home, "Vocabulary");
        // For a vocabulary teaser the word is read from the sound button's text, and
        // QuizTabActivity must show that word.
        String word = ((TextView) teasers.findViewById(R.id.soundBtn)).getText().toString();
        teasers.findViewById(R.id.option1).performClick();
        Intent quiz = HostSupport.nextStartedActivity(5);
        assertEquals(QuizTabActivity.class.getName(), quiz.getComponent().getClassName());
        waitUntilShown(Robolectric.buildActivity(QuizTabActivity.class, quiz).setup().get(), word);

        showTeaser(home, "ImageGame");
        ((ViewGroup) teasers.findViewById(R.id.letterGrid)).getChildAt(0).performClick();
        Intent game = HostSupport.nextStartedActivity(3);
        assertEquals(ImageGameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.hasExtra("teaser"));

        showTeaser(home, "ImageGameLight");
        // The light image-game teaser has no visible letter grid, so the card's first child is
        // tapped instead, which must still open ImageGameActivity.
        assertFalse(teasers.findViewById(R.id.letterGrid).isShown());
        teasers.getChildAt(0).performClick();
        assertEquals(ImageGameActivity.class.getName(), HostSupport.nextStartedActivity(3).getComponent().getClassName());
    }

    // After ten lookups a guest's results list the "my translations" teaser card; answering it opens the quiz of the lookups.
    @Test
    public void lookupsTeaserInDictionaryResultsOpensTheLookupsQuiz() throws Exception {
        // Ten earlier lookup ids are stored before Home starts; home(null) leaves the teaser
        // weights as they are.
        ApplicationData.getInstance().addPreviousTranslations(Arrays.asList(1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010));
        HomeActivity home = home(null).get();
        View card = null;
        for (String word : new String[]{"house", "dog"}) {
            ((EditText) home.findViewById(R.id.ID_SEARCH_INPUT)).setText(word);
            home.findViewById(R.id.ID_SEARCH_BTN).performClick();
            // The search tap starts DictionaryActivity, which is built from that intent; the
            // following nextStartedActivity discards what the dictionary screen then starts.
            DictionaryActivity d = Robolectric.buildActivity(DictionaryActivity.class, HostSupport.nextStartedActivity(2)).setup().get();
            HostSupport.nextStartedActivity(4);
            ListView results = d.findViewById(R.id.translationList);
            // populateItems makes the ListView create its rows; a row with an option_1 view is the
            // teaser card, and the last one found across both searches is kept.
            shadowOf(results).populateItems();
            for (int i = 0; i < results.getChildCount(); i++) {
                if (results.getChildAt(i).findViewById(R.id.option_1) != null) card = results.getChildAt(i);
            }
        }
        String word = ((TextView) card.findViewById(R.id.quiz_word)).getText().toString();
        // The second option answers the card; the quiz must open in QuizTabActivity flagged as
        // from the my-translations teaser and show the card's word.
        card.findViewById(R.id.option_2).performClick();
        Intent quiz = HostSupport.nextStartedActivity(6);
        assertEquals(QuizTabActivity.class.getName(), quiz.getComponent().getClassName());
        assertTrue(quiz.getBooleanExtra("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER", false));
        waitUntilShown(Robolectric.buildActivity(QuizTabActivity.class, quiz).setup().get(), word);
    }

    // Rules: a guest never gets the Favorites/Mistakes teasers (the quick quiz comes instead),
    // zero weights are never picked and the others are picked in proportion to their weights.
    @Test
    public void teaserWeighting() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> built = new ArrayList<>();
        // The renderer records each holder it is asked for instead of inflating real cards; the
        // image holder returns null, while the quiz and word holders return QuizViewHolders on
        // empty frames.
        TeaserManager.TeaserRenderer renderer = new TeaserManager.TeaserRenderer() {
            public ImageGameTeaserCreator.TeaserView createImageGameHolder(boolean light) { built.add("image"); return null; }
            public OfflineQuizTeaserManager.TeaserView createQuizHolder() { built.add("quiz"); return new QuizViewHolder(app, new FrameLayout(app)); }
            public PersonalQuizTeaserCreator.TeaserView createWordHolder() { built.add("word"); return new QuizViewHolder(app, new FrameLayout(app)); }
        };
        // The weights are written again before each of the five builds; every build must ask for a
        // quiz holder and never a word holder.
        for (int i = 0; i < 5; i++) {
            weights(new String[]{"Favorites", "Mistakes"}, 5, 5);
            TeaserManager.getInstance().createTeaserView(app, renderer, "Home", "Home");
        }
        assertEquals(Arrays.asList("quiz", "quiz", "quiz", "quiz", "quiz"), built);

        // pickTeaserType is private, so it is called by reflection; the array is cast to Object so
        // invoke passes it as one argument instead of spreading it as varargs.
        Method pick = TeaserManager.class.getDeclaredMethod("pickTeaserType", TeaserManager.WeightedTeaser[].class);
        pick.setAccessible(true);
        // Weights 3, 0 and 1 sum to 4, giving Vocabulary an expected share of 3/4, so 3000 of 4000
        // picks; ImageGame, at weight zero, must never be returned.
        TeaserManager.WeightedTeaser[] weights = weights(new String[]{"Vocabulary", "ImageGame", "QuickQuizzes"}, 3, 0, 1);
        int vocabulary = 0;
        for (int i = 0; i < 4000; i++) {
            TeaserManager.TeaserType type = (TeaserManager.TeaserType) pick.invoke(TeaserManager.getInstance(), (Object) weights);
            assertTrue(type != TeaserManager.TeaserType.ImageGame);
            if (type == TeaserManager.TeaserType.Vocabulary) vocabulary++;
        }
        // The band of 2800 to 3200 is 3000 plus or minus 200, while the binomial spread is about
        // 27 picks (square root of 4000 × 0.75 × 0.25), so a correct weighting practically never
        // falls outside it.
        assertTrue("Vocabulary picked " + vocabulary + " of 4000", vocabulary > 2800 && vocabulary < 3200);
    }

    /** The settings' teaser weights: one per type. */
    private static TeaserManager.WeightedTeaser[] weights(String[] types, int... weights) {
        // Pairs each type with the weight at the same index, so at least as many weights as types
        // are needed; the array replaces the application's teaser weights and is also returned for
        // direct use.
        TeaserManager.WeightedTeaser[] w = new TeaserManager.WeightedTeaser[types.length];
        for (int i = 0; i < types.length; i++) w[i] = new TeaserManager.WeightedTeaser(types[i], weights[i]);
        BritannicaAppliction.getInstance().serverSettings.Config_Quizzes_Teasers_Weights = w;
        return w;
    }

    /** Launcher to Home; with a teaser type, the settings offer only that one. */
    private static ActivityController<HomeActivity> home(String teaserType) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent builds SplashActivity, whose started Home intent is taken and used
        // to build Home only after the weights are set.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent home = HostSupport.nextStartedActivity(20);
        if (teaserType != null) weights(new String[]{teaserType}, 1);
        return Robolectric.buildActivity(HomeActivity.class, home).setup();
    }

    /** Home comes back with only this teaser type offered. */
    private static void showTeaser(ActivityController<HomeActivity> home, String type) throws Exception {
        weights(new String[]{type}, 1);
        // Pausing and resuming Home makes it come back under the new weights; the next started
        // activity is then discarded.
        home.pause().resume();
        HostSupport.nextStartedActivity(1);
    }
}
