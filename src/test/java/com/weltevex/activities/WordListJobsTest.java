/*
 * Walks the word-list screens from Home under Robolectric with a paused main looper, against the
 * inherited replacement server: choosing a level in WordListMetaDataActivity, the three tabs of
 * QuizTabActivity, and MyZoneActivity for a guest and for a logged-in user. Each step builds the
 * next activity from the intent HostSupport returns, and currentCard reads the pager's current
 * page through a fragment the adapter creates. The chosen level and the translation setting live
 * in SharedPrefsHelper, and the studied list is read from ApplicationData's
 * CurrentQuizListItemsModel by the index the intent carries.
 */
package com.weltevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;
import app.adapters.WordListPagerAdapter;

/** The word-list jobs from the app's start: browse by level, study a list in its tabs, My Zone. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WordListJobsTest extends WithReplacementServer {
    private static HomeActivity startHome() throws Exception {
        HostSupport.startProviders();
        return HostSupport.startHome().get();
    }

    /**
     * Asks the adapter to create the fragment for the pager's current page and returns its view,
     * which the tests read and tap.
     */
    private static View currentCard(WordListMetaDataActivity lists) {
        ViewPager pager = lists.findViewById(R.id.wordListsPager);
        return ((WordListPagerAdapter) pager.getAdapter()).createFragment(pager.getCurrentItem()).getView();
    }

    @Test
    public void wordListsOfAChosenLevelOpenIntoTheStudyScreen() throws Exception {
        HomeActivity home = startHome();
        // Only the class of the intent this button starts is checked; the screen used below is
        // built from the tile's intent instead.
        home.findViewById(R.id.word_list_btn).findViewById(R.id.choose_game_container).performClick();
        assertEquals(WordListMetaDataActivity.class.getName(), HostSupport.nextStartedActivity(1).getComponent().getClassName());
        home.findViewById(R.id.ID_WORD_LIST_TILE).performClick();
        WordListMetaDataActivity lists = Robolectric.buildActivity(WordListMetaDataActivity.class, HostSupport.nextStartedActivity(1)).setup().get();
        HostSupport.nextStartedActivity(1);

        // no level yet: the level panel is open on the three levels
        ListView levels = lists.findViewById(R.id.levelList);
        assertTrue(levels.isShown());
        // With no level chosen, all three levels are listed.
        assertEquals(3, levels.getCount());
        // Position 1 is the second level, whose title reads Intermediate below.
        levels.performItemClick(null, 1, 1);
        HostSupport.nextStartedActivity(2);
        assertEquals("Intermediate", ((TextView) lists.findViewById(R.id.levelTitle)).getText().toString());
        // That level holds one list, so the pager has a single page.
        assertEquals(1, ((ViewPager) lists.findViewById(R.id.wordListsPager)).getAdapter().getCount());
        View card = currentCard(lists);
        assertEquals("Verbs and adjectives", ((TextView) card.findViewById(R.id.listTitle)).getText().toString());

        card.findViewById(R.id.listRow).performClick();
        Intent study = HostSupport.nextStartedActivity(3);
        assertEquals(QuizTabActivity.class.getName(), study.getComponent().getClassName());
        assertEquals("Intermediate, Verbs and adjectives", study.getStringExtra("barSubTitle"));
        // The intent carries an index into CurrentQuizListItemsModel, defaulting to 0, and the
        // list is read from there.
        QuizListItemsModel words = ApplicationData.getInstance().CurrentQuizListItemsModel.get(study.getIntExtra("EXTRA_WORDS_LIST", 0));
        assertEquals(2, words.ID);
        // The Intermediate list with ID 2 has eight words.
        assertEquals(8, words.ListDictionaryItem.size());
    }

    @Test
    public void aListIsStudiedAsQuizFlashcardsAndWordList() throws Exception {
        HomeActivity home = startHome();
        // With levelChosen set before the tile tap, the lists screen opens on that level and its
        // current card can be tapped at once.
        SharedPrefsHelper.putString("levelChosen", "system1");
        home.findViewById(R.id.ID_WORD_LIST_TILE).performClick();
        WordListMetaDataActivity lists = Robolectric.buildActivity(WordListMetaDataActivity.class, HostSupport.nextStartedActivity(1)).setup().get();
        HostSupport.nextStartedActivity(1);
        currentCard(lists).findViewById(R.id.listRow).performClick();
        ActivityController<QuizTabActivity> screen = Robolectric.buildActivity(QuizTabActivity.class, HostSupport.nextStartedActivity(3)).setup();
        QuizTabActivity tabs = screen.get();
        HostSupport.nextStartedActivity(1);
        List<QuizItemModel> words = tabs.getListModel().ListDictionaryItem;

        // question quiz: the first-visit preview is closed, then Start shows a word and its four answers
        shadowOf(ShadowDialog.getLatestDialog()).clickOn(R.id.primaryButton);
        tabs.findViewById(R.id.action_button).performClick();
        HostSupport.nextStartedActivity(1);
        String question = ((TextView) tabs.findViewById(R.id.quiz_card_title)).getText().toString();
        QuizItemModel asked = null;
        // Finds the word whose Title is the question text; if titles repeat, the last match wins.
        for (QuizItemModel word : words) if (word.Title.equals(question)) asked = word;
        assertNotNull(question, asked);
        List<String> answers = new ArrayList<>();
        for (int card : new int[]{R.id.quiz_card_main, R.id.quiz_card_second, R.id.quiz_card_third, R.id.quiz_card_fours}) {
            TextView answer = tabs.findViewById(card).findViewById(R.id.question_subtitle);
            assertTrue(answer.isShown());
            answers.add(answer.getText().toString());
        }
        // The answers and the expected answer are the message, so a failure shows both.
        assertTrue(answers + " " + asked.CorrecttAnswer, answers.contains(asked.CorrecttAnswer));

        // flashcards: the card flips; "hide all" puts the translation on the front, "one by one" shows the back
        tabs.tabHost.setCurrentTab(1);
        HostSupport.nextStartedActivity(1);
        View flashcards = tabs.findViewById(R.id.pager_container);
        TextView front = flashcards.findViewById(R.id.titleText);
        // Before any setting, the card front shows the first word's Title.
        assertEquals(words.get(0).Title, front.getText().toString());
        flashcards.findViewById(R.id.revealButton).performClick();
        HostSupport.nextStartedActivity(1);
        assertTrue(flashcards.findViewById(R.id.flashcardBack).isShown());
        // Hiding translations swaps the front to show the word's CorrecttAnswer.
        tabs.findViewById(R.id.menuHideTranslationsMultiChoice).performClick();
        assertEquals(words.get(0).CorrecttAnswer, front.getText().toString());
        tabs.findViewById(R.id.menuShowTranslations).performClick();
        assertTrue(flashcards.findViewById(R.id.flashcardBack).isShown());
        // "One by one" is stored as 2; the default 1 only applies if nothing was stored.
        assertEquals(2, SharedPrefsHelper.getIntOrDefault("isTranslationVisible", 1));

        // word list: every word with its translation; a word's sound plays
        tabs.tabHost.setCurrentTab(2);
        HostSupport.nextStartedActivity(1);
        ListView list = tabs.findViewById(R.id.word_container);
        assertEquals(words.size(), list.getCount());
        View row = list.getChildAt(0);
        assertEquals(words.get(0).CorrecttAnswer, ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on adds its shadow, so the test can count players
        // and read their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Robolectric's shadow player needs media info for a data source before it can play it;
        // this one is 60 000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tabs, Uri.parse(words.get(0).SoundURL)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        row.findViewById(R.id.text).performClick();
        HostSupport.nextStartedActivity(1);
        // Tapping the row's text created exactly one player, and it was started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // a rotation rebuilds the screen on the same list
        screen.recreate();
        HostSupport.nextStartedActivity(1);
        assertFalse(screen.get().isFinishing());
        // The rebuilt screen's items equal the ones read before the rotation.
        assertEquals(words, screen.get().getListModel().ListDictionaryItem);
    }

    @Test
    public void myZoneAsksGuestsToLogInAndOpensTheUsersOwnLists() throws Exception {
        HomeActivity home = startHome();
        // l0 on Home starts My Zone.
        home.findViewById(R.id.l0).performClick();
        Intent zone = HostSupport.nextStartedActivity(1);
        MyZoneActivity guestZone = Robolectric.buildActivity(MyZoneActivity.class, zone).setup().get();
        // A guest gets the login dialog started over My Zone.
        assertEquals(LoginDialogActivity.class.getName(), HostSupport.nextStartedActivity(2).getComponent().getClassName());
        // The guest still sees three lists.
        assertEquals(3, ((ListView) guestZone.findViewById(R.id.list_view_word_lists)).getCount());

        JSONObject login = new JSONObject().put("user", "demo@example.com").put("pass", "secret1");
        LoginHelper.saveLoginData(false, login, false);
        // The same intent is built again, now with the saved login in effect.
        MyZoneActivity userZone = Robolectric.buildActivity(MyZoneActivity.class, zone).setup().get();
        HostSupport.nextStartedActivity(3);
        ListView lists = userZone.findViewById(R.id.list_view_word_lists);
        int myWords = -1;
        for (int i = 0; i < lists.getCount(); i++) {
            WordListsMetaDataModel list = (WordListsMetaDataModel) lists.getItemAtPosition(i);
            // The list of type "user" is the user's own; if none exists, myWords stays -1 and the
            // reads below fail.
            if (list.type.equals("user")) myWords = i;
        }
        // The user's own list holds two words.
        assertEquals(2, ((WordListsMetaDataModel) lists.getItemAtPosition(myWords)).size);
        lists.performItemClick(null, myWords, myWords);
        Intent study = HostSupport.nextStartedActivity(3);
        assertEquals(QuizTabActivity.class.getName(), study.getComponent().getClassName());
        QuizTabActivity tabs = Robolectric.buildActivity(QuizTabActivity.class, study).setup().get();
        HostSupport.nextStartedActivity(1);
        tabs.tabHost.setCurrentTab(2);
        HostSupport.nextStartedActivity(1);
        ListView words = tabs.findViewById(R.id.word_container);
        // The word tab lists the two words in the order house, book.
        assertEquals(2, words.getCount());
        assertEquals("house", ((QuizItemModel) words.getItemAtPosition(0)).Title);
        assertEquals("book", ((QuizItemModel) words.getItemAtPosition(1)).Title);
        ApplicationData.getInstance().getUserDetails().ClearAuthorization();
    }

    @Test
    public void myZoneKeepsItsListsOverAPauseAndResume() throws Exception {
        HomeActivity home = startHome();
        home.findViewById(R.id.l0).performClick();
        // setup() builds the screen, and the login dialog it starts is taken next.
        ActivityController<MyZoneActivity> zone = Robolectric.buildActivity(MyZoneActivity.class, HostSupport.nextStartedActivity(1)).setup();
        HostSupport.nextStartedActivity(2);
        // A pause and resume must not drop or duplicate the lists: the count stays three.
        zone.pause().resume();
        HostSupport.nextStartedActivity(1);
        assertEquals(3, ((ListView) zone.get().findViewById(R.id.list_view_word_lists)).getCount());
    }
}
