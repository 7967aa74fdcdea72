/*
 * Drives the quiz screens end to end under Robolectric with a paused main looper, against the
 * server reached through the inherited WithReplacementServer. Each test starts the providers and
 * Home, then clicks through to a MultiChoiceActivity (by the game levels or the quick-quiz lists),
 * to the game chooser or to the image game, building every started activity from the intent
 * HostSupport returns. The play and finishQuickQuiz helpers answer by matching each card's text
 * against the item's CorrecttAnswer, and idle moves the looper forward in steps so timed feedback
 * and handlers run. The tests read the coin balance, shared preferences, ApplicationData and
 * server replies before and after play to check scores, coins, high scores and uploads.
 */
package com.weltevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.HostSupport;
import app.R;
import app.config.NavigationTarget;
import app.WithReplacementServer;
import app.adapters.WordListPagerAdapter;
import app.dialogs2.ExitGameDialog;

/** The quiz jobs from the app's start: the multiple-choice quiz, quick grammar quizzes, game levels, choose a game. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuizJobsTest extends WithReplacementServer {
    /**
     * Starts the providers first, then builds Home and returns the created activity.
     */
    private static HomeActivity startHome() throws Exception {
        HostSupport.startProviders();
        return HostSupport.startHome().get();
    }

    /** Picks the first level of a list screen and starts its first list in MultiChoiceActivity. */
    private static MultiChoiceActivity openFirstList(WordListMetaDataActivity lists) throws Exception {
        // The intents returned by these calls are dropped; only the intent that follows the
        // list-row tap is built into an activity.
        HostSupport.nextStartedActivity(2);
        ((ListView) lists.findViewById(R.id.levelList)).performItemClick(null, 0, 0);
        HostSupport.nextStartedActivity(2);
        ViewPager pager = lists.findViewById(R.id.wordListsPager);
        ((WordListPagerAdapter) pager.getAdapter()).createFragment(pager.getCurrentItem()).getView().findViewById(R.id.listRow).performClick();
        Intent quiz = HostSupport.nextStartedActivity(3);
        assertEquals(MultiChoiceActivity.class.getName(), quiz.getComponent().getClassName());
        // setup() runs create, start and resume, so the quiz views exist before anything is
        // tapped.
        MultiChoiceActivity activity = Robolectric.buildActivity(MultiChoiceActivity.class, quiz).setup().get();
        HostSupport.nextStartedActivity(1);
        return activity;
    }

    /** From Home's quiz tile: the game levels, then the first list of the first level as a multiple-choice quiz. */
    private static MultiChoiceActivity openGameLevelQuiz() throws Exception {
        HomeActivity home = startHome();
        home.findViewById(R.id.ID_QUIZ_TILE).performClick();
        Intent levels = HostSupport.nextStartedActivity(2);
        assertEquals(QuizGameActivtiy.class.getName(), levels.getComponent().getClassName());
        return openFirstList(Robolectric.buildActivity(QuizGameActivtiy.class, levels).setup().get());
    }

    /** Answers every question by tapping the cards; the questions whose number is in wrongOnes get a wrong answer. Returns the words asked wrongly. */
    private static List<QuizItemModel> play(MultiChoiceActivity quiz, int... wrongOnes) throws Exception {
        // The counter check below relies on the quiz asking the items in this list's order.
        List<QuizItemModel> items = quiz.getQuizListItemsModel().ListDictionaryItem;
        List<QuizItemModel> missed = new ArrayList<>();
        // the first round waits for its start button; a retake starts at once
        View start = quiz.findViewById(R.id.action_button);
        if (start.isShown()) start.performClick();
        for (int asked = 1; asked <= items.size(); asked++) {
            TextView counter = quiz.findViewById(R.id.quiz_item_counter);
            // The counter reads "asked/total", e.g. "2/5" on the second of five questions, so the
            // loop fails at once if a question is skipped or repeated.
            assertEquals(asked + "/" + items.size(), counter.getText().toString());
            QuizItemModel item = items.get(asked - 1);
            boolean wrong = false;
            // wrong is true when asked equals any listed number; a number repeated in wrongOnes
            // still adds the item once, and numbers outside 1..size never match.
            for (int w : wrongOnes) wrong |= w == asked;
            if (wrong) missed.add(item);
            TextView chosen = null;
            for (int card : new int[]{R.id.quiz_card_main, R.id.quiz_card_second, R.id.quiz_card_third, R.id.quiz_card_fours}) {
                TextView answer = quiz.findViewById(card).findViewById(R.id.question_subtitle);
                // Comparing against wrong flips the choice: a right answer picks the visible card
                // whose text equals CorrecttAnswer, a wrong one any visible card whose text
                // differs; the last match in card order wins.
                if (answer.isShown() && answer.getText().toString().equals(item.CorrecttAnswer) != wrong) chosen = answer;
            }
            // If no visible card matched, chosen is still null and this click throws, failing the
            // test.
            chosen.performClick();
            // 2500 ms of looper time, ten steps of idle, lets the answer feedback and any delayed
            // move to the next question run.
            idle(2500);
            View next = quiz.findViewById(R.id.action_button_btn);
            // Next is pressed only when it exists and is shown; otherwise the next pass expects
            // the quiz to have moved on during idle.
            if (next != null && next.isShown()) {
                next.performClick();
                idle(1000);
            }
        }
        return missed;
    }

    /**
     * Advances the paused main looper in 250 ms steps, so 2500 gives ten steps; a value that is
     * not a multiple of 250 rounds up, e.g. 1100 gives five. The real 30 ms sleep per step lets
     * background threads progress while looper time jumps ahead.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(30);
        }
    }

    /**
     * Casts the found view to TextView; an id not in the layout gives a NullPointerException.
     */
    private static String text(MultiChoiceActivity quiz, int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    /**
     * Queries the replacement server directly so a test can see what the app sent it; a null body
     * leaves the default GET, a non-null body makes a POST.
     */
    private static String call(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // HTTP Basic authorization is the base64 of "user:password", here for the same user the
        // logged-in test saves.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo@example.com:secret1".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads the whole reply as UTF-8; an error status makes getInputStream throw, failing the
        // calling test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A guest plays a game level's list with one wrong answer and sees the score, the coins and the words. */
    @Test
    public void guestPlaysAGameLevelToItsResults() throws Exception {
        MultiChoiceActivity quiz = openGameLevelQuiz();
        assertEquals("Easy, Level 1", quiz.getIntent().getStringExtra("barSubTitle"));
        // The balance is read before play, so the check after is relative to whatever earlier
        // tests left.
        int coins = DataRefresher.getInstance().getBalance();
        // Only question 2 is answered wrongly.
        play(quiz, 2);
        // 5 questions of 20 points; 80 earns 30 coins
        assertEquals("Score: 80", text(quiz, R.id.score_text));
        assertEquals("+30 coins", text(quiz, R.id.sub_text));
        assertEquals(coins + 30, DataRefresher.getInstance().getBalance());
        // One results row per question, five here.
        assertEquals(5, ((ListView) quiz.findViewById(R.id.resultsList)).getCount());
        assertTrue(quiz.findViewById(R.id.retake_btn).isShown());
    }

    /** A retake with an ad due meets a pause before the ad shows: back on the screen, the results take taps again. */
    @Test
    public void retakeWhoseAdMeetsAPauseLeavesTheResultsUsable() throws Exception {
        MultiChoiceActivity quiz = openGameLevelQuiz();
        // every answer wrong: the list's results stay as they were for the tests that follow
        play(quiz, 1, 2, 3, 4, 5);
        // A counter of 1 makes this retake the one with an ad due.
        BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_Retake_Quiz_Counter = 1;
        quiz.findViewById(R.id.retake_btn).performClick();
        // The pause comes straight after the retake tap, before any looper time lets the ad
        // appear.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(quiz);
        // Twelve seconds of looper time, 48 idle steps, pass while the activity is paused.
        idle(12000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(quiz);
        idle(1000);
        // A shown retake button means the results screen still responds after resume.
        assertTrue(quiz.findViewById(R.id.retake_btn).isShown());
    }

    /** Coins come once per list per Config_hours_between_payed_games; a retake starts the list again. */
    @Test
    public void retakesEarnCoinsOnlyOncePerListPerPeriod() throws Exception {
        MultiChoiceActivity quiz = openGameLevelQuiz();
        WordListsMetaDataModel list = quiz.getQuizListItemsModel().ListsMetaData;
        // No wrong answers, so this first round scores 100 and pays.
        play(quiz);
        // the next level is still locked: the results tell how to open it
        assertEquals(quiz.getString(R.string.levelTipTitle), text(quiz, R.id.nextListTipTitle));
        // The balance is taken after the paid round, so the unpaid retake must leave it unchanged.
        int coins = DataRefresher.getInstance().getBalance();

        quiz.findViewById(R.id.retake_btn).performClick();
        idle(2000);
        play(quiz);
        assertEquals("Score: 100", text(quiz, R.id.score_text));
        // On an unpaid retake the coin line is hidden rather than showing +0.
        assertEquals(View.GONE, quiz.findViewById(R.id.sub_text).getVisibility());
        assertEquals(coins, DataRefresher.getInstance().getBalance());

        // a day later the same list pays again: 100 earns 30 + 2 * 2
        SharedPrefsHelper.putLong("LAST_GOT_COINS" + list.ID, System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        quiz.findViewById(R.id.retake_btn).performClick();
        idle(2000);
        play(quiz);
        // The unpaid retake added nothing, so the whole 34 comes from this third round.
        assertEquals(coins + 34, DataRefresher.getInstance().getBalance());
    }

    /** Logged in, the results go to the game service and the wrong answer to the user's mistakes list. */
    @Test
    public void loggedInResultsReachTheGameServiceAndMistakesList() throws Exception {
        // A saved login makes the results upload; the finally clears the authorization so later
        // tests run as guests.
        LoginHelper.saveLoginData(false, new JSONObject().put("user", "demo@example.com").put("pass", "secret1"), false);
        try {
            MultiChoiceActivity quiz = openGameLevelQuiz();
            QuizListItemsModel list = quiz.getQuizListItemsModel();
            // Only question 3 is answered wrongly, so the missed list has exactly one item.
            QuizItemModel missed = play(quiz, 3).get(0);
            // Three seconds of looper time let the upload and the mistakes update reach the server
            // before it is queried.
            idle(3000);
            // The results are fetched with a POST of an empty JSON array; the mistakes list is
            // read by GET at word list -3.
            String results = call("/mw/FetchAndUploadQuizResult", "[]");
            String mistakes = call("/drupal/restws/wordlist-new/-3", null);
            // The reply is the assertion message, so a failure prints what the server held.
            assertTrue(results, results.contains("\"ListID\":" + list.ListsMetaData.ID));
            assertTrue(results, results.contains(String.valueOf(missed.MelingoID)));
            assertTrue(mistakes + " " + missed.MelingoID, mistakes.contains(String.valueOf(missed.MelingoID)));

            // a retake's results go up as the changes since the first upload
            quiz.findViewById(R.id.retake_btn).performClick();
            idle(2000);
            QuizItemModel missedAgain = play(quiz, 5).get(0);
            idle(3000);
            results = call("/mw/FetchAndUploadQuizResult", "[]");
            // The exact array holds only question 5's item, not question 3's from the first
            // upload.
            assertTrue(results, results.contains("\"WrongAnswers\":[" + missedAgain.MelingoID + "]"));
        } finally {
            // Clearing authorization here runs even when an assertion fails.
            ApplicationData.getInstance().getUserDetails().ClearAuthorization();
        }
    }

    /** From Learn, a quick grammar quiz opens on its fill-in-the-blank questions and marks the answer. */
    @Test
    public void quickQuizFromLearnMarksTheAnswer() throws Exception {
        HomeActivity home = startHome();
        // k0 on Home starts the game chooser.
        home.findViewById(R.id.k0).performClick();
        ChooseGameActivity choose = Robolectric.buildActivity(ChooseGameActivity.class, HostSupport.nextStartedActivity(2)).setup().get();
        choose.findViewById(R.id.quick_quiz_btn).findViewById(R.id.choose_game_container).performClick();
        Intent quickQuizzes = HostSupport.nextStartedActivity(2);
        assertEquals(QuickQuizesMetaActivity.class.getName(), quickQuizzes.getComponent().getClassName());
        MultiChoiceActivity quiz = openFirstList(Robolectric.buildActivity(QuickQuizesMetaActivity.class, quickQuizzes).setup().get());
        QuizListItemsModel list = quiz.getQuizListItemsModel();
        // isQuickQuizList tells the quick-quiz list apart from a game-level list.
        assertTrue(list.ListsMetaData.isQuickQuizList());
        // A quick quiz here has ten questions, and the counter starts at the first.
        assertEquals("1/10", text(quiz, R.id.quiz_item_counter));
        // The question title carries a "___" blank to be filled by an answer.
        assertTrue(text(quiz, R.id.quiz_card_title).contains("___"));

        quiz.findViewById(R.id.action_button).performClick();
        QuizItemModel first = list.ListDictionaryItem.get(0);
        View right = null;
        for (int card : new int[]{R.id.quiz_card_main, R.id.quiz_card_second, R.id.quiz_card_third, R.id.quiz_card_fours}) {
            View group = quiz.findViewById(card);
            // right keeps the whole card group, not just its text, so its marker and its
            // visibility can be checked below.
            if (((TextView) group.findViewById(R.id.question_subtitle)).getText().toString().equals(first.CorrecttAnswer)) right = group;
        }
        right.findViewById(R.id.question_subtitle).performClick();
        idle(1500);
        // the chosen answer is marked correct, the other choices go away, and the first question scores 10
        assertEquals(quiz.getString(R.string.correctLabel), ((TextView) right.findViewById(R.id.defenition_body)).getText().toString());
        for (int card : new int[]{R.id.quiz_card_main, R.id.quiz_card_second, R.id.quiz_card_third, R.id.quiz_card_fours}) {
            // Each card is shown exactly when it is the chosen one.
            assertEquals(quiz.findViewById(card) == right, quiz.findViewById(card).isShown());
        }
        // Ten questions share 100 points, so one correct answer gives 10.
        assertEquals("10", text(quiz, R.id.quiz_results_text_header));
    }

    /** Answers a quick quiz by its cards and its Next button (clicked though hidden: it appears after a LayoutTransition Robolectric never runs); question number wrong is answered wrongly. */
    private static void finishQuickQuiz(MultiChoiceActivity quiz, int wrong) throws Exception {
        View start = quiz.findViewById(R.id.action_button);
        // Unlike play, the start button is null-checked, since a second round may open without
        // one.
        if (start != null && start.isShown()) start.performClick();
        List<QuizItemModel> items = quiz.getQuizListItemsModel().ListDictionaryItem;
        for (int asked = 1; asked <= items.size(); asked++) {
            assertEquals(asked + "/" + items.size(), text(quiz, R.id.quiz_item_counter));
            TextView chosen = null;
            for (int card : new int[]{R.id.quiz_card_main, R.id.quiz_card_second, R.id.quiz_card_third, R.id.quiz_card_fours}) {
                TextView answer = quiz.findViewById(card).findViewById(R.id.question_subtitle);
                // Same flipped match as in play; wrong = 0 matches no question, so every answer is
                // right.
                if (answer.isShown() && answer.getText().toString().equals(items.get(asked - 1).CorrecttAnswer) != (asked == wrong)) chosen = answer;
            }
            chosen.performClick();
            idle(1500);
            quiz.findViewById(R.id.action_button_btn).performClick();
            idle(1500);
        }
    }

    /** A quick quiz keeps its high score: played again from its category with a lower score, the higher one stays. */
    @Test
    public void quickQuizKeepsItsHighScore() throws Exception {
        HomeActivity home = startHome();
        home.findViewById(R.id.k0).performClick();
        ChooseGameActivity choose = Robolectric.buildActivity(ChooseGameActivity.class, HostSupport.nextStartedActivity(2)).setup().get();
        choose.findViewById(R.id.quick_quiz_btn).findViewById(R.id.choose_game_container).performClick();
        QuickQuizesMetaActivity lists = Robolectric.buildActivity(QuickQuizesMetaActivity.class, HostSupport.nextStartedActivity(2)).setup().get();
        MultiChoiceActivity quiz = openFirstList(lists);
        WordListsMetaDataModel list = quiz.getQuizListItemsModel().ListsMetaData;
        // All ten right gives 100.
        finishQuickQuiz(quiz, 0);
        assertEquals(100, ApplicationData.getInstance().lastQuizScore);
        quiz = openFirstList(lists);
        // One wrong answer out of ten at 10 points each gives 90.
        finishQuickQuiz(quiz, 3);
        assertEquals(90, ApplicationData.getInstance().lastQuizScore);
        // The list's stored HighScore stays at 100 though the last score was 90.
        assertEquals(100, ApplicationData.getInstance().GamesResults.getGameResultForList(list, true).HighScore);
    }

    /** "Learn" on Home opens the game chooser, whose buttons open the games (the quiz game in this Hebrew build). */
    @Test
    public void learnOpensTheGameChooser() throws Exception {
        HomeActivity home = startHome();
        home.findViewById(R.id.k0).performClick();
        Intent learn = HostSupport.nextStartedActivity(2);
        assertEquals(ChooseGameActivity.class.getName(), learn.getComponent().getClassName());
        ChooseGameActivity choose = Robolectric.buildActivity(ChooseGameActivity.class, learn).setup().get();
        // buttons and games are parallel arrays: the button at index i must start the activity at
        // index i.
        int[] buttons = {R.id.image_game_btn, R.id.quick_quiz_btn, R.id.word_list_btn, R.id.quiz_game_btn};
        Class<?>[] games = {ImageGameActivity.class, QuickQuizesMetaActivity.class, WordListMetaDataActivity.class, QuizGameActivtiy.class};
        for (int i = 0; i < buttons.length; i++) {
            ViewGroup button = choose.findViewById(buttons[i]);
            assertTrue(button.isShown());
            // Each button is tapped in turn on the same chooser, and each tap's intent is checked
            // before the next.
            button.findViewById(R.id.choose_game_container).performClick();
            assertEquals(games[i].getName(), HostSupport.nextStartedActivity(1).getComponent().getClassName());
        }
    }

    /** From a game's end, the image game's ExitGameDialog offers the chooser again and closes the game. */
    @Test
    public void exitGameDialogOpensTheGameChooser() throws Exception {
        HostSupport.startProviders();
        // The image game is started through IntentNavigator from the application context, not from
        // Home.
        IntentNavigator.startActivity(NavigationTarget.ImageGameActivity, RuntimeEnvironment.getApplication());
        Intent imageGame = HostSupport.nextStartedActivity(1);
        // The saved category and question are put after the intent is made but before the activity
        // is built, so the game reads them when it is created.
        SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_CATEGORY", 1);
        SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION", 3);
        ImageGameActivity game = Robolectric.buildActivity(ImageGameActivity.class, imageGame).setup().get();
        idle(2000);
        ViewGroup grid = game.findViewById(R.id.letters_grid);
        List<TextView> letters = new ArrayList<>();
        // The letter tiles are collected before start, and the same views are tapped afterwards.
        for (int i = 0; i < grid.getChildCount(); i++) letters.add((TextView) grid.getChildAt(i));
        game.findViewById(R.id.start_btn).performClick();
        idle(2000);
        for (char c : "cat".toCharArray()) {
            for (TextView letter : letters) {
                // For each character, the first enabled tile whose text starts with it is tapped,
                // and break stops a second tile from being used for that character.
                if (letter.isEnabled() && letter.getText().charAt(0) == c) {
                    letter.performClick();
                    break;
                }
            }
        }
        idle(2000);
        game.findViewById(R.id.continue_btn).performClick();
        idle(2000);
        // The latest dialog shown must be the ExitGameDialog raised after continue.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitGameDialog);
        exit.findViewById(R.id.endDialogButton).performClick();
        assertEquals(ChooseGameActivity.class.getName(), HostSupport.nextStartedActivity(1).getComponent().getClassName());
        // The dialog's button both starts the chooser and finishes the game.
        assertTrue(game.isFinishing());
    }
}
