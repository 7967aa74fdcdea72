/*
 * Holds one quiz question, built by one of two static parsers from a server JSON array, and passed
 * between Android components as a Parcelable. The main constructor normalises the answer options:
 * it drops blank options, shuffles them, pads them to four slots and, for yes/no questions,
 * replaces them with a fixed yes/no order. Per-round state lives in ItemResult, which
 * resetGameParams replaces, and the sound playback callbacks toggle inPronunciation. The
 * translation helpers split each translation entry on semicolons, then count the pieces or join
 * them as rows.
 */
package com.elmerel.common.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseIntArray;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.TriState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizItemModel implements Cloneable, Utilities.SoundPlaybackListener,
        Parcelable {

    /**
     * The two blank strings make this the padded four-slot form of a yes/no question, so the set
     * built from it holds yes, no and the empty string; both are read from app resources when the
     * class loads.
     */
    static final List<String> YES_NO_LIST = Arrays.asList(
                                                BritannicaAppliction.getInstance().getString(R.string.yes),
                                                BritannicaAppliction.getInstance().getString(R.string.no),"","");

    static final HashSet<String> YES_NO_SET = new HashSet<String>(YES_NO_LIST);

    /**
     * Quick-quiz items get 0 here and are told apart by NodeID instead, as equals shows.
     */
    public int MelingoID;
    public int NodeID;
    public String ImageURL;

    public List<String> Inflections;
    public String PartOfSpeech;
    public List<String> UsageExamplesList;
    public String UsageSampelsFlashCard;
    public String UsageNotesFlashCard;
    public String SoundURL;
    public List<String> TranslationsList;
    public String Title;
    public boolean isFavorite;
    public int WordListID;
    public boolean isLastAnswerCorrect;
    /**
     * None when there is no earlier answer; it is parcelled as its ordinal, or as -1 when null.
     */
    public TriState LastAnswerResult;
    public String Feedback;
    public String Type;
    public boolean inPronunciation = false;

    /* Use for user answer,correcttanswer count time ing*/
    public List<String> DistractionsList;
    /**
     * Also placed among DistractionsList by the parsers, so it is one of the shuffled options.
     */
    public String CorrecttAnswer;
    /**
     * Null after the no-argument constructor; the main constructor and resetGameParams each give a
     * fresh one.
     */
    public QuizItemResult ItemResult = null;

    public QuizItemModel() {
    }

    /**
     * List arguments are stored by reference, so an item shares them with the caller; the parsers
     * pass a single inflections list to every item. distractorList must not be null.
     */
    public QuizItemModel(int melingoID,
                         int nodeID, String imgageURL,
                         List<String> inflections, String partOfSpeech,
                         List<String> examplesList, String soundURL,
                         String title, List<String> translationList,
                         boolean isFavorite, TriState lastAnswerResult, List<String> distractorList, String CorrecttAnswer,String UsageSampelsFlashCard,
                         String UsageNotesFlashCard,String feedBack,String type,int WordListID) {
        ItemResult = new QuizItemResult();
        this.MelingoID = melingoID;
        this.NodeID = nodeID;
        this.WordListID = WordListID;
        this.ImageURL = imgageURL;
        this.Inflections = inflections;
        this.PartOfSpeech = partOfSpeech;
        this.UsageExamplesList = examplesList;
        this.SoundURL = soundURL;
        this.TranslationsList = translationList;
        this.Title = title;
        this.isFavorite = isFavorite;
        this.LastAnswerResult = lastAnswerResult;
        this.CorrecttAnswer = CorrecttAnswer;
        this.UsageSampelsFlashCard =  UsageSampelsFlashCard;
        this.UsageNotesFlashCard = UsageNotesFlashCard;
        this.Feedback = feedBack;
        this.Type = type;

        // Null and empty options are dropped so blank padding never counts as an answer; for
        // example [x, "", y, z] becomes [x, y, z].
        List<String> myDistractionsList = new ArrayList<>();
        for(String answer: distractorList) {
            if(answer != null && !answer.equals("")) {
                myDistractionsList.add(answer);
            }
        }
        this.DistractionsList = myDistractionsList;

        // Shuffling comes before padding, so the empty slots added next always sit after the real
        // options.
        shuffleAnswers();

        // Pads to four options, and a list of four or more is left as is; for example three real
        // options get one empty string appended.
        int optionsLength = DistractionsList.size();
        while (optionsLength < 4) {
            DistractionsList.add("");
            optionsLength = DistractionsList.size();
        }

        // Attention -  Do not change the order of functions operations;
        if ( isYesNoQuestion()) {
            // The yes/no test compares sets with {yes, no, ""}, so it only matches after padding:
            // options [no, yes] become [no, yes, "", ""], whose set matches, and are then
            // rewritten to yes, no, "", "", undoing the shuffle.
            DistractionsList.clear();
            DistractionsList.addAll(YES_NO_LIST);
        }

    }

    /**
     * Each array element must hold an EntryPOCO object, with PosName and the example-sentence
     * fields beside it. Each element becomes one item whose NodeID equals its MelingoID and whose
     * Type is CallFrom. Any exception is logged and the items built so far are returned, so a bad
     * element cuts the list short instead of failing the call.
     */
    public static List<QuizItemModel>
    parseMWJsonToListOfQuizItems(String jsonResponse,String CallFrom,Exception ex,SparseIntArray MelingoIdToIndexMap,int WordListID) {
        Log.d("ParseServiceRespone", String.valueOf(Thread.currentThread().getId()));

        int melingoId;

        String imgageURL = "";
        List<String> inflections = new ArrayList<>();
        String partOfSpeech;
        List<String> examplesList;
        List<String> examplesListFC;
        String soundURL;
        String title;
        List<String> translationList;
        boolean isFavorite = false;
        TriState lastAnswerResult = TriState.None;
        List<String> distractorList = null;
        String CorrecttAnswer;
        String UsageSampelsFlashCard = "";
        String UsageNotesFlashCard;
        String Feedback = null;

        List<QuizItemModel> jsonDic = new ArrayList<>();
        List<Integer> melingoIds = new ArrayList<>();
        try {
            JSONArray jarray = new JSONArray(jsonResponse);

            for (int i = 0; i < jarray.length(); i++) {

                JSONObject jObject = jarray.getJSONObject(i);

                JSONObject jsonObject = jObject.getJSONObject("EntryPOCO");
                melingoId = jsonObject.getInt("MelingoId");

                // An entry's WordListID overrides the argument and carries over to later entries
                // that lack one, because the parameter itself is reassigned.
                if(jsonObject.has("WordListID")) {
                    WordListID = jsonObject.getInt("WordListID");
                }

                // After trimTrailing, every occurrence of the text "null" is removed and the
                // result is lower-cased, so a part of speech sent as "null" becomes empty.
                partOfSpeech = Utilities.trimTrailing(jarray.getJSONObject(i).getString("PosName")).replace("null", "").toLowerCase();

                CorrecttAnswer = jsonObject.getString("CorrectAns");

                String listExample = jarray.getJSONObject(i).getString("ListExampleSentencesDict");

                // The field holds a JSON array encoded as a string; it is parsed with new
                // JSONArray only when isNullOrNullString rejects it, otherwise the examples are
                // empty.
                if(Utilities.isNullOrNullString(listExample)) {
                    examplesList = new ArrayList<>();
                } else {
                    examplesList = Utilities.jsonToStringListFormatted(new JSONArray(listExample), true);
                }

                title = Utilities.trimTrailing(jsonObject.getString("Entry"));
                soundURL = Utilities.trimTrailing(jsonObject.getString("PronunciationFile"));
                // Removes any literal "null" from the sound path, so a missing file becomes an
                // empty string.
                soundURL = soundURL.replace("null", "");

                translationList = new ArrayList<>();

                // The full translation goes in as a single entry; the translation helpers later
                // split it on semicolons into rows.
                translationList.add(jsonObject.getString("TranslationFull"));

                lastAnswerResult = TriState.None;

                // The three distractors plus the correct answer give four options before the
                // constructor filters and shuffles them.
                distractorList = new ArrayList<>();
                distractorList.add(jsonObject.getString("Distractor1"));
                distractorList.add(jsonObject.getString("Distractor2"));
                distractorList.add(jsonObject.getString("Distractor3"));
                distractorList.add(CorrecttAnswer);
                while (distractorList.size() < 4) {
                    String tmp = "myDistractionsList";
                    distractorList.add(tmp);
                }


                String listExampleFC = jarray.getJSONObject(i).getString("ListExampleSentencesFC");

                if(Utilities.isNullOrNullString(listExampleFC)){
                    examplesListFC = new ArrayList<>();
                } else {
                    examplesListFC = Utilities.jsonToStringListFormatted(jarray.getJSONObject(i).getJSONArray("ListExampleSentencesFC"),true);
                }

                // Only the first flash-card example is kept; with none, the field is reset to
                // empty so it does not carry the previous entry's value.
                if(examplesListFC.size()>0){
                    UsageSampelsFlashCard = examplesListFC.get(0);
                } else {
                    UsageSampelsFlashCard = "";
                }

                UsageNotesFlashCard = Utilities.getAdditionalContent(jarray.getJSONObject(i), jsonObject, "UsageNote");

                QuizItemModel item = new QuizItemModel(melingoId, melingoId,
                        imgageURL, inflections,
                        partOfSpeech, examplesList, soundURL, title,
                        translationList, isFavorite, lastAnswerResult,
                        distractorList, CorrecttAnswer,UsageSampelsFlashCard, UsageNotesFlashCard,Feedback,CallFrom,WordListID);
                jsonDic.add(item);

                melingoIds.add(melingoId);

                // Maps the entry id to its index in the response array, which matches its index in
                // the returned list.
                if(MelingoIdToIndexMap != null ) {
                    MelingoIdToIndexMap.put(melingoId, i);
                }

                Log.d("[parseMWJsonToListOfQuizItems]JSON Parser", item.toString());
            }

            // Ids are stored as personal words only for a "user" source, and only after the whole
            // array has parsed, since an exception skips this step.
            if( CallFrom != null ){
                if(CallFrom.equals("user")) {
                    ApplicationData.getInstance().getUserDetails().putPersonalWordIds(melingoIds);
                }

            }

        } catch (Exception e) {
            Log.e("[parseMWJsonToListOfQuizItems]JSON Parser", "Error parsing data " + e.toString());
        }

        return jsonDic;
    }

    /**
     * Parses challenges held under ChallengeQuizzesPOCO. Items get MelingoID 0, the challenge ID
     * as NodeID, no translations or examples, the challenge's Answer as correct answer, and the
     * outer element's Answer field as Feedback. Items are placed by their Order field into a fixed
     * array of ten slots, so the result always has ten entries, with null in any slot no challenge
     * filled.
     */
    public static List<QuizItemModel>
    parseMWQuickQuizJsonToListOfQuizItems(String jsonResponse,String CallFrom,Exception ex,SparseIntArray MelingoIdToIndexMap) {
        Log.d("ParseServiceRespone", String.valueOf(Thread.currentThread().getId()));

        int melingoId;

        // Stays -999 unless an entry supplies WordListID; from then on that value carries over to
        // later entries.
        int WordListID = -999;
        String imgageURL = "";
        List<String> inflections = new ArrayList<>();

        String title;

        TriState lastAnswerResult = TriState.None;
        List<String> distractorList = null;
        String CorrecttAnswer;


        String Feedback = "";

        QuizItemModel[] ItemsArr = new QuizItemModel[10];


        try {
            JSONArray jarray = new JSONArray(jsonResponse);
            for (int i = 0; i < jarray.length(); i++) {

                JSONObject jObject = jarray.getJSONObject(i);

                JSONObject jsonObject = jObject.getJSONObject("ChallengeQuizzesPOCO");
                melingoId = jsonObject.getInt("ID");

                if (jsonObject.has("WordListID")) {
                    WordListID = jsonObject.getInt("WordListID");
                }

                title = Utilities.trimTrailing(jsonObject.getString("Question"));

                lastAnswerResult = TriState.None;

                CorrecttAnswer = jsonObject.getString("Answer");

                distractorList = new ArrayList<>();
                distractorList.add(jsonObject.getString("Distractor1"));
                distractorList.add(jsonObject.getString("Distractor2"));
                distractorList.add(jsonObject.getString("Distractor3"));
                distractorList.add(CorrecttAnswer);
                while (distractorList.size() < 4) {
                    String tmp = "myDistractionsList";
                    distractorList.add(tmp);
                }

                Feedback = jarray.getJSONObject(i).getString("Answer");

                QuizItemModel item = new QuizItemModel(0, melingoId,
                        imgageURL,inflections, null, null,
                        "", title,null, false,
                        lastAnswerResult, distractorList, CorrecttAnswer, "",
                        "", Feedback,CallFrom,WordListID );

                // Order is 1-based: Order 1 goes to slot 0 and Order 10 to slot 9. Any other Order
                // throws, and the catch logs it, ending the parse with the slots filled so far.
                int index = jsonObject.getInt("Order");
                index --;
                ItemsArr[index] = item;

                // Maps the challenge ID to its slot, not to its position in the response.
                if(MelingoIdToIndexMap != null ) {
                    MelingoIdToIndexMap.put(melingoId, index);
                }

                Log.d("[parseMWJsonToListOfQuizItems]JSON Parser", item.toString());
            }

        } catch (Exception e) {
            Log.e("[parseMWJsonToListOfQuizItems]JSON Parser", "Error parsing data " + e.toString());
        }

        // Copied into an ArrayList so callers can resize it; empty slots stay null.
        return  new ArrayList<>(Arrays.asList(ItemsArr));
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order in one
     * method without the other corrupts every later field.
     */
    protected QuizItemModel(Parcel in) {
        this.MelingoID = in.readInt();
        this.NodeID = in.readInt();
        this.WordListID = in.readInt();
        this.ImageURL = in.readString();
        this.Inflections = in.createStringArrayList();
        this.PartOfSpeech = in.readString();
        this.UsageExamplesList = in.createStringArrayList();
        this.UsageSampelsFlashCard = in.readString();
        this.UsageNotesFlashCard = in.readString();
        this.SoundURL = in.readString();
        this.TranslationsList = in.createStringArrayList();
        this.Title = in.readString();
        this.isFavorite = in.readByte() != 0;
        this.isLastAnswerCorrect = in.readByte() != 0;
        this.DistractionsList = in.createStringArrayList();
        this.CorrecttAnswer = in.readString();
        this.ItemResult = in.readParcelable(QuizItemResult.class.getClassLoader());
        int tmpLastAnswerResult = in.readInt();
        // -1 restores null; any other value is used as a TriState ordinal, so reordering
        // TriState's constants changes how stored parcels decode.
        this.LastAnswerResult = tmpLastAnswerResult == -1 ? null : TriState.values()[tmpLastAnswerResult];
        this.Feedback = in.readString();
        this.Type = in.readString();
        this.inPronunciation = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.MelingoID);
        dest.writeInt(this.NodeID);
        dest.writeInt(this.WordListID);
        dest.writeString(this.ImageURL);
        dest.writeStringList(this.Inflections);
        dest.writeString(this.PartOfSpeech);
        dest.writeStringList(this.UsageExamplesList);
        dest.writeString(this.UsageSampelsFlashCard);
        dest.writeString(this.UsageNotesFlashCard);
        dest.writeString(this.SoundURL);
        dest.writeStringList(this.TranslationsList);
        dest.writeString(this.Title);
        dest.writeByte(this.isFavorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLastAnswerCorrect ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.DistractionsList);
        dest.writeString(this.CorrecttAnswer);
        dest.writeParcelable(this.ItemResult, flags);
        dest.writeInt(this.LastAnswerResult == null ? -1 : this.LastAnswerResult.ordinal());
        dest.writeString(this.Feedback);
        dest.writeString(this.Type);
        dest.writeByte(this.inPronunciation ? (byte) 1 : (byte) 0);
    }

    public static final Creator<QuizItemModel> CREATOR = new Creator<QuizItemModel>() {
        @Override
        public QuizItemModel createFromParcel(Parcel source) {
            return new QuizItemModel(source);
        }

        @Override
        public QuizItemModel[] newArray(int size) {
            return new QuizItemModel[size];
        }
    };

    private void shuffleAnswers() {
        if(DistractionsList != null) {
            Utilities.shuffleList(DistractionsList);
        }

    }
    /**
     * -999 means no bound, so this returns every translation row.
     */
    public String getTranslationText() {
        return getTranslationTextFromIndex(-999, -999);
    }

    public String getTranslationTextFromIndex(int startIndex) {
        return getTranslationTextFromIndex(startIndex, -999);
    }

    /**
     * Rows are the semicolon-separated pieces of all entries, counted together; startIndex is
     * inclusive, endIndex exclusive, and -999 leaves either open. Example: entries ["a; b", "c"]
     * with start 1 and end 3 skip row 0 (a) and take b and c, giving "bc". Rows within one entry
     * are joined by newlines, but entries are appended with no separator. TranslationsList must be
     * non-null.
     */
    public String getTranslationTextFromIndex(int startIndex, int endIndex) {
        StringBuilder result = new StringBuilder();
        int translationListSize = TranslationsList.size();
        int rowCounter = 0;
        for(int i = 0; i < translationListSize; i ++)  {
            String transFull = TranslationsList.get(i);
            String[] translations = transFull.split(";");
            int transLen = translations.length;
            StringBuilder entryResult = new StringBuilder();

            // Once rowCounter reaches endIndex, the inner loop stops at once for this entry and
            // every later one.
            for(int j = 0; j < transLen && (rowCounter < endIndex || endIndex == -999); j++, rowCounter++) {
                if(rowCounter >= startIndex || startIndex == -999) {
                    entryResult.append(translations[j].trim()).append("\n");
                }
            }
            // drop the trailing line break, if any row was added
            if(entryResult.length() > 0) {
                entryResult.deleteCharAt(entryResult.length()- 1);
            }

            // An empty entry adds nothing to the result.
            if(!Utilities.isNullOrEmpty(transFull)) {
                result.append(entryResult);
            }
        }

        return result.toString();
    }

    /**
     * Counts semicolon-separated pieces across entries: "a;b" counts 2 and "" counts 1, while
     * trailing empty pieces are dropped by split, so "a;" counts 1.
     */
    public int translationListSize() {
        int result = 0;
        int translationListSize = TranslationsList.size();
        for(int i = 0; i < translationListSize; i ++)  {
            String transFull = TranslationsList.get(i);
            String[] translations = transFull.split(";");
            result += translations.length;
        }
        return result;
    }

    public boolean isInPronunciation() {
        return inPronunciation;
    }

    /**
     * Comparing sets ignores order and duplicates: [yes, no, "", ""] and [no, yes, "", ""] both
     * match, but [yes, no, maybe, ""] does not. DistractionsList must be non-null.
     */
    public boolean isYesNoQuestion() {

        HashSet<String> itemOptionsSet = new HashSet<>(DistractionsList);

        if(YES_NO_SET.equals(itemOptionsSet)) {
            return true;
        }

        return false;
    }

    /**
     * Copies the four string lists, so reshuffling or editing the clone's options leaves the
     * original intact. ItemResult, LastAnswerResult and the strings stay shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        QuizItemModel obj = (QuizItemModel) super.clone();
        if (Inflections != null) {
            obj.Inflections = new ArrayList<>(Inflections);
        }

        if (UsageExamplesList != null) {
            obj.UsageExamplesList = new ArrayList<>(UsageExamplesList);
        }

        if (TranslationsList != null) {
            obj.TranslationsList = new ArrayList<>(TranslationsList);
        }

        if (DistractionsList != null) {
            obj.DistractionsList = new ArrayList<>(DistractionsList);
        }

        return obj;
    }

    /**
     * Replaces the result instead of clearing it, so a clone that shares the old ItemResult keeps
     * its values.
     */
    public void resetGameParams() {
        ItemResult = new QuizItemResult();
    }

    public String toString() {
        return "ID: " + MelingoID +
                " Title: " + Title;
    }

    public void setIsFavorite(boolean value) {
        isFavorite = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Type must be non-null on this item. Items of different Type never match. Quick-quiz items
     * compare by NodeID, since the quick-quiz parser sets MelingoID to 0; all others compare by
     * MelingoID.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof QuizItemModel) {
            QuizItemModel other = (QuizItemModel) obj;
            if( !this.Type.equals(other.Type) ) {
                return false;
            } else if(WordListsMetaDataModel.isQuickQuizList(Type)){
                return this.NodeID == other.NodeID;
            }

            return this.MelingoID == other.MelingoID;
        }

        return false;
    }

    /**
     * Set on playback start and cleared by playSoundComplete, so isInPronunciation reports whether
     * this item's sound is playing.
     */
    @Override
    public void playSoundStart() {
        inPronunciation = true;
    }

    @Override
    public void playSoundComplete() {
        inPronunciation = false;
    }
}
