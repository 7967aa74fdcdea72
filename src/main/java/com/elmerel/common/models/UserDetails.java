/*
 * Represents the current user's identity and keeps three pieces of local state stored as Gson JSON
 * through SharedPrefsHelper: a set of personal word IDs and two maps of per-list update records.
 * Each piece is loaded lazily on first access and written back after changes. Changes to personal
 * words are guarded by lock_object, and the static count helpers keep the size of the "user" entry
 * in ApplicationData's list metadata in step with them. ClearAuthorization undoes a login: it runs
 * a game-result reset through GameSyncManager, empties both maps, blanks the credentials, and
 * clears the personal list and the currency balance.
 */
package com.elmerel.common.models;

import android.util.Log;

import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.GameSyncManager;
import com.elmerel.common.modules.ImageGameSyncTask;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UserDetails extends BaseModel implements Cloneable {

    /**
     * Preference keys under which the two update maps are stored as JSON.
     */
    public static final String PREF_LIST_UPDATE_LIST = "PREF_LIST_UPDATE_LIST";
    public static final String PREF_HIGH_SCORE_UPDATE_LIST = "PREF_HIGH_SCORE_UPDATE_LIST";
    /**
     * The credential fields start empty rather than null, so a fresh instance reports not logged
     * in without throwing.
     */
    protected String UserName = "";
    protected String EMail = "";
    protected String Authorization = "";
	protected String RealUsername = "";
	protected String UserID = "";
    protected String AccessToken = "";
    public boolean isFaceBookUser = false;

    /*
     * Setter & Getter
     */
    public void setUserName(String userName) {
		// Also stores the name under the "user" key, so clearing it with an empty string clears
		// the stored value too.
		SharedPrefsHelper.putString("user", userName);
        UserName = userName;
    }

    public void setEMail(String eMail) {
        EMail = eMail;
    }

    /**
     * The credentials' token becomes the authorization value, and the e-mail is left empty.
     */
    public UserDetails(LoginHelper.LoginCredentials UserDetails) {
        this(UserDetails.getUserName(), "", UserDetails.getToken());
    }

    /**
     * Leaves every field at its default and, unlike the three-argument constructor, writes nothing
     * to preferences.
     */
    public UserDetails()
    {

    }

    public UserDetails(String UserName, String UserMail, String Authorization) {
        setUserName(UserName);
        setEMail(UserMail);
        setAuthorization(Authorization);
        isFaceBookUser = false;
    }

    public void setAuthorization(String authorization) {
        Authorization = authorization;
    }


    public String getUserName() {
        Log.d("User Details", " UserName " + this.UserName);
        return UserName;
    }

    public String getEMail() {
        Log.d("User Details", " EMail " + this.EMail);
        return EMail;
    }

    public String getAuthorization() {
        return Authorization;
    }

	public String getRealUsername() {
		return RealUsername;
	}

	public String getUserID() {
		Log.d("User Details", " UserID " + this.UserID);
        return UserID;
    }

    public void setUserID(String userID) {
        this.UserID = userID;
    }

    public void setRealUsername(String UserName) {
        this.RealUsername = UserName;
    }

    public boolean hasAccessToken() {
        // Fails only on null; an empty token, which is the initial value, still counts as present.
        return ( this.AccessToken != null );
    }

    public String getAccessToken() {
        return AccessToken;
    }

	/**
	 * Leaves out the authorization and the user ID; the getters it calls also write debug log
	 * lines.
	 */
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("User Details");
        res.append("\r\nUserName: " + getUserName());
		res.append("\r\nRealUserName: " + getRealUsername());
        res.append("\r\neMail: " + getEMail());
        res.append("\r\nisFacebookUser: " + isFaceBookUser);

        return res.toString();
    }

    public void didSetToAppUser() {
        GameSyncManager.getInstance().syncAll(null);
        DataRefresher.getInstance().addCurrencyDelta(0);
        new ImageGameSyncTask().start();
    }

    public boolean isLoggedInUser() {
        // Needs both the authorization and the user name to be non-empty; a null in either throws
        // NullPointerException here instead of returning false.
        return ((!this.getAuthorization().equals("")) && (!this.getUserName().equals("")));
    }

    protected final String PREF_PERSONAL_WORD_LIST = "PREF_PERSONAL_WORD_LIST";

    public static final String PREF_FAV_LIMIT = "PREF_FAV_LIMIT";
    public static final String PREF_FIRST_UPDATE_DONE = "FIRST_UPDATE_DONE";
    public static final String PREF_FIRST_QUICK_QUIZ_UPDATE_DONE = "PREF_FIRST_QUICK_QUIZ_UPDATE_DONE";
    public static final String PREF_FIRST_VOCABULARY_UPDATE_DONE = "PREF_FIRST_VOCABULARY_UPDATE_DONE";
    /**
     * Both update maps stay null until their getter first loads them or ClearAuthorization
     * replaces them.
     */
    private ConcurrentHashMap<Integer , QuickQuizResult> _HighScoreUpdateList;
    private ConcurrentHashMap<Integer , ListUpdateModel> _ListUpdateList;


    public boolean firstUpdateDone = false;
    /**
     * Guards every change to the personal word set; clone gives each copy its own lock.
     */
    private Object lock_object = new Object();

    /**
     * Used as a set: every stored value is true, and only the keys matter.
     */
    private ConcurrentHashMap<Integer, Boolean> PersonalWordIds;

    public void ClearAuthorization()
    {
        // Resets stored game results only when both first-update flags were set, then clears both
        // flags so the next login starts over.
        GameSyncManager.getInstance().runSync(false, new Runnable() {
            @Override
            public void run() {
                if (isFirstUpdateDone())
                {
                    ApplicationData.getInstance().resetGameResults();
                }

                setFirstQuickQuizResultUpdateDone(false);
                setFirstVocabularyResultUpdateDone(false);
            }
        },true);

        // Each map is replaced with an empty one and saved, so the stored JSON becomes an empty
        // object.
        _ListUpdateList = new ConcurrentHashMap<>();
        saveListUpdateList();
        _HighScoreUpdateList = new ConcurrentHashMap<>();
        saveHighScoreUpdateList();
        setAuthorization("");
        setUserName("");
        setEMail("");
        // Passing null clears these analytics user properties.
        AnalyticsHelper.setUserProperty("MelingoLogin", null);
        AnalyticsHelper.setUserProperty("MelingoUserType", null);
        isFaceBookUser = false;


        // clear the personal word list and reset the "user" list size
        ClearPersonalList();
        DataRefresher.getInstance().resetBalance();
    }

    public boolean isPersonalWordListEmtpy() {
        return getPersonalWordIds().size() <= 0;
    }

    boolean checkEquals(Object left, Object right) {
        // Null-safe equality: two nulls match, and a null never matches a value.
        return left == right ||
                (left != null && right != null && left.equals(right));
    }

    public void clearHighScoreList() {
        // Clears this instance's map but saves through the user held by ApplicationData, which is
        // this object when it is the current user.
        getHighScoreUpdateList().clear();
        ApplicationData.getInstance().getUserDetails().saveHighScoreUpdateList();
    }

    public void clearListUpdateModel() {
        // Both steps act on ApplicationData's user, not on this instance.
        ApplicationData.getInstance().getUserDetails().getListUpdateList().clear();
        ApplicationData.getInstance().getUserDetails().saveListUpdateList();
    }

    /**
     * Returns the cached set once it is loaded. A missing, empty or null-string preference gives
     * an empty set. JSON that fails to parse also yields an empty set, which is saved back over
     * the bad value. This method takes no lock itself; the mutators call it inside lock_object.
     */
    private ConcurrentHashMap<Integer, Boolean> getPersonalWordIds() {
        if (PersonalWordIds != null)
            return PersonalWordIds;
        String temp = SharedPrefsHelper.getStringOrDefault(PREF_PERSONAL_WORD_LIST, "");
        if (Utilities.isNullOrNullString(temp) || Utilities.isNullOrEmpty(temp))
            return (PersonalWordIds = new ConcurrentHashMap<Integer, Boolean>(0));
        Type t = new TypeToken<ConcurrentHashMap<Integer, Boolean>>() {
        }.getType();
        Gson f = new Gson();
        try {
            PersonalWordIds = f.fromJson(temp, t);
        } catch (Exception e) {
            PersonalWordIds = new ConcurrentHashMap<Integer, Boolean>(0);
            savePersonalWordIdsToCache();
        }
        return PersonalWordIds;
    }

    public void putPersonalWordIds(List<Integer> personalIds) {
        synchronized (lock_object) {
            // Duplicate IDs collapse into one key, so the "user" size is then set to the distinct
            // total rather than increased.
            for (Integer id : personalIds) {
                getPersonalWordIds().put(id, true);
            }
            savePersonalWordIdsToCache();
            setItemsSize(getPersonalWordIds().size(), "user");
        }
    }

    private void savePersonalWordIdsToCache() {
        // Serializes the field directly; every call in this class comes after getPersonalWordIds
        // has loaded it.
        SharedPrefsHelper.putString(PREF_PERSONAL_WORD_LIST, new Gson().toJson(PersonalWordIds));
    }

    public void putWordID(int WordID) {
        synchronized (lock_object) {
            Log.d("putWordID", String.valueOf(WordID));
            // put returns the old value, so null means the ID is new. Adding ID 5 twice raises the
            // "user" count only once.
            boolean added = getPersonalWordIds().put(WordID, true) == null;
            savePersonalWordIdsToCache();
            if (added)
                updateItemsCount(1, "user");
        }
    }

    public boolean isPersonalWord(int WordID) {
        synchronized (lock_object) {
            return getPersonalWordIds().containsKey(WordID);
        }
    }

    public void removeWordID(int WordID) {
        synchronized (lock_object) {
            // Likewise, the count drops only when the ID was actually present.
            boolean removed = getPersonalWordIds().remove(WordID) != null;
            savePersonalWordIdsToCache();
            if (removed)
                updateItemsCount(-1, "user");
        }
    }


    public void ClearPersonalList() {
        synchronized (lock_object) {
            // Unlike onlyClearPersonalList, this also clears the lists metadata and sets the
            // stored PREF_FAV_LIMIT to zero.
            ApplicationData.getInstance().setListsMetaData(null);
            getPersonalWordIds().clear();
            // getPersonalWordIds reads an empty string back as an empty set.
            SharedPrefsHelper.putString(PREF_PERSONAL_WORD_LIST, "");
            setItemsSize(0, "user");
            SharedPrefsHelper.putInt(PREF_FAV_LIMIT, 0);
        }
    }

    public void onlyClearPersonalList() {
        synchronized (lock_object) {
            getPersonalWordIds().clear();
            SharedPrefsHelper.putString(PREF_PERSONAL_WORD_LIST, "");
            setItemsSize(0, "user");
        }
    }


    public int personalWordSize() {
        return getPersonalWordIds().size();
    }

    /**
     * Replaces the list's size, whereas updateItemsCount adds to it.
     */
    public static void setItemsSize(int size, String listType) {
        updateItemsCount(size, listType, true);
    }

    public static void updateItemsCount(int count, String listType) {
        updateItemsCount(count, listType, false);
    }


    /**
     * Changes only the first metadata entry whose type matches. It does nothing when the metadata
     * is null or no type matches. Example: with the "user" size at 10, updateItemsCount(-1,
     * "user") leaves 9, and setItemsSize(0, "user") leaves 0.
     */
    private static void updateItemsCount(int count, String listType, boolean set) {
        List<WordListsMetaDataModel> listsData = ApplicationData.getInstance().getListsMetaData();
        if (listsData == null)
            return;
        for (int i = 0; i < listsData.size(); i++) {
            if (listsData.get(i).type.equals(listType)) {
                WordListsMetaDataModel listData = listsData.get(i);
                if (set)
                    listData.size = count;
                else
                    listData.size += count;
                break;
            }
        }

    }

    public boolean isFirstQuickQuizResultUpdateDone() {
        boolean isFirstQuickQuizUpdateDone = SharedPrefsHelper.getBooleanOrDefault(PREF_FIRST_QUICK_QUIZ_UPDATE_DONE, false);
        Log.d("User Details", " first update done " + isFirstQuickQuizUpdateDone);
        return isFirstQuickQuizUpdateDone;
    }

    public void setFirstQuickQuizResultUpdateDone(boolean b) {
        SharedPrefsHelper.putBoolean(PREF_FIRST_QUICK_QUIZ_UPDATE_DONE, b);
    }

    public void setFirstVocabularyResultUpdateDone(boolean b) {
        SharedPrefsHelper.putBoolean(PREF_FIRST_VOCABULARY_UPDATE_DONE, b);
    }

    public boolean isFirstVocabularyResultUpdateDone() {
        // When its own key was never written, this flag falls back to the PREF_FIRST_UPDATE_DONE
        // key, and only then to false.
        boolean isFirstVocabularyUpdateDone = SharedPrefsHelper.getBooleanOrDefault(PREF_FIRST_VOCABULARY_UPDATE_DONE, SharedPrefsHelper.getBooleanOrDefault(PREF_FIRST_UPDATE_DONE, false));
        Log.d("User Details", " first update done " + isFirstVocabularyUpdateDone);
        return isFirstVocabularyUpdateDone;
    }

    public boolean isFirstUpdateDone() {
        return isFirstQuickQuizResultUpdateDone() && isFirstVocabularyResultUpdateDone();
    }

    /**
     * Returns -1 for a logged-out user; a logged-in user needs a "user" entry in the lists
     * metadata.
     */
    public int getWordsLimit() {
        if (isLoggedInUser()) {
            return getUserListDataModel().max_length;
        }
        return -1;
    }

    /**
     * Returns the first entry typed "user", or null when there is none; the metadata list itself
     * must be non-null.
     */
    public WordListsMetaDataModel getUserListDataModel() {
        for (WordListsMetaDataModel listMetaData : ApplicationData.getInstance().getListsMetaData()) {
            if (listMetaData.type.equals("user"))
                return listMetaData;
        }
        return null;
    }

    public void increaseWordsLimit(int addToLimit) {
        // Requires a "user" entry, since the lookup can return null.
        getUserListDataModel().max_length += addToLimit;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        UserDetails newDetails = (UserDetails) super.clone();
        if (PersonalWordIds != null)
            newDetails.PersonalWordIds = new ConcurrentHashMap<Integer, Boolean>(PersonalWordIds);
        newDetails.lock_object = new Object();
        return newDetails;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (!(other instanceof UserDetails))
            return false;

        UserDetails that = (UserDetails) other;

        return checkEquals(this.UserName, that.UserName) &&
                checkEquals(this.UserID, that.UserID) &&
                checkEquals(this.RealUsername, that.RealUsername) &&
                checkEquals(this.EMail, that.EMail) &&
                checkEquals(this.Authorization, that.Authorization) &&
                this.isFaceBookUser == that.isFaceBookUser
                ;
    }

    public void saveHighScoreUpdateList() {
        // Writes the field as it stands, without first loading it from preferences.
        SharedPrefsHelper.putString(PREF_HIGH_SCORE_UPDATE_LIST,new Gson().toJson(_HighScoreUpdateList));
    }

    public void saveListUpdateList() {
        SharedPrefsHelper.putString(PREF_LIST_UPDATE_LIST, new Gson().toJson(_ListUpdateList));
    }

    public ConcurrentHashMap<Integer, ListUpdateModel> getListUpdateList() {
        if (_ListUpdateList == null) {
            // A missing key defaults to "{}", which parses to an empty map.
            String temp = SharedPrefsHelper.getStringOrDefault(PREF_LIST_UPDATE_LIST , "{}");
            _ListUpdateList = new Gson().fromJson(temp, new TypeToken<ConcurrentHashMap<Integer , ListUpdateModel>>() {}.getType());
        }

        return _ListUpdateList;
    }

    public ConcurrentHashMap<Integer, QuickQuizResult> getHighScoreUpdateList() {
        if (_HighScoreUpdateList == null) {
            String temp = SharedPrefsHelper.getStringOrDefault(PREF_HIGH_SCORE_UPDATE_LIST , "{}");
            _HighScoreUpdateList = new Gson().fromJson(temp, new TypeToken<ConcurrentHashMap<Integer , QuickQuizResult>>() {}.getType());
        }

        return _HighScoreUpdateList;
    }

    public QuickQuizResult getHighScoreForList(WordListsMetaDataModel list) {
        // Private lists are stored under the negated ID so they cannot collide with a public list:
        // private list 12 uses key -12.
        int id = list.ID;
        if (list.isPrivateList()){
            id = -id;
        }
        QuickQuizResult result = getHighScoreUpdateList().get(id);
        // A missing record is created with 0 and added to the map, but it is not saved until
        // saveHighScoreUpdateList runs.
        if (result == null)
        {
            result = new QuickQuizResult(id,0);
            _HighScoreUpdateList.put(id,result);
        }

        return result;
    }

    public ListUpdateModel getListUpdateModel(WordListsMetaDataModel list) {
        // Uses the same negated-ID keys and create-on-miss rule as getHighScoreForList, with a
        // starting value of 0L.
        int id = list.ID;
        if (list.isPrivateList()){
            id = -id;
        }
        ListUpdateModel result = getListUpdateList().get(id);
        if (result == null)
        {
            result = new ListUpdateModel(id, 0L);
            _ListUpdateList.put(id, result);
        }

        return result;
    }
}
