package com.elmerel.common.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmerel.common.models.WordListsMetaDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.contracts.Observable2;

/** Level grouping: the bundled public lists are cut down to the level the user chose. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AssetWordListsTaskTest {
    private Observable2 finished;

    private List<Integer> listIds(String source) throws InterruptedException {
        finished = null;
        WordListFactory.createListLoader(observable -> finished = observable, 1L, source, RuntimeEnvironment.getApplication()).start();
        for (int i = 0; i < 50 && finished == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        List<Integer> ids = new ArrayList<>();
        for (WordListsMetaDataModel list : (List<WordListsMetaDataModel>) finished.getData()) ids.add(list.ID);
        return ids;
    }

    @Test
    public void listsAreGroupedByTheChosenLevel() throws Exception {
        // no level chosen yet: the first vocabulary level
        assertEquals(List.of(1), listIds("system"));
        SharedPrefsHelper.putString("levelChosen", "system3");
        assertEquals(List.of(3), listIds("system"));
        // game levels keep their own choice; a quick-quiz category is its own level
        SharedPrefsHelper.putString("QuizLevelChosen", "quiz2");
        assertEquals(List.of(302), listIds("quiz"));
        assertEquals(List.of(202), listIds("grammar2"));
    }
}
