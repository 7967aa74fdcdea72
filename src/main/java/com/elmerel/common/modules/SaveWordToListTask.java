/*
 * Saves a word to, or removes it from, a named word list on the web service, and applies the
 * result to local user data. The constructor builds the request URL from the word, its id and the
 * list name; load parses the reply, and save stores a Boolean result before notifying the
 * callback. SaveWordCallback treats an error or a missing result as failure and reports the
 * reverted state. On success for the "user" list it updates the stored word ids, counters and
 * analytics, and may show the limit or play dialogs. getLoginPopupData separately reads a pending
 * word from an activity's intent extras.
 */
package com.elmerel.common.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.R;
import app.config.AppConfig;
import app.config.HttpMethod;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.StateListener;
import app.dialogs.MessageDialog;

import com.elmerel.common.models.Language;
import com.elmerel.common.models.PersonalListModel;
import com.elmerel.common.utilities.Utilities;

import com.google.gson.Gson;

import java.util.Arrays;

public class SaveWordToListTask extends BaseFetchTask {
  private final String saveUrl = AppConfig.drupalServiceBaseUrl + "/restws/save-to-list/";
  private final String removeUrl = AppConfig.drupalServiceBaseUrl + "/restws/remove-from-list/";
  private int wordId;
  /**
   * Direction of the request; SaveWordCallback flips it on failure, so the state it reports is the
   * one from before the click.
   */
  private Boolean isAdd;
  /**
   * Null until save receives a Boolean; the callback reads null as a failed save.
   */
  private Boolean saveResult;
  private String listType;

  private String encodedWord;
  private long timeout;

  /**
   * Parsed from the reply to an add; it stays null when the reply cannot be parsed and for
   * removals.
   */
  public PersonalListModel personalList;

  public SaveWordToListTask(Boolean isAdd, final String word, int melingoId, String listName, SaveWordCallback callback, long timeout) {
    super(HttpMethod.PUT, timeout, callback);
    buildUrl(isAdd, word, melingoId, listName);
    this.timeout = timeout;
  }

  /**
   * Returns the word stored in the activity's intent before the login popup, or null.
   */
  public static LoginPopupData getLoginPopupData(Activity activity) {
    LoginPopupData result = null;
    // A null activity, missing extras or an empty bundle all yield null.
    Intent intent = activity != null ? activity.getIntent() : null;
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null && extras.size() > 0) {
        Object val = extras.get("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_MELINGOID");
        // The id extra has to be an Integer and the title extra has to be present; the title is
        // turned into a String with toString, and autoPlay is set to true.
        if (val != null && val instanceof Integer) {
          int melingoid = (Integer) extras.get("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_MELINGOID");
          val = extras.get("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_TRANSLATEDWORDTITLE");
          if (val != null) {
            String word = val.toString();
            result = new LoginPopupData(melingoid, word, true);
          }
        }
      }
    }

    return result;
  }

  private void buildUrl(Boolean isAdd, final String word, int wordId, String listType) {
    this.isAdd = isAdd;
    // Only spaces are escaped. An add of "ice cream" with id 42 to list "user" yields saveUrl +
    // "ice%20cream/42/user/1", and a removal yields removeUrl + "42/user"; Hebrew appends "/1" to
    // either.
    this.encodedWord = word.replace(" ", "%20");
    this.wordId = wordId;
    this.listType = listType;
    if (this.isAdd)
      url = saveUrl + encodedWord + "/" + String.valueOf(this.wordId) + "/" + this.listType + "/" + "1";
    else
      url = removeUrl + String.valueOf(this.wordId) + "/" + this.listType;
    if (AppConfig.localLanguage == Language.Hebrew)
      url = url + "/1";
  }

  @Override
  public void setCallback(Observer2 callbackInput) {
    callback = callbackInput;
  }

  @Override
  public Object load(String resultJson) {
    Log.i(SaveWordToListTask.class.getSimpleName(), resultJson);
    // Parse failures are swallowed, leaving personalList null, and true is returned either way.
    if (isAdd) {
      Gson gson = new Gson();
      try {
        personalList = gson.fromJson(resultJson, PersonalListModel.class);
      } catch (Exception e) {
      }
    }

    return true;
  }

  @Override
  public long getTimeoutMillis() {
    return timeout;
  }

  @Override
  public void save(Object data) {
    handleResult(data);
    // Any non-Boolean data leaves saveResult null.
    if (data instanceof Boolean)
      saveResult = (Boolean) data;

    callback.onUpdate(this);
  }

  @Override
  public boolean accepts(Observer2 callback) {
    // Only SaveWordCallback observers are accepted.
    return callback instanceof SaveWordCallback;
  }


  public static class SaveWordCallback implements Observer2 {
    private Context context;
    private StateListener listener;

    SaveWordCallback(Context context, StateListener listener) {
      this.listener = listener;
      this.context = context;
    }

    @Override
    public void onUpdate(Observable2 task) {
      SaveWordToListTask saveTask = (SaveWordToListTask) task;
      // On an error or a missing result, the flipped isAdd is reported so the caller can restore
      // the previous state; onComplete is only called for a missing connection.
      if (task.hasError() || saveTask.saveResult == null) {
        saveTask.isAdd = !saveTask.isAdd;
        if (listener != null)
          listener.onStateChanged(saveTask.isAdd, saveTask.wordId);
        if (listener != null && task.isNoInternetError())
          listener.onComplete();
        return;
      }
      // Local data is only touched for the "user" list; other lists just get the final state
      // report.
      if (saveTask.saveResult && "user".equals(saveTask.listType)) {
        if (saveTask.isAdd) {
          if (saveTask.personalList != null) {
            // The local personal ids are replaced with the ids returned by the service.
            ApplicationData.getInstance().getUserDetails().onlyClearPersonalList();
            ApplicationData.getInstance().getUserDetails().putPersonalWordIds(saveTask.personalList.Ids);

            // Shows the limit dialog when this save used the last free slot, e.g. ListLimit 10
            // with PreSaveSize 9.
            if (saveTask.personalList.ListLimit - 1 == saveTask.personalList.PreSaveSize)
              showSaveDialog();

            // A rejected save also shows the dialog and reports the reverted state without
            // counting or logging the save.
            if (!saveTask.personalList.success) {
              showSaveDialog();

              saveTask.isAdd = !saveTask.isAdd;
              if (listener != null)
                listener.onStateChanged(saveTask.isAdd, saveTask.wordId);
              return;
            }

            AnalyticsHelper.EventParams params = new AnalyticsHelper.EventParams();
            params.putString("Word", saveTask.encodedWord);
            AnalyticsHelper.logEvent("AddToFavorite", params);

            SharedPrefsHelper.incrementInt(" PREF_NUM_OF_SAVED_WORD");
            AnalyticsHelper.setSaveWordsTopic(true);

          } else {

            AnalyticsHelper.EventParams params = new AnalyticsHelper.EventParams();
            params.putString("Word", saveTask.encodedWord);
            AnalyticsHelper.logEvent("AddToFavorite", params);

            SharedPrefsHelper.incrementInt(" PREF_NUM_OF_SAVED_WORD");
            AnalyticsHelper.setSaveWordsTopic(true);

            // Without a parsed reply, only this single word id is added locally.
            ApplicationData.getInstance().getUserDetails().putWordID(saveTask.wordId);
          }

            // The play prompt needs a parsed reply with at least five ids and is shown once,
            // guarded by the MYZONE_PROMPT_SHOWN flag.
            if (saveTask.personalList != null && saveTask.personalList.Ids.size()>=5) {
              if (!SharedPrefsHelper.getBooleanOrDefault("MYZONE_PROMPT_SHOWN", false)) {
                SharedPrefsHelper.putBoolean("MYZONE_PROMPT_SHOWN", true);
                showPlayDialog();
              }
            }

        } else {
          // A removal informs the personal quiz teaser creator before dropping the id locally.
          PersonalQuizTeaserCreator.getInstance().onItemsRemoved(context, "user", Arrays.asList(saveTask.wordId));

          ApplicationData.getInstance().getUserDetails().removeWordID(saveTask.wordId);
        }
      }
      if (listener != null)
        listener.onStateChanged(saveTask.isAdd, saveTask.wordId);
    }

    /**
     * The play button opens MyZoneActivity and the close button has no action beyond its tracked
     * event; both label their events with the context's class name.
     */
    private void showPlayDialog() {
      TrackedAction okPressedAction = new TrackedAction() {
        @Override
        public void onAction(View v) {
          IntentNavigator.startActivity(NavigationTarget.MyZoneActivity, context);
        }

        @Override
        public String getEventName(View v) {
          return "PlayYourWordsDialogPlayClick";
        }

        @Override
        public String getCategory(View v) {
          return "Dialogs";
        }

        @Override
        public String getLabel(View v) {
          return context.getClass().getSimpleName();
        }
      };

      TrackedAction cancelPressedAction = new TrackedAction() {
        @Override
        public void onAction(View v) {
        }

        @Override
        public String getEventName(View v) {
          return "PlayYourWordsDialogCloseClick";
        }

        @Override
        public String getCategory(View v) {
          return "Dialogs";
        }

        @Override
        public String getLabel(View v) {
          return context.getClass().getSimpleName();
        }
      };

      MessageDialog.ButtonAction[] buttonActions = {
          new MessageDialog.ButtonAction(okPressedAction,
              context.getString(R.string.google_play_popup_play),
              false, true),
          new MessageDialog.ButtonAction(cancelPressedAction,
              context.getString(R.string.google_play_popup_close))};
      Utilities.showMessageDialog(context,
          "",
          context.getString(R.string.google_play_popup_desc),
          true,
          buttonActions);

      AnalyticsTracker.sendEvent("Dialogs", "PlayYourWordsDialogShown", context.getClass().getSimpleName());
    }

    /**
     * The buy button opens a dialog through IntentNavigator and the cancel button only logs; shown
     * from onUpdate when the list limit is reached or a save is rejected.
     */
    private void showSaveDialog() {
      String title = context.getResources().getString(R.string.alert_single_word_saved_title);
      String message = context.getResources().getString(R.string.alert_single_word_saved_message);

      MessageDialog.ButtonAction[] buttonActions = {
          new MessageDialog.ButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.SINGLE_WORD_SAVED_BUY_CLICK, context.getClass().getName());
              IntentNavigator.showDialog(context);
            }
          },
              context.getResources().getString(R.string.alert_single_word_saved_buy),
              false, true),
          new MessageDialog.ButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.SINGLE_WORD_SAVED_CANCEL_CLICK, context.getClass().getName());
            }
          },
              context.getResources().getString(R.string.alert_single_word_saved_cancel),
              false, false)};

      Utilities.showMessageDialog(context, title, message, true, buttonActions);

      AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.SINGLE_WORD_SAVED_DIALOG_SHOWN, context.getClass().getName());
    }
  }

  /**
   * Word id and title recovered from intent extras by getLoginPopupData.
   */
  public static class LoginPopupData {
    public int wordId;
    public String word;
    public boolean autoPlay = false;


    public LoginPopupData(int id, final String word, boolean autoPlay) {
      this.wordId = id;
      this.word = word;
      this.autoPlay = autoPlay;
    }
  }

}
