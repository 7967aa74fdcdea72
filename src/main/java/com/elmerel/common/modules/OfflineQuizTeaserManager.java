/*
 * Picks and stores one quiz question per game type to show as a teaser, and turns a stored pick
 * into an interactive Teaser that can launch the full quiz. Picks live in teasersMap, keyed by
 * GameType name and saved as JSON in shared preferences; a bundled quick quiz item is used when
 * nothing is stored. createTeasers loads the word lists of each type asynchronously, chooses a
 * random unlocked list and a random item whose node id is not in history, then records it in
 * history, teasersMap and storage. A Teaser reads its item when it is built and must be bound to a
 * TeaserView and Context before clicks arrive; an answer click starts the game for that item's
 * list.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import app.R;
import app.config.AppConfig;
import app.config.GameType;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.GsonAdapterRegistry;
import com.elmerel.common.utilities.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OfflineQuizTeaserManager {

  /**
   * Keyed by GameType.name(). It is null until loadTeasers finds something to load, and it is
   * shared by the list callbacks and every Teaser this manager creates.
   */
  private ConcurrentHashMap<String, TeaserItem> teasersMap;
  /**
   * Node ids of recently picked teaser items, newest at index 0; createTeaser skips any item
   * listed here.
   */
  private ArrayList<Integer> history;

  public OfflineQuizTeaserManager(TeaserManager.TeaserHelper helper) {
    if (helper == null) {
      throw new RuntimeException("OfflineQuizzesTeaserCreator with null identifier");
    }
    ArrayList<Integer> mHistory;
    // Teasers are loaded before history is parsed; an empty stored string means there is no
    // history yet, which gives a fresh list with capacity 5.
    String historyString = SharedPrefsHelper.getStringOrDefault("PREF_OFFLINE_QUIZZES_TEASERS_HISTORY", "");
    loadTeasers();
    if (!historyString.equals("")) {

      Type resultType = new TypeToken<ArrayList<Integer>>() {
      }.getType();
      mHistory = GsonAdapterRegistry.getGson().fromJson(historyString, resultType);

    } else {
      mHistory = new ArrayList<>(5);
    }
    history = mHistory;

  }

  private void loadTeasers() {
    // Storage is only read when the map has no content, so calling this again after teasers exist
    // keeps the in-memory map.
    if (teasersMap == null || teasersMap.isEmpty()) {
      final String teasersString = SharedPrefsHelper.getStringOrDefault("PREF_OFFLINE_QUIZZES_TEASERS", "");
      List<QuizItemModel> itemModelList;
      if (teasersString.equals("")) {
        // Nothing stored yet: fall back to the bundled quick quiz teaser
        String json = BritannicaAppliction.getInstance().getString(R.string.quiz_teaser_default);
        String instruction = BritannicaAppliction.getInstance().getString(R.string.application_quiz_teaser_instructions_quick_quiz);
        String instructionEn = BritannicaAppliction.getInstance().getString(R.string.application_quiz_teaser_instructions_quick_quiz_en);
        // The first non-null parsed item becomes the QuickQuizes teaser. The map is only created
        // at that point, so if the bundled JSON yields no item, teasersMap stays null.
        itemModelList = QuizItemModel.parseMWQuickQuizJsonToListOfQuizItems(json, null, null, null);

        for (QuizItemModel itemModel : itemModelList) {
          if (itemModel != null) {

            TeaserItem item = new TeaserItem(itemModel, GameType.QuickQuizes, instruction, instructionEn);
            teasersMap = new ConcurrentHashMap<>();
            teasersMap.put(GameType.QuickQuizes.name(), item);
            break;
          }
        }
      } else {
        Log.i("createTeasersMap", teasersString);
        // Otherwise the whole stored map is rebuilt, replacing the null or empty map.
        Type resultType = new TypeToken<ConcurrentHashMap<String, TeaserItem>>() {
        }.getType();
        teasersMap = GsonAdapterRegistry.getGson().fromJson(teasersString, resultType);
        Log.i("createTeasersMap", "mTeasersMap.size()=" + teasersMap.size());
      }


    }
  }

  private TeaserItem getTeaser(GameType gameType) {

    Log.i("getTeaser", "gameType.name()=" + gameType.name());
    for (Map.Entry<String, TeaserItem> entry : teasersMap.entrySet()) {
      String key = entry.getKey();
      TeaserItem value = entry.getValue();
      Log.i("getTeaser", "key=" + key + " value=" + value.mItemModel);
    }

    // Lookup uses the enum name, so GameType.QuickQuizes is found under "QuickQuizes", matching
    // the keys written by loadTeasers and createTeaser.
    return teasersMap.get(gameType.name());
  }


  private void saveTeasers() {
    Gson gson = GsonAdapterRegistry.getGson();
    // A null or empty map is stored as an empty string, which loadTeasers reads as nothing stored
    // and answers with the bundled default teaser.
    String storageTeasers = teasersMap != null && !teasersMap.isEmpty() ? gson.toJson(teasersMap) : "";
    SharedPrefsHelper.putString("PREF_OFFLINE_QUIZZES_TEASERS", storageTeasers);
    SharedPrefsHelper.addRemoveAfterUpgrade("PREF_OFFLINE_QUIZZES_TEASERS");
  }

  // Keeps the node ids of the last five teaser items, newest first
  void addToHistory(int id) {
    // Once five ids are held, the oldest (last) is dropped before the new one goes in front, e.g.
    // [5,4,3,2,1] plus 6 becomes [6,5,4,3,2].
    if (history.size() == 5) {
      history.remove(history.size() - 1);
    }
    history.add(0, id);

    Gson gson = GsonAdapterRegistry.getGson();
    // History is written after each addition, so the avoid-repeats window survives restarts.
    String storageTeasers = gson.toJson(history);
    SharedPrefsHelper.putString("PREF_OFFLINE_QUIZZES_TEASERS_HISTORY", storageTeasers);
    SharedPrefsHelper.addRemoveAfterUpgrade("PREF_OFFLINE_QUIZZES_TEASERS_HISTORY");
  }


  /**
   * Each call below runs asynchronously and replaces only its own type's entry; MorfixGames
   * teasers are only created when the local language is Hebrew.
   */
  public void createTeasers() {
    createTeaser(GameType.Vocabulary);
    createTeaser(GameType.QuickQuizes);
    if (AppConfig.localLanguage == Language.Hebrew)
      createTeaser(GameType.MorfixGames);
  }


  public void createTeaser(final GameType type) {
    QuizListLoader.loadFilteredLists(BritannicaAppliction.getInstance(), new QuizListLoader.ListLoadCallback() {
      @Override
      public boolean matches(WordListsMetaDataModel element) {
        return (type == GameType.getGameType(element));
      }

      @Override
      public void onListsLoaded(List<WordListsMetaDataModel> lists) {
        // Updates the lock flags on the loaded lists for this type; an invalid or empty result
        // leaves the current teaser in place.
        boolean listIsValid = LevelNames.updateLockStates(lists, type, false);
        if (!listIsValid || lists.size() == 0) {
          return;
        }
        WordListsMetaDataModel model;
        List<WordListsMetaDataModel> modelsFiltered = new ArrayList<>();
        // Only unlocked lists can supply a teaser.
        for (WordListsMetaDataModel element : lists) {
          if (!element.isLocked) {
            modelsFiltered.add(element);
          }
        }
        // Picks a random index between 0 and the number of unlocked lists minus one.
        model = (WordListsMetaDataModel) modelsFiltered.get(Utilities.randomInt(0, modelsFiltered.size() - 1));

        QuizListLoader.openList(BritannicaAppliction.getInstance(), model, new QuizListLoader.QuizListItemsCallback() {
          @Override
          public void onQuizLoaded(QuizListItemsModel listItemsModel) {
            List<QuizItemModel> filtered = new ArrayList<>();
            // Items picked within the last five teasers are excluded; if every item is excluded,
            // the stored teaser is left unchanged.
            for (QuizItemModel quizItemModel : listItemsModel.ListDictionaryItem) {
              if (!history.contains(quizItemModel.NodeID)) {
                filtered.add(quizItemModel);
                Log.i("createTeaser", "itemModel = " + quizItemModel);
              }
            }
            Log.i("createTeaser", "items.size() = " + filtered.size());
            if (filtered.isEmpty()) {
              return;
            }
            int randomPos = Utilities.randomInt(0, filtered.size() - 1);
            // The list's instructions in both languages travel with the item, so bind can choose
            // one later.
            TeaserItem item = new TeaserItem(filtered.get(randomPos), type, model.getNonEnglishInstructions(), model.getEnglishInstructions());

            // History, map and storage are updated in that order, so the saved map already holds
            // the new pick.
            addToHistory(item.mItemModel.NodeID);

            teasersMap.put(type.name(), item);


            saveTeasers();
          }
        });

      }

      @Override
      public String getTypeName() {
        // Category string returned to the loader: Vocabulary maps to "system", MorfixGames to
        // "quiz" and every other type to "grammar".
        switch (type) {
          case Vocabulary:
            return "system";
          case MorfixGames:
            return "quiz";
          default:
            return "grammar";
        }
      }
    }, (type == GameType.QuickQuizes) ? Utilities.getProviderInstance().getQuickQuizesTeaserExcludedList() : null, true);
  }

  /**
   * Returns null when no teaser is stored for the type, so the Teaser constructor finds an item at
   * the moment it runs.
   */
  public Teaser createTeaserFor(GameType type, String source) {
    if (!hasTeaser(type)) {
      return null;
    }
    return new Teaser(source, type);
  }

  /**
   * Clearing the map and saving writes an empty string, so the reload that follows restores only
   * the bundled QuickQuizes teaser.
   */
  public void reset() {
    teasersMap = null;
    saveTeasers();
    loadTeasers();
  }

  public boolean hasTeaser(GameType type) {
    return getTeaser(type) != null;
  }


  /**
   * Interactive teaser for one stored item. context and view are only set by bind, so bind has to
   * run before startGame or any option click.
   */
  public class Teaser {
    /**
     * Set during bind; it stays 0 when no option equals the correct answer.
     */
    int correctIndex;
    TeaserView view;
    String source;
    public TeaserItem item;
    private Context context;

    private Teaser(String source, GameType type) {
      // Captures the item stored now; later createTeaser calls replace map entries but not this
      // reference.
      item = OfflineQuizTeaserManager.this.getTeaser(type);
      this.source = source;
    }

    private void trackClick() {
      AnalyticsTracker.EventBuilder builder;
      // Click analytics go out only for QuickQuizes, labelled with the node id, and for
      // Vocabulary, labelled with the title; other types send nothing.
      if (item.mType == GameType.QuickQuizes) {
        builder = new AnalyticsTracker.EventBuilder();
        builder.setCategory(source);
        builder.setAction("GrammarTeaserClick");
        String label = String.valueOf(item.mItemModel.NodeID);
        builder.setLabel(label);
        AnalyticsTracker.send(builder);
      } else if (item.mType == GameType.Vocabulary) {
        builder = new AnalyticsTracker.EventBuilder();
        builder.setCategory(source);
        builder.setAction("VocabTeaserClick");
        builder.setLabel(item.mItemModel.Title);
        AnalyticsTracker.send(builder);
      }
    }

    void startGame(final int index) {
      trackClick();
      // Clears the view and the item's previous game state, then records the option the user chose
      // as the answer before the game opens.
      view.resetState();
      item.mItemModel.resetGameParams();
      item.mItemModel.ItemResult.IsStarted = true;
      item.mItemModel.ItemResult.userAnswer = item.mItemModel.DistractionsList.get(index);
      QuizListLoader.loadLists(context, new QuizListLoader.ListLoadCallback() {
        @Override
        public boolean matches(WordListsMetaDataModel element) {
          return (GameType.getGameType(element) == item.mType);
        }

        @Override
        public void onListsLoaded(List<WordListsMetaDataModel> lists) {
          LevelNames.updateLockStates(lists, item.mType, false);
          // Finds the list the teaser item belongs to by WordListID; if none matches, nothing is
          // started.
          for (final WordListsMetaDataModel element : lists) {
            if (element.ID == item.mItemModel.WordListID) {
              // Vocabulary lists load their word list first and pass it on; other types open the
              // quiz directly.
              if (item.mType == GameType.Vocabulary) {
                WordListFactory.createWordListLoaderSimple(element, new Observer2() {
                  @Override
                  public void onUpdate(Observable2 observable) {
                    QuizListItemsModel quizItemsModel = (QuizListItemsModel) observable.getData();
                    startQuiz(element, quizItemsModel);

                  }
                }, 0, false, context).start();

              } else {
                startQuiz(element, null);
              }
              break;

            }

          }
        }

        private void startQuiz(final WordListsMetaDataModel element, final QuizListItemsModel quizItems) {
          QuizListLoader.openList(context, element, new QuizListLoader.QuizListItemsCallback() {
            @Override
            public void onQuizLoaded(QuizListItemsModel listModel) {
              item.mItemModel.Type = listModel.ListsMetaData.type;
              // Puts the teaser item first while keeping the list length. If the item was absent,
              // the last item is dropped, e.g. 10 items without it become the first 9 with the
              // teaser in front.
              if (!listModel.ListDictionaryItem.remove(item.mItemModel)) {
                listModel.ListDictionaryItem.remove(listModel.ListDictionaryItem.size() - 1);
              }
              listModel.ListDictionaryItem.add(0, item.mItemModel);

              Intent intent = new Intent();
              intent.putExtra("EXTREA_CALLED_FROM_QUICK_QUIZ_TEASER", true);
              Utilities.ParcelHelper.putInIntent(intent, "EXTRA_QUIZ_ITEMS", listModel);

              NavigationTarget next;

              // Only the Vocabulary path supplies quizItems. It is cached in ApplicationData under
              // its ID and opens QuizTabActivity, while other types open MultiChoiceActivity.
              if (quizItems != null) {
                ApplicationData.getInstance().CurrentQuizListItemsModel.put(quizItems.ID, quizItems);

                intent.putExtra("EXTRA_WORDS_LIST", quizItems.ID);
                intent.putExtra("EXTREA_CALLED_FROM_TEASER", true);
                next = NavigationTarget.QuizTabActivity;
              } else
                next = NavigationTarget.MultiChoiceActivity;

              IntentNavigator.navigateWithListener(next, Teaser.this.context, intent, null, listModel.ListsMetaData.ID, false, null);

            }
          });
        }

        @Override
        public String getTypeName() {
          // Same type-to-category mapping as in createTeaser.
          switch (item.mType) {
            case Vocabulary:
              return "system";
            case MorfixGames:
              return "quiz";
            default:
              return "grammar";
          }
        }
      }, false);
    }

    public void bind(Context context, TeaserView view) {
      this.context = context;
      this.view = view;
      // Each option gets a listener that holds its index; when the correct answer appears more
      // than once, the last match becomes correctIndex.
      for (int i = 0; i < item.mItemModel.DistractionsList.size(); i++) {
        if (item.mItemModel.DistractionsList.get(i).equals(item.mItemModel.CorrecttAnswer)) {
          correctIndex = i;
        }
        this.view.addOption(i, item.mItemModel.DistractionsList.get(i), new OptionClickListener(this, i));
      }

      this.view.setTitle(item.mType, item.mItemModel.Title);

      String instruction;
      // An English UI shows the English instruction; any other language shows the non-English one.
      if (Utilities.isEnglishLanguage(BritannicaAppliction.getInstance())) {
        instruction = item.mInstructionEn;
      } else {
        instruction = item.mInstruction;
      }
      this.view.setInstruction(item.mType, instruction);


    }

    /**
     * Ties one option index to its teaser, so a click can report which option was chosen.
     */
    class OptionClickListener implements View.OnClickListener {
      final Teaser teaser;
      final int index;

      OptionClickListener(Teaser teaser, int index) {
        this.teaser = teaser;
        this.index = index;
      }

      @Override
      public void onClick(View v) {
        // The view reveals the chosen and correct options and is handed a runnable that continues
        // into the game.
        teaser.view.showAnswer(index, teaser.correctIndex, new ContinueRunnable(this));
      }

      class ContinueRunnable implements Runnable {
        final OptionClickListener listener;

        ContinueRunnable(OptionClickListener listener) {
          this.listener = listener;
        }

        @Override
        public void run() {
          // Starts the game with the chosen option as the user's answer.
          listener.teaser.startGame(listener.index);
        }
      }
    }

  }


  /**
   * Value type of teasersMap; Gson writes and reads these fields in the saved teaser JSON.
   */
  private static class TeaserItem {
    QuizItemModel mItemModel;
    GameType mType;
    String mInstruction;
    String mInstructionEn;

    /**
     * Gives Gson a no-argument constructor when it rebuilds the stored map.
     */
    TeaserItem() {
    }

    TeaserItem(QuizItemModel itemModel, GameType type, String instruction, String instructionEn) {
      Log.i("QuizItemModelWrapper", "itemModel = " + itemModel);
      mItemModel = itemModel;
      mType = type;
      mInstruction = instruction;
      mInstructionEn = instructionEn;
    }
  }

  /**
   * UI contract for a teaser: options are added per index, the answer reveal takes a continuation
   * callback, and title and instruction are set per game type.
   */
  public interface TeaserView {
    void resetState();

    void addOption(int index, String text, View.OnClickListener listener);

    void showAnswer(int userIndex, int correctIndex, Runnable cb);

    void setTitle(GameType type, String title);

    void setInstruction(GameType type, String instruction);

    View getView();

  }
}
