/*
 * Describes one word list: its server id, local and English names, type, category order, icon,
 * instructions and paid state. convertJsonListToListOfMetaDatas parses a JSON array whose items
 * hold a GroupsListPOCO object and a ListSize. It builds each model through the JSON constructor
 * and then calls initData, which derives the numeric ID and the category sort key and fills in
 * fixed names and icons for the three private list types. compareTo ranks private lists by type
 * and other lists by category order and then name. The Parcelable members carry all non-final
 * instance fields between Android components.
 */
package com.elmerel.common.models;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordListsMetaDataModel implements Comparable<WordListsMetaDataModel>, Cloneable, Parcelable
{
    private static final String TAG = "WordListsMetaDataModel";

    /**
     * Numeric form of id, set by initData; it stays 0 until initData runs.
     */
    public int ID;
    private String name;
    public int size;
    public boolean isHeader;
    public String icon;
    public String type;
    /**
     * Server WordListID kept as text; initData parses it into ID, so a null or non-numeric value
     * makes initData throw NumberFormatException.
     */
    private String id;


    public String description;
    public int TotalCorrectAnswer;
    /**
     * Raw Order text from the server; initData turns it into categoryOrder and uses
     * Integer.MAX_VALUE when it is empty or the literal text "null".
     */
    public String category_order;
    public int categoryOrder;
    public String category_name;
    public boolean isLocked=false;
    public String nextList=null;
    /**
     * For the user list type initData copies this into the PREF_FAV_LIMIT preference; the JSON
     * constructor never sets it, so on the parse path it is 0 at that point.
     */
    public int max_length=0;
    private String instructions;
    private String instructionsEn;
    public String MainWords;
    /**
     * English name; it falls back to name when NameEN is empty, and setName replaces it with the
     * English text of a string resource.
     */
    private String nameEn = null;
    public boolean isTeaser = false;

    /**
     * String resource of the local name for private lists; when set, getName prefers it over name
     * outside English. It is parcelled with writeValue so that null survives.
     */
    private Integer nameId;
    public boolean isPaidList;
    public int nextId;

    /**
     * Icon that initData uses when IconFile is empty.
     */
    private final String DEFAULT_ICON_TEXT = AppConfig.defaultFontName;

    public WordListsMetaDataModel(){}

    /**
     * Required keys are read with getString, so a missing key throws JSONException, which is
     * caught and only logged; fields after the failing key keep their defaults, which can leave id
     * or type null for initData.
     */
    private WordListsMetaDataModel(JSONObject jsonObject, int size)
    {
        try
        {
            this.id = jsonObject.getString("WordListID");
            this.name = jsonObject.getString("Name");
            this.type = jsonObject.getString("Type");

            this.category_order = jsonObject.getString("Order");
            this.category_name = jsonObject.getString("Category");
            this.icon = jsonObject.getString("IconFile");

            // An empty NameEN makes the English name equal to name; for example, Name "x" with
            // NameEN "" gives nameEn "x".
            if(Utilities.isNullOrEmpty(jsonObject.getString("NameEN"))) {
                this.nameEn = this.name;
            }else{
                this.nameEn = jsonObject.getString("NameEN");
            }

            this.size = size;

            this.instructions = jsonObject.getString("Instructions");
            this.instructionsEn = jsonObject.getString("InstructionsEN");

            // MainWords is optional, so it is read only when present and stays null otherwise.
            if(jsonObject.has("MainWords")) {
                this.MainWords = jsonObject.getString("MainWords");
            }

            // A list is paid when its numeric id appears in the provider's list of paid ids.
            this.isPaidList = Utilities.getProviderInstance().getPaiedLists().contains(Integer.valueOf(this.id));
            if(this.isPaidList) {
                Log.d(TAG, "isPaid");
            }

        } catch (Exception e)
        {
            Log.e("[WordListsMetaDataModel]JSON Parser", "Error parsing data " + e.toString());
        }
    }

    /**
     * The string is parsed before delegating, so malformed JSON throws to the caller instead of
     * being logged by the other constructor.
     */
    private WordListsMetaDataModel(String jsonObjectStr, int size) throws JSONException {
        this(new JSONObject(jsonObjectStr), size);
    }

    /**
     * Must run after the JSON constructor and before sorting or display, because it derives ID and
     * categoryOrder, sets a default icon, and for the three private types replaces icon,
     * description, name and category name with configured values. It throws if id or type is null
     * or if id is not numeric.
     */
    public void initData(){
        this.ID = Integer.valueOf(id);
        isHeader = false;

        if(Utilities.isNullOrEmpty(icon))
            icon = DEFAULT_ICON_TEXT;

        // Example: Order "3" gives 3, while "" or "null" gives Integer.MAX_VALUE; any other
        // non-numeric text throws.
        if(Utilities.isNullOrEmpty(category_order ) || category_order.equals("null"))
            categoryOrder  = Integer.MAX_VALUE;
        else
            categoryOrder = Integer.valueOf(category_order);

        BritannicaAppliction app = BritannicaAppliction.getInstance();
        if(type.equals("user")){
            this.icon = AppConfig.myWordsFontName;
            this.description = AppConfig.myWordsListDescription;
             // setName keeps the resource id for local display and loads the English text of that
             // resource into nameEn.
             this.setName(app, R.string.myWordsListName);
             this.category_name = this.description;

             // The user list's max_length is published as the favourites limit preference.
             SharedPrefsHelper.putInt("PREF_FAV_LIMIT", max_length);
        }
        else if(type.equals("lookups")){
            this.icon = AppConfig.myLookupsFontName;
            this.description = AppConfig.myLookupsListDescription;
             this.setName(app, R.string.myLookupsListName);
             this.category_name = this.description;
        }
        else if(type.equals("problem")){
            this.icon = AppConfig.myMistakesFontName;
            this.description = AppConfig.myMistakesListDescription;
             this.setName(app, R.string.myMistakesListName);
             this.category_name = this.description;
        }

        Log.d("categoryOrder", String.valueOf(categoryOrder));

    }

    public String getEnglishInstructions(){
        return this.instructionsEn;
    }

    public String getNonEnglishInstructions(){
        return this.instructions;
    }
    /**
     * Returns the non-English text unless the app language is English and instructionsEn is
     * non-empty; for example, an English UI with an empty InstructionsEN still gets instructions.
     */
    public String getInstruction(){
        if(!Utilities.isEnglishLanguage(BritannicaAppliction.getInstance()) || this.instructionsEn == null || this.instructionsEn.equals(""))
            return this.instructions;

        return this.instructionsEn;
    }

    /**
     * With isMain false, or in an English locale, this returns nameEn; otherwise it returns the
     * nameId resource string when set, else the server name.
     */
    public String getName(boolean isMain) {
        if(isMain){
            if (Utilities.isEnglishLanguage(BritannicaAppliction.getInstance())) {
                return this.nameEn;
            }else{
                if(nameId != null) {
                    return BritannicaAppliction.getInstance().getString(nameId);
                }else{
                    return this.name;
                }
            }
        }

        return this.nameEn;
    }

    /**
     * Prefix match, so any type starting with "quiz" counts.
     */
    public boolean isGameList() {
        return this.type != null && type.startsWith("quiz");
    }

    /**
     * Prefix match, so any type starting with "system" counts.
     */
    public boolean isLearnWordsList() {
        return this.type != null && type.startsWith("system");
    }

    /**
     * Only the exact types user, lookups and problem are private; a null type is not.
     */
    public boolean isPrivateList() {
        if (this.type == null) {
            return false;
        } else if (this.type.equals("user") || this.type.equals("lookups") || this.type.equals("problem")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isQuickQuizList() {
        return WordListsMetaDataModel.isQuickQuizList(this.type);
    }

    /**
     * Any exception stops the loop and the models parsed so far are returned, so the result may be
     * partial or empty but is never null.
     */
    public static List<WordListsMetaDataModel> convertJsonListToListOfMetaDatas(String jsonArrayObjectStr) {

        List<WordListsMetaDataModel> listOfMetaDataModels = new ArrayList<>();

        try {
            WordListsMetaDataModel list;
            JSONArray jsonArray = new JSONArray(jsonArrayObjectStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each array item wraps the list fields in GroupsListPOCO and carries the word
                // count in ListSize.
                JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("GroupsListPOCO");
                int size = jsonArray.getJSONObject(i).getInt("ListSize");
                list = new WordListsMetaDataModel(jsonObject, size);
                list.initData();

                listOfMetaDataModels.add(list);
            }

        } catch (Exception e) {
            Log.e("[convertJsonListToListOfMetaDatas]JSON Parser", "Error parsing data " + e.toString());
        }

        return listOfMetaDataModels;
    }

    /**
     * Quick-quiz types are the ListType entries of the "grammar" entry from
     * LevelNames.loadListTypes; a null type returns false before that lookup.
     */
    public static boolean isQuickQuizList(String listType) {

        if(listType == null) {
            return false;
        }

        ListTypeModel listTypeModel = (ListTypeModel) LevelNames.loadListTypes().get("grammar");
        return Arrays.asList(listTypeModel.ListType).contains(listType);
    }


    /**
     * nameId is assigned first because the callback reads that field to fetch the English string
     * through Utilities.runWithEnglishResources.
     */
    public void setName(Context app, int nameIdTemp){
        this.nameId = nameIdTemp;

        Utilities.runWithEnglishResources(app, new Utilities.EnglishResourcesListener() {
            @Override
            public void englishResourcesIsReady(Resources r) {
                nameEn = r.getString(nameId);
            }
        });
    }

    /**
     * Puts lookups lists before user lists and user lists before problem lists; for example, this
     * user and the other problem gives -1.
     */
    private int comarePrivateListTo(WordListsMetaDataModel mDM){
        if (type.equals("problem"))
            return 1;

        if (mDM.type.equals("problem"))
            return -1;

        if (type.equals("user"))
            return 1;

        if (mDM.type.equals("user"))
            return -1;

        return 0;
    }

    /**
     * A private list on the left is ranked only by type; otherwise the category order difference
     * decides (2 against 5 gives -3), and equal orders fall back to comparing server names.
     */
    @Override
    public int compareTo(WordListsMetaDataModel mDM) {

        if(this.isPrivateList()){
            return comarePrivateListTo(mDM);
        }

        int res = (this.categoryOrder - mDM.categoryOrder);
        if (res != 0)
            return res;

        return this.name.compareTo(mDM.name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // PARCELABLE

    @Override
    public int describeContents(){
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added to one method
     * must go at the same position in the other.
     */
    protected WordListsMetaDataModel(Parcel in) {
        ID = in.readInt();
        name = in.readString();
        size = in.readInt();
        // Booleans travel as a byte: 1 for true, 0 for false.
        isHeader = in.readByte() != 0;
        icon = in.readString();
        type = in.readString();
        id = in.readString();
        description = in.readString();
        TotalCorrectAnswer = in.readInt();
        category_order = in.readString();
        categoryOrder = in.readInt();
        category_name = in.readString();
        isLocked = in.readByte() != 0;
        nextList = in.readString();
        max_length = in.readInt();
        instructions = in.readString();
        instructionsEn = in.readString();
        MainWords = in.readString();
        nameEn = in.readString();
        isTeaser = in.readByte() != 0;
        // readValue restores a null nameId, which a plain int read could not.
        nameId = (Integer) in.readValue(Integer.class.getClassLoader());
        isPaidList = in.readByte() != 0;
        nextId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ID);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeByte((byte) (isHeader ? 1 : 0));
        dest.writeString(icon);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(description);
        dest.writeInt(TotalCorrectAnswer);
        dest.writeString(category_order);
        dest.writeInt(categoryOrder);
        dest.writeString(category_name);
        dest.writeByte((byte) (isLocked ? 1 : 0));
        dest.writeString(nextList);
        dest.writeInt(max_length);
        dest.writeString(instructions);
        dest.writeString(instructionsEn);
        dest.writeString(MainWords);
        dest.writeString(nameEn);
        dest.writeByte((byte) (isTeaser ? 1 : 0));
        dest.writeValue(nameId);
        dest.writeByte((byte) (isPaidList ? 1 : 0));
        dest.writeInt(nextId);
    }

    /**
     * The platform looks this field up by name to rebuild instances through the Parcel
     * constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<WordListsMetaDataModel> CREATOR = new Parcelable.Creator<WordListsMetaDataModel>() {
        @Override
        public WordListsMetaDataModel createFromParcel(Parcel in) {
            return new WordListsMetaDataModel(in);
        }

        @Override
        public WordListsMetaDataModel[] newArray(int size) {
            return new WordListsMetaDataModel[size];
        }
    };
}
