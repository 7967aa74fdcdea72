/*
 * Spelling state for one image game word: the player fills the word's spaces from a pool of
 * letters, and each change is reported to an IImageGameQuizClient. mCurrentWordArray holds the
 * character in each space, mSpaceToLetter maps a filled space to its pool index, and each Letter
 * keeps the reverse link in mSpaceIndex; all three must change together. mFirstEmptySpace is the
 * lowest unfilled space and is recomputed after each change. Hints either reveal a correct letter
 * or cut up to three letters the word does not need.
 */
package com.elmerel.common.models;

import android.util.Log;

import com.elmerel.common.modules.ImageGameLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGameQuizItem {
    private static final char EMPTY_CHAR = ' ';
    ImageGameModel mImageGameModel;
    private ImageGameMetaModel mImageGameMetaModel;
    private String mInstructions;

    public List<Letter> getLetters() {
        return mLetters;
    }

    List<Letter> mLetters;
    char[] mCurrentWordArray;
    private int mFirstEmptySpace = 0;
    private String mWord;
    private HashMap<Integer, Integer> mSpaceToLetter;
    private boolean mIsStarted = false;
    private int mListID;

    public String getWord() {
        return mWord;
    }

    public int getListID() {
        return mListID;
    }

    public static class Letter {
        private Character mCharacter;
        private boolean mIsCut;
        /**
         * -999 means the letter sits in no space; isChosen tests for it.
         */
        private int mSpaceIndex = -999;

        Letter(Character character) {
            mCharacter = character;
            mIsCut = false;
            mSpaceIndex = -999;
        }

        public Character getCharacter() {
            return mCharacter;
        }

        public int getSpaceIndex() {
            return mSpaceIndex;
        }

        public boolean isCut() {
            return mIsCut;
        }

        public boolean isChosen() {
            return mSpaceIndex != -999;
        }
    }

    /**
     * Instructions are read once here, so a later language change does not alter them for this
     * item.
     */
    public ImageGameQuizItem(ImageGameModel imageGameModel, ImageGameMetaModel imageGameMetaModel) {
        mImageGameModel = imageGameModel;
        mInstructions = imageGameMetaModel.getInstructions();
        mListID = imageGameMetaModel.ListId;
        mImageGameMetaModel = imageGameMetaModel;
        init();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof ImageGameQuizItem && ((ImageGameQuizItem) o).mImageGameModel.equals(mImageGameModel);
    }

    /*
    * sets addressable parameters
    * */
    public void init() {
        mWord = mImageGameModel.Word.toLowerCase();
        mCurrentWordArray = new char[mWord.length()];
        for (int i = 0; i < mCurrentWordArray.length; i++) {
            mCurrentWordArray[i] = EMPTY_CHAR;
        }

        mSpaceToLetter = new HashMap<Integer, Integer>();
        mLetters = new ArrayList<Letter>();
        List<Character> characters = ImageGameLoader.generateLetters(mWord);
        for (Character character :
                characters) {
            mLetters.add(new Letter(character));
        }
    }

    /**
     * Places the pool letter at letterIndex, which must be a valid pool index, into the lowest
     * empty space; returns false when every space is already full.
     */
    public boolean letterChosen(int letterIndex, boolean revealed, IImageGameQuizClient iImageGameQuizClient) {

        if (mFirstEmptySpace == mWord.length()) {
            return false;
        }


        int spaceIndex = mFirstEmptySpace;

        Letter letter = mLetters.get(letterIndex);
        Character character = letter.mCharacter;
        mSpaceToLetter.put(spaceIndex, letterIndex);
        mCurrentWordArray[spaceIndex] = character;
        letter.mSpaceIndex = spaceIndex;
        setFirstEmptySpace();

        if (iImageGameQuizClient != null)
            iImageGameQuizClient.letterHasSet(character, letterIndex, spaceIndex, revealed, mFirstEmptySpace == mWord.length(), checkWord());
        return true;

    }

    private boolean checkWord() {
        String word = new String(mCurrentWordArray);
        if (mWord.equals(word)) {
            return true;
        } else return false;
    }

    /**
     * Replays every stored placement, re-reporting each to the client as not revealed;
     * letterChosen only replaces the value of an existing key, so the map is not structurally
     * changed while it is iterated.
     */
    public void putLettesrInSpaces(IImageGameQuizClient iImageGameQuizClient) {
        for (Map.Entry<Integer, Integer> integerIntegerEntry : mSpaceToLetter.entrySet()) {
            mFirstEmptySpace = integerIntegerEntry.getKey();
            letterChosen(integerIntegerEntry.getValue(), false, iImageGameQuizClient);
        }

        setFirstEmptySpace();

    }

    public void removeLetter(int spacePosition, IImageGameQuizClient iImageGameQuizClient) {
        if (!mSpaceToLetter.containsKey(spacePosition))
            return;
        String character = String.valueOf(mCurrentWordArray[spacePosition]);
        int letterIndex = mSpaceToLetter.get(spacePosition);
        mSpaceToLetter.remove(spacePosition);
        mLetters.get(letterIndex).mSpaceIndex = -999;
        mCurrentWordArray[spacePosition] = EMPTY_CHAR;
        setFirstEmptySpace();

        if (iImageGameQuizClient != null)
            iImageGameQuizClient.letterHasRemoved(letterIndex, spacePosition);
    }

    public void removeLetterByLetterIndex(int letterIndex, IImageGameQuizClient iImageGameQuizClient) {
        Log.i("removeLetterByLetter", "letterIndex = " + letterIndex);
        for (int spaceIndex : mSpaceToLetter.keySet()) {
            Log.i("removeLetterByLetter", "spaceIndex = " + spaceIndex + " letterIndex = " + mSpaceToLetter.get(spaceIndex));
            // Returns right after the first match because removeLetter changes the map being
            // iterated, and continuing would make the iterator throw
            // ConcurrentModificationException.
            if (mSpaceToLetter.get(spaceIndex) == letterIndex) {
                removeLetter(spaceIndex, iImageGameQuizClient);
                return;
            }
        }
    }


    /**
     * Uses the first pool letter that is neither cut nor placed and matches the character the
     * first empty space needs; mFirstEmptySpace must be below the word length or charAt throws.
     */
    private boolean revealFirstEmptySpace(IImageGameQuizClient iImageGameQuizClient) {
        char needsToBeAdded = mWord.charAt(mFirstEmptySpace);
        int i = 0;
        for (Letter letter : mLetters) {
            if (!letter.mIsCut && !letter.isChosen() && letter.mCharacter == needsToBeAdded) {
                letterChosen(i, true, iImageGameQuizClient);
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Fills the first empty space when a matching free letter exists; otherwise clears the first
     * wrong space and one later misplaced copy of the needed character, then reveals. E.g. word
     * "cat" spelled "cta": space 1 is cleared, space 2 holding 'a' is cleared too, and an 'a' is
     * revealed into space 1.
     */
    public void revealLetter(IImageGameQuizClient iImageGameQuizClient) {
        if (mWord.length() > mFirstEmptySpace) {
            if (revealFirstEmptySpace(iImageGameQuizClient)) {
                return;
            }
        }

        for (int i = 0; i < mWord.length(); i++) {
            if (mCurrentWordArray[i] != mWord.charAt(i)) {
                removeLetter(i, iImageGameQuizClient);
                for (int j = i + 1; j < mWord.length(); j++) {
                    if (mCurrentWordArray[j] != mWord.charAt(j) && mCurrentWordArray[j] == mWord.charAt(i)) {
                        removeLetter(j, iImageGameQuizClient);
                        break;
                    }
                }
                revealFirstEmptySpace(iImageGameQuizClient);
                return;
            }
        }
    }

    /**
     * Finds the lowest space index with no entry; when every space is filled this stops at the
     * word length, because keys only run from 0 to length minus one.
     */
    private void setFirstEmptySpace() {
        for (int i = 0; ; i++) {
            mFirstEmptySpace = i;
            if (!mSpaceToLetter.containsKey(mFirstEmptySpace)) {
                return;
            }
        }
    }

    public void seissorLetters(IImageGameQuizClient iImageGameQuizClient) {
        List<Character> characters = new ArrayList<>();
        char[] charArray = mWord.toCharArray();
        for (char c : charArray) {
            characters.add(c);
        }

        ArrayList<Integer> cutIndexes = new ArrayList<>();
        iImageGameQuizClient.finishToCutLetters(scissorLetter(0, 0, characters, cutIndexes), cutIndexes);

    }

    /**
     * Walks the pool in order with cutCharacters starting as the word's letters: an uncut letter
     * whose character is still listed uses up one occurrence, and any other uncut letter is cut.
     * Character is boxed, so remove drops one matching element, not an index. After the third cut
     * it returns true only if a later letter's character is not listed; reaching the end returns
     * false. E.g. word "cat", pool c,x,a,y,t,z,w cuts x, y and z and returns true because w
     * remains.
     */
    private boolean scissorLetter(int letterPosition, int numberOfCut, List<Character> cutCharacters, List<Integer> cutIndexes) {
        if (letterPosition == mLetters.size()) {
            return false;
        }
        Letter letter = mLetters.get(letterPosition);
        Character c = letter.mCharacter;
        if (numberOfCut == 3) {
            for (int i = letterPosition; i < mLetters.size(); i++) {
                if (!cutCharacters.contains(mLetters.get(i).mCharacter)) {
                    return true;
                }
            }
            return false;
        }
        if (!letter.mIsCut) {
            if (!cutCharacters.contains(c)) {
                letter.mIsCut = true;
                cutIndexes.add(letterPosition);
                numberOfCut++;
            } else {
                cutCharacters.remove(c);
            }
        }

        return scissorLetter(letterPosition + 1, numberOfCut, cutCharacters, cutIndexes);


    }

    /**
     * True while space 0 is filled, since mFirstEmptySpace is then above zero.
     */
    public boolean wasLetterClicked() {
        return mFirstEmptySpace > 0;
    }

    public boolean getIsStarted() {
        return mIsStarted;
    }

    public void setIsStarted() {
        mIsStarted = true;
    }

    public String getInstructions() {
        return mInstructions;
    }

    public ImageGameModel getImageGameModel() {
        return mImageGameModel;
    }

    public ImageGameMetaModel getImageGameMetaModel() {
        return mImageGameMetaModel;
    }

    public int getWordLength() {
        return mWord.length();
    }

    public String getNativeWord() {
        return mImageGameModel.ImageDescLOne;
    }


    public interface IImageGameQuizClient {
        /**
         * done means every space is filled; correct means the filled spaces spell the word.
         */
        void letterHasSet(Character character, int letterIndex, int spaceIndex, boolean revealed, boolean done, boolean correct);

        void letterHasRemoved(int letterIndex, int spaceIndex);

        void finishToCutLetters(boolean isOK, List<Integer> cutIndexes);
    }
}
