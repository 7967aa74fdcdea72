/*
 * Plays the image word game in Robolectric against the replacement server set up by the base
 * class. Tests open the game screen from Home or from a navigator intent, press start, spell
 * answers by clicking letter buttons, then read back the answer row, the coin balance and the
 * dialogs. open() fills the shared letters list that spell() walks, so spell() always works on the
 * screen opened last. Progress is kept in shared preferences and, when signed in, by the game
 * service; the tests preset or clear these values to steer the game into its branches, and the
 * class's idle() mixes looper time with real sleeps so server replies can arrive.
 */
package com.weltevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerel.common.activities.PurchaseCurrencyActivity;
import com.elmerel.common.activities.SplashActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ServerSettingsDataModel;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;
import app.config.NavigationTarget;
import app.dialogs.MessageDialog;
import app.dialogs.PostPurchaseDialog;
import app.dialogs2.CoinConfirmDialog;
import app.dialogs2.ExitGameDialog;
import app.dialogs2.FreeCoinsDialog;
import app.dialogs2.RewardDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageGameActivityTest extends WithReplacementServer {
    /**
     * Letter buttons of the screen opened last; open() clears and refills the list, and spell()
     * clicks through it.
     */
    private final List<TextView> letters = new ArrayList<>();

    @Before
    public void startProviders() throws Exception {
        // Providers start before each test, after the base class has its server up.
        HostSupport.startProviders();
    }

    /** From Home's game button a guest plays the first category, one word wrong and one with a hint. */
    @Test
    public void guestPlaysACategoryFromHome() throws Exception {
        HomeActivity home = HostSupport.startHome().get();
        // The click goes to the container inside the game button's layout.
        home.findViewById(R.id.image_game_btn).findViewById(R.id.choose_game_container).performClick();
        ImageGameActivity game = open(HostSupport.nextStartedActivity(2));
        ServerSettingsDataModel s = BritannicaAppliction.getInstance().serverSettings;
        // The balance is read before the first play, since that play's first-time grant is part of
        // the expected total.
        int coins = coins();
        start(game);
        assertEquals("1/3", text(game, R.id.question_number));

        // Every slot is filled with the wrong spelling, and the continue button stays hidden, so a
        // wrong answer is not accepted.
        spell("hosue");
        assertEquals("hosue", answer(game));
        assertFalse(game.findViewById(R.id.continue_btn).isShown());
        // The hint costs coins, so a confirm dialog comes first; after OK, the letters in their
        // right places stay and the wrong ones clear: "hosue" becomes "hou_e".
        game.findViewById(R.id.joker_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.coinConfirmOk).performClick();
        assertEquals("hou_e", answer(game));
        // Only the one empty slot is left, so spelling "s" completes the word.
        spell("s");
        idle(2);
        // Once the word is solved, the item title begins with the answer.
        assertEquals("house", text(game, R.id.ID_QUIZ_ITEM_TITLE).split(" ")[0]);
        next(game);
        solve(game, "book");
        solve(game, "water");

        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward instanceof RewardDialog);
        // The reward text has one leading character before the number, which substring(1) drops.
        int bonus = Integer.parseInt(text(reward, R.id.rewardAmount).substring(1));
        assertTrue(bonus > 0);
        idle(2);
        // Expected balance is start + first-time grant − one hint + three questions' points + the
        // reward bonus; for example 100 + 50 − 10 + 3×5 + 8 = 163.
        assertEquals(coins + s.Config_ImageGameFirstTimeGrant - s.Config_image_game_price_joker
                + 3 * s.Config_image_game_points_per_question + bonus, coins());
        reward.findViewById(R.id.endDialogButton).performClick();
        idle(2);
        // Closing the reward dialog shows the post-purchase dialog, and the next category opens at
        // its first of four questions.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PostPurchaseDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1/4", text(game, R.id.question_number));
    }

    @Test
    public void hintsCostCoinsAndRunningShortOffersTheCoinStore() throws Exception {
        // The hint price comes from the server settings, so the coin amounts below scale with it.
        int price = BritannicaAppliction.getInstance().serverSettings.Config_image_game_price_joker;
        ImageGameActivity game = open(fromGameButton());
        start(game);
        // Adds the difference needed to set the balance to one and a half hint prices: with a
        // price of 10 and 37 coins, the delta is 15 − 37 = −22, leaving 15.
        DataRefresher.getInstance().addCurrencyDelta(price + price / 2 - coins());
        game.findViewById(R.id.joker_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof CoinConfirmDialog);
        assertTrue(text(ask, R.id.coinConfirmMessage).contains(String.valueOf(price)));
        ask.findViewById(R.id.coinConfirmOk).performClick();
        // Confirming pays one price and leaves price / 2 (5 in that example), which is less than a
        // second hint costs.
        assertEquals(price / 2, coins());
        // The first hint on an empty answer reveals only the first letter of "house".
        assertEquals("h____", answer(game));

        // the answer was remembered: the next hint asks no more, and there are too few coins for it
        game.findViewById(R.id.joker_button).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof MessageDialog);
        assertTrue(buy.isShowing());
        assertEquals("h____", answer(game));
        assertEquals(price / 2, coins());
        // The primary button of the shortage message opens the coin store.
        buy.findViewById(R.id.primaryButton).performClick();
        Intent store = HostSupport.nextStartedActivity(1);
        assertEquals(PurchaseCurrencyActivity.class.getName(), store.getComponent().getClassName());
        // The store is told the word being played through the EXTRA_WORD extra.
        assertEquals("house", store.getStringExtra("EXTRA_WORD"));
    }

    /** Back at the last question of the last category with ten minutes already spent on it: no time bonus, and the game starts over. */
    @Test
    public void slowLastCategoryEarnsNoTimeBonusAndTheGameStartsOver() throws Exception {
        // The indices are zero-based: category 1 with question index 3 shows as "4/4", the last
        // question of the last category.
        SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_CATEGORY", 1);
        SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION", 3);
        SharedPrefsHelper.putLong("IMAGE_GAME_CATEGORY_EXTRA_TIME", 10 * 60 * 1000);
        ImageGameActivity game = open(fromGameButton());
        // Extra time is stored in milliseconds, 10 × 60 × 1000 = 600000, and the saved question
        // shows before start is pressed.
        assertEquals("4/4", text(game, R.id.question_number));
        start(game);
        spell("cat");
        idle(2);
        // The balance is read after the answer is accepted, so any time bonus on continue would
        // change it.
        int coins = coins();
        next(game);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitGameDialog);
        // The exit dialog comes up with the balance unchanged: no time bonus is paid.
        assertEquals(coins, coins());
        // Confirming the exit starts the game over from the first category.
        exit.findViewById(R.id.exitOk).performClick();
        idle(2);
        assertEquals("1/3", text(game, R.id.question_number));
        // The saved category goes back to 0, and the reset flag is stored as true.
        assertEquals(0, SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_CATEGORY", -1));
        assertTrue(SharedPrefsHelper.getBooleanOrDefault("IMAGE_GAME_RESET", false));
    }

    @Test
    public void leavingMidCategoryComesBackToTheSavedQuestion() throws Exception {
        ImageGameActivity game = open(fromGameButton());
        start(game);
        solve(game, "house");
        assertEquals("2/3", text(game, R.id.question_number));
        // Back finishes the screen, and the solved first question stays saved in shared
        // preferences.
        game.onBackPressed();
        assertTrue(game.isFinishing());

        // A fresh screen reads the saved progress and opens at question 2 of 3.
        game = open(fromGameButton());
        assertEquals("2/3", text(game, R.id.question_number));
        start(game);
        spell("book");
        idle(2);
        assertTrue(game.findViewById(R.id.continue_btn).isShown());
    }

    @Test
    public void signedInProgressIsKeptByTheGameService() throws Exception {
        // Signs in with encoded credentials, so progress is also sent to the game service; finally
        // clears the authorization so later tests run as guests.
        ApplicationData.getInstance().setUserDetails(new UserDetails("demo@example.com", "",
                LoginHelper.encodeCredentials("demo@example.com", "secret1")), true);
        try {
            idle(2);
            ImageGameActivity game = open(fromGameButton());
            start(game);
            solve(game, "house");
            game.onBackPressed();
            idle(2);
            // a new device: nothing saved here, the game service has the progress
            SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION", 0);
            SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION_ID", 0);

            // With the local question cleared, the "2/3" shown can only come from the game
            // service.
            game = open(fromGameButton());
            assertEquals("2/3", text(game, R.id.question_number));
        } finally {
            ApplicationData.getInstance().getUserDetails().ClearAuthorization();
        }
    }

    @Test
    public void freeCoinsLinkGrantsItsCoinsAtMostTwiceAWeek() throws Exception {
        int coins = coins();
        // Three free-coin links, each opened through the splash as an outside link would be, and
        // the screen the splash starts is built each time.
        for (int i = 0; i < 3; i++) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dictionary.example/GameList/ImageGames?free_coins=20"));
            Robolectric.buildActivity(SplashActivity.class, link).setup();
            open(HostSupport.nextStartedActivity(20));
            idle(2);
        }
        int grants = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof FreeCoinsDialog) {
                assertEquals("+20", text(d, R.id.freeCoinsText));
                grants++;
            }
        }
        // Only two of the three links grant coins, so the balance rises by 2 × 20 = 40.
        assertEquals(2, grants);
        assertEquals(coins + 40, coins());
    }

    @Test
    public void theNativeWordHintShowsOnALaterQuestion() throws Exception {
        ImageGameActivity game = open(fromGameButton());
        start(game);
        solve(game, "house");
        // Tops up exactly the native-word hint's price, so confirming it can be paid.
        DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_image_game_price_l1);
        game.findViewById(R.id.actual_word_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.coinConfirmOk).performClick();
        assertTrue(game.findViewById(R.id.native_word).isShown());
    }

    /**
     * Starts the game the way the app's navigator does and returns the started intent without
     * building the screen.
     */
    private Intent fromGameButton() throws Exception {
        IntentNavigator.startActivity(NavigationTarget.ImageGameActivity, RuntimeEnvironment.getApplication());
        return HostSupport.nextStartedActivity(1);
    }

    /** The activity as the intent starts it, once its first question is loaded; its letter buttons are kept for spell. */
    private ImageGameActivity open(Intent intent) throws Exception {
        ImageGameActivity game = Robolectric.buildActivity(ImageGameActivity.class, intent).setup().get();
        // Waits for the first question to load, so the letter grid is filled before it is read.
        idle(2);
        ViewGroup grid = game.findViewById(R.id.letters_grid);
        // Cleared first, so spell() never clicks buttons that belong to a screen opened earlier.
        letters.clear();
        for (int i = 0; i < grid.getChildCount(); i++) {
            letters.add((TextView) grid.getChildAt(i));
        }
        return game;
    }

    private static void start(ImageGameActivity game) throws Exception {
        game.findViewById(R.id.start_btn).performClick();
        idle(2);
    }

    /**
     * For each character, clicks the first enabled button showing it; the labelled continue moves
     * on to the next character.
     */
    private void spell(String word) {
        next:
        for (char c : word.toCharArray()) {
            for (TextView letter : letters) {
                // Only enabled buttons qualify, so a repeated letter needs another enabled button
                // showing it.
                if (letter.isEnabled() && letter.getText().charAt(0) == c) {
                    letter.performClick();
                    continue next;
                }
            }
            // Reached only when no enabled button matches the character.
            fail("no letter " + c + " left for " + word);
        }
    }

    private void solve(ImageGameActivity game, String word) throws Exception {
        spell(word);
        idle(2);
        next(game);
    }

    private static void next(ImageGameActivity game) throws Exception {
        game.findViewById(R.id.continue_btn).performClick();
        idle(2);
    }

    /**
     * Reads the answer slots left to right into one string.
     */
    private static String answer(ImageGameActivity game) {
        ViewGroup row = game.findViewById(R.id.room_for_letters);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            String slot = ((TextView) row.getChildAt(i)).getText().toString().trim();
            // Blank slots read as "_", so a hinted "house" with only its first letter reads
            // "h____".
            shown.append(slot.isEmpty() ? "_" : slot);
        }
        return shown.toString();
    }

    private static String text(ImageGameActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The balance as the app's data refresher holds it; hints, grants and rewards all show up
     * here.
     */
    private static int coins() {
        return DataRefresher.getInstance().getBalance();
    }

    /** Runs the main looper second by second, giving background loads and the server time to answer. */
    private static void idle(int seconds) throws InterruptedException {
        // Each round advances looper time by one second, so idle(2) runs two rounds.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The 150 ms of real sleep lets other threads and server replies post back to the
            // looper before the next round.
            Thread.sleep(150);
        }
    }
}
