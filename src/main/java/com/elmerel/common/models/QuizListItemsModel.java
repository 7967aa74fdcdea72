/*
 * Holds one word list for a quiz: its items, its metadata and an optional map from each item's
 * MelingoID to its position. Instances come from a JSON response, from parsed items or from a
 * Parcel. clone copies every item, while cloneWithoutListDictionaryItem copies only the list-level
 * settings. moveRandomItemToTopOfList keeps the position map in step with the item order, and
 * resetGameParams and thereAreMistakes walk every item's per-round result.
 */
package com.elmerel.common.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseIntArray;

import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.utilities.Utilities;

import app.config.AppConfig;
import app.config.TriState;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizListItemsModel implements Cloneable, Parcelable {
    public List<QuizItemModel> ListDictionaryItem;
    public WordListsMetaDataModel ListsMetaData;
    public int ID;
    public boolean isPrivateList = false;
    public boolean isShuffleAllItems = true;
    /**
     * Looked up by MelingoID; SparseIntArray.get returns 0 for an id that was never put, so
     * positions are reliable only when every item is mapped.
     */
    public SparseIntArray MelingoIdToIndexMap;

    /**
     * -999 marks a list with no id yet.
     */
    public QuizListItemsModel() {
        ID = -999;
        ListsMetaData = new WordListsMetaDataModel();
    }

    public QuizListItemsModel(int id,
                              WordListsMetaDataModel listsMetaData,
                              SparseIntArray MelingoIdToIndexMap) {
        this(id, null, listsMetaData, MelingoIdToIndexMap);
    }

    /**
     * Runs the full JSON parse, then replaces the parsed items with quizItems.
     */
    public QuizListItemsModel(String jsonQuizData, WordListsMetaDataModel listsMetaData,
                              boolean isPrivateList, List<QuizItemModel> quizItems) {
        this(jsonQuizData, listsMetaData, isPrivateList);
        this.ListDictionaryItem = quizItems;
    }

    public QuizListItemsModel(int id,
                              List<QuizItemModel> listDictionaryItem,
                              WordListsMetaDataModel listsMetaData,
                              SparseIntArray myMelingoIdToIndexMap){
        this.ID = id;
        this.ListDictionaryItem = listDictionaryItem;
        this.ListsMetaData = listsMetaData;
        this.MelingoIdToIndexMap = myMelingoIdToIndexMap;
    }

    /**
     * Expects an object whose "list" array holds, at index 0, the array of word entries. Each
     * entry becomes an item that takes its Type and WordListID from listsMetaData. On an exception
     * it only logs: ID stays 0, ListDictionaryItem and ListsMetaData stay null, and
     * MelingoIdToIndexMap is never set here.
     */
    public QuizListItemsModel(String jsonQuizData,
                              WordListsMetaDataModel listsMetaData,
                              boolean isPrivateList) {

        Log.d("ParseServiceRespone", String.valueOf(Thread.currentThread().getId()));

        long starTime = System.currentTimeMillis();

        int melingoId, nodeId;
        String imgageURL = "";
        List<String> inflections = new ArrayList<>();
        String partOfSpeech;
        List<String> examplesList;
        String soundURL;
        String title;
        List<String> translationList;
        boolean isFavorite;
        TriState lastAnswerResult = TriState.None;
        List<String> distractorList;
        String CorrecttAnswer;
        String UsageSampelsFlashCard = "";
        String UsageNotesFlashCard = "No Data";

        boolean isLoggedInUser = ApplicationData.getInstance().getUserDetails().isLoggedInUser();

        List <QuizItemModel> jsonDic = new ArrayList<>();
        List<Integer> melingoIds = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonQuizData);

            JSONArray jArray = jsonObject.getJSONArray("list").getJSONArray(0);

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject	json =	jArray.getJSONObject(i);

                melingoId = json.getInt("field_melingo_id");
                nodeId = json.getInt("nid");

                partOfSpeech = Utilities.trimTrailing(jArray.getJSONObject(i).getString("field_pos")).replace("null", "").toLowerCase();

                CorrecttAnswer = jArray.getJSONObject(i).getString("field_correct_answer");

                examplesList = Utilities.jsonToStringListFormatted(json.getJSONArray("field_sentences"), true);

                title = Utilities.trimTrailing(jArray.getJSONObject(i).getString("title"));
                soundURL = Utilities.trimTrailing(jArray.getJSONObject(i).getString("field_sound"));
                soundURL = soundURL.replace("null", "");
                // A non-empty sound field is replaced by the games sound base URL followed by the
                // title, so the field's own value only tests presence; for example title "apple"
                // gives gamesSoundUrl + "apple".
                if(!soundURL.equals("")) {
                    soundURL = AppConfig.gamesSoundUrl + title;
                }

                translationList = Utilities.jsonToStringList(jArray.getJSONObject(i).getJSONArray("field_translations"));

                // the private-list flag is only read for a logged-in user
                isFavorite = isLoggedInUser && jArray.getJSONObject(i).getBoolean("is_in_user_private_list");

                // "correct" maps to True, "false" to False, and anything else to None.
                lastAnswerResult = getUserLastAnswer(jArray.getJSONObject(i).getString("last_answer"));

                // The distractors plus the correct answer. If the field held fewer than three, the
                // list is padded to four with a literal placeholder string, which the item
                // constructor keeps because it is not blank.
                distractorList = Utilities.jsonFieldToStringList(jArray.getJSONObject(i).getJSONArray("field_distractors"), "field_distractor");
                distractorList.add(CorrecttAnswer);
                while (distractorList.size() < 4) {
                    String tmp = "myDistractionsList";
                    distractorList.add(tmp);
                }

                UsageSampelsFlashCard = Utilities.replaceTags(jArray.getJSONObject(i).getString("field_flashcard_sample_sentence"));

                UsageNotesFlashCard = Utilities.replaceTags(jArray.getJSONObject(i).getString("field_flashcard_usage_notes"));



                QuizItemModel item = new QuizItemModel(melingoId, nodeId,
                        imgageURL, inflections,
                        partOfSpeech, examplesList, soundURL, title,
                        translationList, isFavorite, lastAnswerResult,
                        distractorList, CorrecttAnswer,UsageSampelsFlashCard, UsageNotesFlashCard,null,listsMetaData.type,listsMetaData.ID);


                jsonDic.add(item);
                melingoIds.add(melingoId);
                Log.d("[QuizListItemsModel]JSON Parser", item.toString());
            }

            this.ID = listsMetaData.ID;
            this.ListDictionaryItem = jsonDic;
            this.ListsMetaData = listsMetaData;
            this.isPrivateList = isPrivateList;
            // Ids go to the user's personal words only for a "user" list, after every entry
            // parsed.
            if(listsMetaData.type.equals("user")) {
                ApplicationData.getInstance().getUserDetails().putPersonalWordIds(melingoIds);
            }

        } catch (Exception e) {
            Log.e("[QuizListItemsModel]JSON Parser", "Error parsing data " + e.toString());
        }

        long endTime = System.currentTimeMillis();
        long runTime = endTime - starTime;
        // Whole seconds modulo 60, so 61500 ms logs 1; the full milliseconds are logged next.
        long runTimeSec = (runTime / 1000) % 60;
        Log.d("TotalTime", String.valueOf(runTimeSec));
        Log.d("TotalTime", String.valueOf(runTime));
    }

    /**
     * Deep-copies each item through QuizItemModel.clone, so the clone's options can be reshuffled
     * independently; ListsMetaData and MelingoIdToIndexMap stay shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        QuizListItemsModel obj = (QuizListItemsModel) super.clone();
        if (ListDictionaryItem != null) {
            obj.ListDictionaryItem = new ArrayList<>(ListDictionaryItem.size());
            for (QuizItemModel item : ListDictionaryItem) {
                obj.ListDictionaryItem.add((QuizItemModel) item.clone());
            }
        }
        return obj;
    }

    /**
     * Keeps the ID, the shared metadata and both flags, with no items and no position map.
     */
    public QuizListItemsModel cloneWithoutListDictionaryItem() {
        QuizListItemsModel obj = new QuizListItemsModel(ID, null, ListsMetaData, null);
        obj.isPrivateList = this.isPrivateList;
        obj.isShuffleAllItems = this.isShuffleAllItems;
        return obj;
    }

    /**
     * Must read in the order writeToParcel writes.
     */
    protected QuizListItemsModel(Parcel in) {
        this.ID = in.readInt();
        this.isPrivateList = in.readByte() != 0;
        this.isShuffleAllItems = in.readByte() != 0;
        this.ListDictionaryItem = in.createTypedArrayList(QuizItemModel.CREATOR);
        this.ListsMetaData = in.readParcelable(WordListsMetaDataModel.class.getClassLoader());
        this.MelingoIdToIndexMap = Utilities.readSparseIntArray(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ID);
        dest.writeByte(this.isPrivateList ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isShuffleAllItems ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.ListDictionaryItem);
        dest.writeParcelable(this.ListsMetaData, flags);
        Utilities.writeSparseIntArray(this.MelingoIdToIndexMap, dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<QuizListItemsModel> CREATOR = new Parcelable.Creator<QuizListItemsModel>() {
        @Override
        public QuizListItemsModel createFromParcel(Parcel source) {
            return new QuizListItemsModel(source);
        }

        @Override
        public QuizListItemsModel[] newArray(int size) {
            return new QuizListItemsModel[size];
        }
    };

    /**
     * Needs a non-empty list and a map holding every item. Example: [A, B, C, D] with index 2
     * shifts A from 0 to 1 and B from 1 to 2, then moves C to the front, giving [C, A, B, D], and
     * maps C to 0; D keeps 3.
     */
    public void moveRandomItemToTopOfList() {
        int movedItemIndex = (new Random()).nextInt(ListDictionaryItem.size());

        for(int i = 0; i < movedItemIndex; i ++ ) {
            int melingoId = ListDictionaryItem.get(i).MelingoID;
            int index = MelingoIdToIndexMap.get(melingoId);
            MelingoIdToIndexMap.put(melingoId, index + 1);
        }

        QuizItemModel movedQuizItem = ListDictionaryItem.remove(movedItemIndex);
        ListDictionaryItem.add(0, movedQuizItem);
        MelingoIdToIndexMap.put(movedQuizItem.MelingoID, 0);
    }

    public void resetGameParams() {
        for(QuizItemModel item : ListDictionaryItem) {
            item.resetGameParams();
        }
    }

    /**
     * Returns true as soon as any item's result is not the expected one, and false for an empty
     * list; every item needs a non-null ItemResult.
     */
    public boolean thereAreMistakes(){
        for(QuizItemModel item : ListDictionaryItem) {
            if(!item.ItemResult.IsExpected) {
                return true;
            }
        }
        return false;
    }

    /**
     * state must be non-null.
     */
    protected TriState getUserLastAnswer(String state){


            if(state.equals("correct")){
                return TriState.True;
            }else if(state.equals("false")){
                return TriState.False;
            }

        return TriState.None;
    }


}
