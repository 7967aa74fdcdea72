/*
 * Builds an ImageGameQuizItem for one word, then checks its letter tiles and how choosing and
 * removing tiles reaches a solved answer. letterChosen reports each placed letter through the
 * client's letterHasSet; the test keeps the isDone and isCorrect flags from it in two fields and
 * checks them after each spell call.
 */
package com.elmerel.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageGameQuizItemTest {
    /**
     * These keep the last values letterHasSet reported, and only a placed letter updates them, so
     * removals leave them as they were.
     */
    private boolean done, correct;
    private final ImageGameQuizItem.IImageGameQuizClient client = new ImageGameQuizItem.IImageGameQuizClient() {
        @Override
        public void letterHasSet(Character character, int letterIndex, int spaceIndex, boolean animate, boolean isDone, boolean isCorrect) {
            done = isDone;
            correct = isCorrect;
        }

        @Override
        public void letterHasRemoved(int letterIndex, int spaceIndex) {
        }

        @Override
        public void finishToCutLetters(boolean isOK, List<Integer> cutIndexes) {
        }
    };

    @Test
    public void lettersHoldTheWordAndOnlyItsSpellingSolvesIt() {
        ImageGameModel model = new ImageGameModel();
        model.ID = 22;
        model.Word = "Apple";
        ImageGameMetaModel meta = new ImageGameMetaModel();
        meta.ListId = 2;
        ImageGameQuizItem item = new ImageGameQuizItem(model, meta);

        // twelve lower-case tiles holding each letter of the word as often as the word uses it
        List<Character> tiles = new ArrayList<>();
        for (ImageGameQuizItem.Letter letter : item.getLetters()) {
            tiles.add(letter.getCharacter());
        }
        // Apple has five letters, so twelve tiles include seven fillers; each removal below takes
        // one occurrence, so both p's must be present.
        assertEquals(12, tiles.size());
        for (char c : "apple".toCharArray()) {
            assertTrue(tiles.remove((Character) c));
        }
        for (char c : tiles) {
            assertTrue(c >= 'a' && c <= 'z');
        }

        // Filling all five places in a wrong order sets done but not correct.
        spell(item, "apepl");
        assertTrue(done);
        assertFalse(correct);
        // With the answer full, choosing one more tile is refused and returns false.
        assertFalse(item.letterChosen(0, false, client));
        // Removing places 2 to 4 leaves "ap"; adding p and l makes four letters, so the answer is
        // not done, and e then completes "apple".
        item.removeLetter(2, client);
        item.removeLetter(3, client);
        item.removeLetter(4, client);
        spell(item, "pl");
        assertFalse(done);
        spell(item, "e");
        assertTrue(done);
        assertTrue(correct);
    }

    /** Chooses, for each character, the first tile with it that is not in the answer yet. */
    private void spell(ImageGameQuizItem item, String letters) {
        for (char c : letters.toCharArray()) {
            List<ImageGameQuizItem.Letter> tiles = item.getLetters();
            for (int i = 0; i < tiles.size(); i++) {
                // Skipping tiles already chosen lets a repeated letter, such as the second p, take
                // a different tile.
                if (!tiles.get(i).isChosen() && tiles.get(i).getCharacter() == c) {
                    item.letterChosen(i, false, client);
                    break;
                }
            }
        }
    }
}
