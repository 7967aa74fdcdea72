/*
 * Drives the word-list loader on the vocabulary screen under Robolectric with a paused main
 * looper, against the replacement server its base class provides. The first test builds two list
 * models from JSON and has two loaders set their lock flags: the vocabulary screen's loader and My
 * Zone's. It then taps a locked card and tries coin unlocking twice, checking the coin balance and
 * the list's stored unlock result. The second test opens a private list as a guest, which starts
 * the login popup, then saves login data and opens two empty lists, each of which only shows a
 * toast. Both tests work through shared getInstance() objects, so the balance and the login
 * details carry over between steps, and the second test clears the authorization at its end.
 */
package app.quiz2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.activities.WordListMetaDataActivity;
import com.weltevex.views.WordListCardView;
import com.weltevex.views.WordListsViewBinder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;
import app.dialogs.MessageDialog;
import app.dialogs.PremiumPromptDialog;

/** The rules word lists rest on: paid lists lock, coins unlock a locked list, private lists need a login. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WordListsLoaderTest extends WithReplacementServer {
    /** The vocabulary screen on the Beginner level, as the game buttons open it. */
    private static WordListMetaDataActivity beginnerLists() throws Exception {
        // Providers start and the "levelChosen" preference is set to "system1" before the activity
        // is built. The same type string marks the lists the first test feeds to the loader.
        HostSupport.startProviders();
        SharedPrefsHelper.putString("levelChosen", "system1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordListMetaDataActivity.class).putExtra("barTitle", "");
        WordListMetaDataActivity lists = Robolectric.buildActivity(WordListMetaDataActivity.class, intent).setup().get();
        // Takes and discards the next activity the screen started while setting up, with a limit
        // of 2, so later nextStartedActivity checks see only what the test's own calls start.
        HostSupport.nextStartedActivity(2);
        return lists;
    }

    /**
     * A bare model with only its type and size set, which is all openList needs to decide between
     * the login popup, the no-words toast or opening the list.
     */
    private static WordListsMetaDataModel list(String type, int size) {
        WordListsMetaDataModel list = new WordListsMetaDataModel();
        list.type = type;
        list.size = size;
        return list;
    }

    @Test
    public void paidListsLockForUnpaidUsersAndCoinsUnlockALockedList() throws Exception {
        List<WordListsMetaDataModel> lists = WordListsMetaDataModel.convertJsonListToListOfMetaDatas(
                "[{\"GroupsListPOCO\":{\"WordListID\":\"101\",\"Name\":\"p\",\"Type\":\"system1\",\"Order\":\"2\",\"Category\":\"\",\"IconFile\":\"\",\"NameEN\":\"Paid\",\"Instructions\":\"\",\"InstructionsEN\":\"\"},\"ListSize\":8},"
                + "{\"GroupsListPOCO\":{\"WordListID\":\"1\",\"Name\":\"f\",\"Type\":\"system1\",\"Order\":\"1\",\"Category\":\"\",\"IconFile\":\"\",\"NameEN\":\"Free\",\"Instructions\":\"\",\"InstructionsEN\":\"\"},\"ListSize\":8}]");
        WordListMetaDataActivity screen = beginnerLists();
        WordListsViewBinder binder = WordListMetaDataActivity.getLastWordListView();
        // the vocabulary screen's loader (quiz lists excluded, learn lists included)
        new WordListsLoader(binder, false, true, screen, true).updateLockStatus(lists);
        // The list at index 0 locks for a user who has not paid, and the one at index 1 stays
        // open.
        assertTrue(lists.get(0).isLocked);
        assertFalse(lists.get(1).isLocked);
        // My Zone's loader never locks
        lists.get(0).isLocked = false;
        new WordListsLoader(binder, true, false, screen, true).updateLockStatus(lists);
        assertFalse(lists.get(0).isLocked);

        // a free user tapping a locked list is offered premium
        WordListsMetaDataModel beginner = binder.wordLists.get(0);
        // The card is bound to the binder's first list rather than to one of the JSON models, so
        // the tap goes through a list the screen itself loaded for the level.
        View card = LayoutInflater.from(screen).inflate(R.layout.word_list_card, null);
        new WordListCardView(true, card, beginner, screen, binder, 1).bind();
        card.findViewById(R.id.listRow).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PremiumPromptDialog);

        // unlocking by coins: a new user's 50 coins are too few; the coin store is offered and nothing changes
        DataRefresher.getInstance().resetBalance();
        // With the balance reset to a new user's 50 coins, the configured unlock cost is read so
        // that adding exactly that amount later makes the balance enough.
        int cost = BritannicaAppliction.getInstance().serverSettings.Config_coins_to_unlock_list;
        // At 50 coins the unlock fails: a MessageDialog is shown, the balance stays at 50, and the
        // list's game result is not marked unlocked.
        WordListsLoader.unlockList(beginner, screen, binder);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals(50, DataRefresher.getInstance().getBalance());
        assertFalse(ApplicationData.getInstance().GamesResults.getGameResultForList(beginner, true).isUnlocked);
        // enough coins pay for the list, which is unlocked and opens
        DataRefresher.getInstance().addCurrencyDelta(cost);
        // The balance is now 50 + cost. A successful unlock deducts exactly the cost, so it
        // returns to 50: with a cost C the balance goes 50 + C, then 50.
        WordListsLoader.unlockList(beginner, screen, binder);
        assertEquals(50, DataRefresher.getInstance().getBalance());
        assertTrue(ApplicationData.getInstance().GamesResults.getGameResultForList(beginner, true).isUnlocked);
        // The unlocked list opens at once: QuizTabActivity is the next activity started, within a
        // limit of 3.
        assertEquals(QuizTabActivity.class.getName(), HostSupport.nextStartedActivity(3).getComponent().getClassName());
    }

    @Test
    public void privateListsNeedALoginAndEmptyListsDoNotOpen() throws Exception {
        WordListMetaDataActivity screen = beginnerLists();
        // A "lookups" list counts as private, so with no one logged in, opening it starts
        // LoginDialogActivity instead of the list.
        WordListsLoader.openList(list("lookups", 3), screen, null);
        assertEquals(LoginDialogActivity.class.getName(), HostSupport.nextStartedActivity(1).getComponent().getClassName());

        // Saved login data makes the user count as logged in, so the next two opens get past the
        // login check and stop only on their size of 0.
        LoginHelper.saveLoginData(false, new JSONObject().put("user", "demo@example.com").put("pass", "secret1"), false);
        WordListsLoader.openList(list("problem", 0), screen, null);
        WordListsLoader.openList(list("system1", 0), screen, null);
        // Neither empty list starts anything. Each shows the no-words toast, which gives exactly 2
        // toasts, one of them for the private "problem" type now that a user is logged in.
        assertNull(HostSupport.nextStartedActivity(1));
        assertEquals(screen.getString(R.string.NO_WORDS_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // The authorization lives in the shared ApplicationData instance and would otherwise carry
        // into later tests.
        ApplicationData.getInstance().getUserDetails().ClearAuthorization();
    }
}
