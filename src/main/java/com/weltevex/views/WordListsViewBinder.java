/*
 * Binds a screen that shows word lists either in a ListView or in a ViewPager with a strip of
 * numbered cards, plus a level panel that slides open and closed. WordListsLoader delivers list
 * metadata through onListsLoaded, onLoadFinished or onDataChanged, and all three funnel into
 * applyLists, which rebuilds wordLists and then the cards and pager. Picking a list runs
 * selectWordList, which first closes the level panel if it is open, then starts a load task whose
 * result reaches loadListener and either launches the game with a copied intent or shows a
 * message. The chosen level lives in shared preferences under getLevelPreferenceKey, and protected
 * hooks such as getCategory, isSpanish and shouldShowPanel let subclasses change the behaviour.
 */
package com.weltevex.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.ListTypeModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.WordListFactory;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.activities.WordListMetaDataActivity;

import app.config.AppConfig;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.SingleMessageDialog;
import app.adapters.LevelAdapter;
import app.adapters.WordListAdapter;
import app.adapters.WordListPagerAdapter;
import app.fragments.WordListFragment;
import app.quiz2.WordListsLoader;
import app.R;
import app.quiz.view.WordListSelector;
import app.quiz.view.WordListsHost;
import app.quiz.view.WordListsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WordListsViewBinder implements WordListsHost, WordListsView, WordListSelector
{
   /**
    * Lists shown by the cards, pager and list view; applyLists clears and refills it, so it is
    * replaced wholesale when a full set of loader results has arrived.
    */
   public List<WordListsMetaDataModel> wordLists;
   public LinearLayout contentLayout;
   public ProgressBar progressBar;
   public ViewPager viewPager;
   public ListView listView;

   private WordListPagerAdapter pagerAdapter;
   /**
    * Runs the entrance animation of the pager from the bottom; it is started after a 150 ms delay
    * once setupContent has positioned the pager.
    */
   ViewAnimationBuilder indicator;
   private WordListsMetaDataModel currentList;
   private TextView pageCounter;
   protected View hintView;
   /**
    * Height of the level panel as last measured by layoutListener; animatePanel slides the panel
    * by this many pixels, so it stays 0 until a layout pass has run.
    */
   private int panelHeight;
   protected TextView titleView;
   private TextView toggleView;
   protected Observable2 loadTask;
   private View headerCard;
   private ArrayList<CardView> cards;
   /**
    * Work to redo when a list load is retried: selectWordList stores it, loadListener re-queues it
    * on a retryable failure and clears it on success.
    */
   private Runnable pendingRunnable;
   private View prevButton;
   private View nextButton;
   private boolean paused;
   private View cardsPanel;
   /**
    * Guards wordLists and loadCounter while applyLists merges partial and full loader results.
    */
   final Object lock = new Object();
   /**
    * Counts loader callbacks since the last full rebuild; it is compared with
    * loader.expectedResults and reset to 0 once all results are in or the load has failed.
    */
   protected int loadCounter = 0;
   protected boolean needsRefresh = false;
   protected NavigationTarget quizType = NavigationTarget.QuizTabActivity;
   protected boolean includeLearnLists;
   private Intent intent;
   protected WordListsLoader loader;
   protected boolean includeQuizLists;
   protected ViewGroup panel;
   protected ListView levelListView;
   protected Context context;
   /**
    * Index of the first of the four cards currently shown in the card strip; updateCards and the
    * arrow buttons move it.
    */
   private int windowStart = 0;

   /**
    * bindViews runs before the other fields are set, so it assigns context itself; refreshList,
    * which it may call, needs that context.
    */
   public WordListsViewBinder(Context context, ViewGroup view, ProgressBar bar, boolean includeQuizLists, boolean includeLearnLists, boolean showProgress, Intent intent)
   {
      bindViews(context, view, bar, includeQuizLists, includeLearnLists, showProgress);
      this.context = context;
      wordLists = new ArrayList<WordListsMetaDataModel>();
      this.intent = intent;
      indicator = new ViewAnimationBuilder(100, 500, 50, contentLayout);
      indicator.setInterpolator(R.anim.interpolator);
      indicator.addView(viewPager, ViewAnimationBuilder.AnimationDirection.Bottom);
   }

   /**
    * Records the panel height after each layout so animatePanel knows how far to slide; setPaused
    * unregisters it.
    */
   ViewTreeObserver.OnGlobalLayoutListener layoutListener =  new ViewTreeObserver.OnGlobalLayoutListener()
   {
      @Override
      public void onGlobalLayout()
      {
          panelHeight = panel.getHeight();
      }
   };

   /**
    * Tapping the level header toggles the panel with a 300 ms slide.
    */
   View.OnClickListener headerClickListener =  new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
          animatePanel(null, 300);
      }
   };

   /**
    * After a level is tapped the panel closes at once (duration 0), and only when that animation
    * ends is the level saved and the activity asked to reload, so the new list never loads behind
    * an open panel.
    */
   private AdapterView.OnItemClickListener levelClickListener = new AdapterView.OnItemClickListener()
   {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
      {
         animatePanel(new Animation.AnimationListener()
         {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
               //preference key
               String levelChosen = LevelNames.getListTypeAt(position, getCategory());
               // Assumes the set categories array and the list types for this category are in the
               // same order as the level list rows.
               String category = ((ListTypeModel)LevelNames.loadListTypes().get(getCategory())).getSetCategory()[position];
               AnalyticsTracker.sendEvent
                       (getCategory().equals("system") ? "Vocabulary Builder" : "Game", "SelectLevel", getCategory() + "," + category);
               // The context must be a WordListMetaDataActivity here, or the cast fails.
               SharedPrefsHelper.putString(getLevelPreferenceKey(), levelChosen);
               ((WordListMetaDataActivity)context).loadWordList();
            }
         }, 0);
      }
   };

   /**
    * The paused flag makes applyLists drop incoming results; the layout listener is removed
    * whichever value is passed, so panelHeight stops updating after the first call.
    */
   public void setPaused(boolean paused)
   {
         this.paused = paused;
         if (panel != null) {
             ViewTreeObserver observer = panel.getViewTreeObserver();
             // removeGlobalOnLayoutListener is the only name available before API 16; later
             // versions use the renamed method.
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                 observer.removeGlobalOnLayoutListener(layoutListener);
             else
                 observer.removeOnGlobalLayoutListener(layoutListener);
         }
   }

   /**
    * Each arrow's tag holds its step, -1 for previous and 1 for next, as set in setupCards; the
    * step moves both the card window and the pager.
    */
   private View.OnClickListener arrowClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View view)
      {
         ((BaseActivity)context).trackEventWithLabel(AnalyticsTracker.EventNames.selectCategoryArrowClick, (int)view.getTag() == 1 ? "forward" : "backward");
         int step = (int)view.getTag();
         windowStart +=step;
         // The target index is kept from going below 0; changing the page then calls
         // onPageSelected, which adjusts windowStart again in updateCards.
         int newIndex = Math.min(wordLists.size(), viewPager.getCurrentItem() + step);
         newIndex = Math.max(0, newIndex);
         viewPager.setCurrentItem(newIndex);
      }
   };

   /**
    * Slides the four-card window just far enough to include index, then styles every card. For
    * example, with windowStart 0 and index 5 the first loop raises windowStart to 2, so cards 2 to
    * 5 are visible. Requires cards to have one entry per list, as built by setupCards.
    */
   private void updateCards(int index)
   {
      // keep the selected card inside the window of four visible cards
      while (index >= windowStart + 4)
      {
         windowStart++;
      }
      while (index < windowStart)
      {
         windowStart--;
      }
      for (int i = 0; i < wordLists.size(); i++)
      {
         cards.get(i).setVisibility(i >= windowStart && i < windowStart + 4 ? View.VISIBLE : View.GONE);
         cards.get(i).setCardElevation(i == index ? context.getResources().getDimensionPixelSize(R.dimen.selectedCardElevation) : 0);
         // Despite the name this is a scale factor: the selected card is drawn 20 percent larger,
         // while the others stay at full size but half opaque.
         float alpha = i == index ? 1.2f : 1f;
         cards.get(i).setScaleX(alpha);
         cards.get(i).setScaleY(alpha);
         cards.get(i).setAlpha(i == index ? 1 : 0.5f);
      }
      // An arrow shows only when cards are hidden on its side; with six lists and windowStart 2,
      // previous is shown and next is hidden because 2 + 4 is not below 6.
      setVisibleEnabled(prevButton, windowStart > 0);
      setVisibleEnabled(nextButton, windowStart + 4 < wordLists.size());
      cardsPanel.setVisibility(View.VISIBLE);
   }

   /**
    * Shows a one-based position over the total, for example currentItem 2 of 10 lists gives
    * "3/10".
    */
   private void updatePageLabel(int currentItem)
   {
      int totalPages = wordLists.size();
      String currentPage = String.valueOf(currentItem + 1) + "/" + totalPages;
      pageCounter.setText(currentPage);
   }

   /**
    * Cross-fades pages during a swipe: the page being left gets 1 - offset and its neighbours get
    * offset, so at offset 0.25 the current page shows 0.75 and the next and previous pages show
    * 0.25.
    */
   private void updateFragmentAlpha(int position, float positionOffset)
   {
      Fragment fragment = pagerAdapter.createFragment(position);
      if (fragment instanceof WordListFragment)
      {
         WordListFragment firstFragment = (WordListFragment)fragment;
         firstFragment.setFadeProgress(1 - positionOffset);
         WordListFragment secondFragment = ((WordListFragment)pagerAdapter.createFragment(position + 1));
         if (secondFragment != null) secondFragment.setFadeProgress(positionOffset);

         if (position > 0)
         {
            WordListFragment prevFragment = ((WordListFragment)pagerAdapter.createFragment(position - 1));
            prevFragment.setFadeProgress(positionOffset);
         }
      }
   }

   /**
    * Builds one numbered card per list in wordLists and wires the arrow buttons; it must run after
    * wordLists is filled and before updateCards, which indexes cards by list position.
    */
   private void setupCards()
   {
      ViewGroup strip = (ViewGroup)contentLayout.findViewById(R.id.listCardsContainer);
      prevButton = contentLayout.findViewById(R.id.listCardsPrevButton);
      prevButton.setTag(-1);
      prevButton.setOnClickListener(arrowClickListener);
      nextButton = contentLayout.findViewById(R.id.listCardsNextButton);
      nextButton.setTag(1);
      nextButton.setOnClickListener(arrowClickListener);
      strip.removeAllViews();
      cards = new ArrayList<CardView>();

      for(int i = 0; i < wordLists.size(); i++)
      {
         CardView card = (CardView)LayoutInflater.from(context).inflate(R.layout.listCard, strip, false);
         strip.addView(card);
         TextView text = ((TextView)card.findViewById(R.id.listCardNumber));
         text.setText((i+1) + "");
         // The tag is the list index, read back on click to move the pager to that page.
         card.setTag(i);
         card.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               ((BaseActivity)context).trackEventWithLabel(AnalyticsTracker.EventNames.selectThumbnailClick, "" + ((int)v.getTag() + 1));
               viewPager.setCurrentItem((int)v.getTag());
            }
         });
         cards.add(card);
      }
   }

   /**
    * INVISIBLE rather than GONE keeps the arrow's space, so the strip does not shift when an arrow
    * hides.
    */
   private void setVisibleEnabled(View view, boolean visible)
   {
      view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      view.setEnabled(visible);
   }

   /**
    * Used only in list-view mode; the row position indexes wordLists directly.
    */
   protected AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
   {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
         WordListsMetaDataModel wordListMetaDataModel = wordLists.get(position);
         WordListsLoader.openList(wordListMetaDataModel, context, WordListsViewBinder.this);
      }
   };

   private boolean isPanelVisible()
   {
      if (panel == null)
         return false;

      else
         return panel.getVisibility() == View.VISIBLE;
   }

   /**
    * Both helpers do nothing when the layout has no level panel, so callers need not check.
    */
   protected void hidePanel()
   {
      if (panel == null) return;

      panel.setVisibility(View.INVISIBLE);
      levelListView.setVisibility(View.INVISIBLE);
   }

   protected void showPanel()
   {
      if (panel == null) return;

      panel.setVisibility(View.VISIBLE);
      levelListView.setVisibility(View.VISIBLE);
   }

   /**
    * A level of -1 from getSelectedLevel means no stored level matches: the default title is shown
    * and the panel is opened instantly so the user picks one. With a level set, the hint is shown
    * and the panel stays closed.
    */
   protected void refreshList()
   {
      int level = getSelectedLevel();
      String keyLevel = SharedPrefsHelper.getStringOrDefault(getLevelPreferenceKey(), "");
      String title = "";
      if (level == -1)
      {
         title = getDefaultTitle();
         hintView.setVisibility(View.GONE);
         if (!isPanelVisible())
            animatePanel(null, 0);
      }
      else
      {
         title = getLevelName(level);
         hintView.setVisibility(View.VISIBLE);
         if (!isPanelVisible())
            hidePanel();
      }
      titleView.setText(title);
      toggleView.setText(R.string.levelToggleText);
      // The adapter is rebuilt on each call so the selected level row reflects the current
      // preference.
      levelListView.setAdapter(LevelAdapter.createForCategory(context, getCategory(), level));
      levelListView.setOnItemClickListener(getItemClickListener());
   }

   /**
    * Subclasses can override this to show the level panel independently of whether learn lists are
    * included.
    */
   protected boolean shouldShowPanel(boolean includeLearnLists)
   {
      return includeLearnLists;
   }

   /**
    * Finds the child views and either wires the level panel or hides the header, panel and
    * separator. The pager is looked up on the activity rather than in the given view, so context
    * must be an Activity.
    */
   protected void bindViews(Context context, ViewGroup view, ProgressBar bar, boolean includeQuizLists, boolean includeLearnLists, boolean showProgress)
   {
      this.context = context;
      progressBar = bar;
      pageCounter = (TextView)view.findViewById(R.id.pageCounterText);
      toggleView = (TextView)view.findViewById(R.id.levelToggleArrow);
      panel = (ViewGroup)view.findViewById(R.id.levelPanel);
      levelListView = (ListView)view.findViewById(R.id.levelList);
      titleView = (TextView)view.findViewById(R.id.levelTitle);
      hintView = view.findViewById(R.id.levelHint);
      headerCard = view.findViewById(R.id.levelHeader);

      if (shouldShowPanel(includeLearnLists))
      {
         headerCard.setOnClickListener(headerClickListener);
         Utilities.ViewStyler.apply(context, headerCard, Utilities.ViewStyler.Style.Card);
         // Registered so panelHeight is known before the first slide; refreshList below may open
         // the panel immediately.
         panel.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
         refreshList();
      }
      else if (headerCard != null)
      {
         headerCard.setVisibility(View.INVISIBLE);
         panel.setVisibility(View.GONE);
         view.findViewById(R.id.levelSeparator).setVisibility(View.GONE);
      }
      if (showProgress)
         progressBar.setVisibility(View.VISIBLE);

      this.includeQuizLists = includeQuizLists;
      this.includeLearnLists = includeLearnLists;
      viewPager = (ViewPager)((Activity)this.context).findViewById(R.id.wordListsPager);

      // The card strip stays hidden until updateCards first runs for a selection.
      cardsPanel = view.findViewById(R.id.listCardsPanel);
      if (cardsPanel != null)
         cardsPanel.setVisibility(View.INVISIBLE);

   }

   /**
    * Any previously queued retry is dropped first, so only the latest selection can be retried.
    */
   public void selectWordList(final WordListsMetaDataModel wordListMetaDataModel)
   {
      Utilities.removePendingRunnable(pendingRunnable);
      pendingRunnable = new Runnable()
      {
         @Override
         public void run()
         {
            // When the panel is open it is closed first, and when that animation ends the same
            // runnable runs again; by then the panel is hidden, so the second run goes on to load.
            if (isPanelVisible())
            {
               animatePanel(new Animation.AnimationListener()
               {
                  @Override
                  public void onAnimationStart(Animation animation)
                  {
                  }

                  @Override
                  public void onAnimationRepeat(Animation animation)
                  {
                  }

                  @Override
                  public void onAnimationEnd(Animation animation)
                  {
                     run();
                  }
               }, 300);
               return;
            }
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            // Analytics category is chosen by list kind in this order: private, quick quiz, learn
            // words, otherwise game.
            String category = wordListMetaDataModel.isPrivateList() ? "MyZoneQuiz" : wordListMetaDataModel.isQuickQuizList() ? "QuickQuiz" : wordListMetaDataModel.isLearnWordsList() ? "Vocabulary Builder" : "Game";
            AnalyticsTracker.sendEventFull(category, AnalyticsTracker.EventNames.listSelected, wordListMetaDataModel.type + ", " + wordListMetaDataModel.getName(false), -999, AnalyticsTracker.Dimension.createLanguageDimension());
            currentList = wordListMetaDataModel;
            // The simple loader is the default; the MultiChoice quiz type replaces it with the
            // full loader before running.
            loadTask = WordListFactory.createWordListLoaderSimple(currentList, loadListener, currentList.ID, includeQuizLists, context);
            if (quizType.equals(NavigationTarget.MultiChoiceActivity))
            {
               loadTask = WordListFactory.createWordListLoader(currentList, loadListener, currentList.ID, includeQuizLists, context);
               loadTask.execute();
            }
            else loadTask.execute();
         }
      };
      pendingRunnable.run();
   }

   /**
    * Handles completion of the task started in selectWordList and launches the game or shows why
    * it can't.
    */
   protected Observer2 loadListener = new Observer2()
   {
      @Override
      public void onUpdate(Observable2 observable)
      {
         // Updates for a list other than the one last selected are ignored, so a slow earlier load
         // cannot start a game.
         if (currentList.ID != observable.getId()) return;
         if (loadTask.hasFailed())
         {
            if (loadTask.isRetryable())
            {
               // Queues the same runnable so it can be run again later, after the retry notice is
               // shown.
               Utilities.addPendingRunnable(pendingRunnable);
               SingleMessageDialog.showNotice(context, getRetryMessage());
            }
            else
            {
               SingleMessageDialog.showMessage(context, context.getString(R.string.loadErrorMessage), false);
            }
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            return;
         }
         pendingRunnable = null;
         needsRefresh = true;
         // Stays -999 when the result is not a QuizListItemsModel, which sends control to the
         // empty-list toast below.
         int totalWords = -999;
         Object o = loadTask.getResult();
         Intent intentCopy = copyActivityIntent();
         if (o instanceof QuizListItemsModel)
         {
            QuizListItemsModel listItems = (QuizListItemsModel)o;
            // MultiChoice receives the items parcelled in the intent; other quiz types receive
            // only the ID, with the items held in the shared ApplicationData map under that ID.
            if (quizType.equals(NavigationTarget.MultiChoiceActivity))
            {
               Utilities.ParcelHelper.putInIntent(intentCopy, "EXTRA_QUIZ_ITEMS", listItems);
            }
            else
            {
               ApplicationData.getInstance().CurrentQuizListItemsModel.put(listItems.ID, (QuizListItemsModel)listItems);
               intentCopy.putExtra("EXTRA_WORDS_LIST", listItems.ID);
            }
            totalWords = listItems.ListDictionaryItem != null ? listItems.ListDictionaryItem.size() : 0;
         }

         if (totalWords > 0)
         {
            String keyLevel = SharedPrefsHelper.getStringOrDefault(getLevelPreferenceKey(), "");
            String levelName;
            // The level name is prefixed only for non-private lists when a level has been stored,
            // giving a title such as "level, list name".
            if (((QuizListItemsModel)o).ListsMetaData.isPrivateList() || Utilities.isEmpty(keyLevel))
               levelName = currentList.getName(true);
            else
               levelName = LevelNames.getCategoryName(context, keyLevel, getCategory()) + ", " + currentList.getName(true);

            WordListsLoader.startGameWithIntent(context, currentList.ID, levelName, quizType, false, intentCopy);
         }
         else
         {
            Toast.makeText(context, getEmptyMessage(), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
         }
      }
   };

   /**
    * A plain reload keeps the existing database; startLoader passes the negation of resetDb to the
    * loader.
    */
   public void reload()
   {
      startLoader(false);
   }

   public void startLoader(boolean resetDb)
   {
      loader = new WordListsLoader(this, includeQuizLists, includeLearnLists, context, !resetDb);
      loader.refresh();
   }

   /**
    * A finished load with no list of its own goes through applyLists, where a null list counts
    * toward the expected total.
    */
   @Override
   public void onLoadFinished()
   {
      applyLists(null);
   }

   @Override
   public void onDataChanged()
   {
      onListsLoaded(null);
   }

   /**
    * Each call counts as one loader result. When the count reaches loader.expectedResults,
    * wordLists is rebuilt from the loader's quiz and learn lists, sorted, and the counter reset;
    * before that, a partial list is appended when quiz lists are included. Cards and content are
    * rebuilt after every call, and any exception is logged rather than thrown.
    */
   protected void applyLists(List<WordListsMetaDataModel> list)
   {
      if (paused) return;
      try
      {
         synchronized (lock)
         {
            loadCounter++;
            if (loader != null && loadCounter == loader.expectedResults)
            {
               wordLists.clear();
               // On failure the counter is reset so a later reload starts counting from zero
               // again.
               if (loader.failed)
               {
                  if (Utilities.canShowDialogs())
                     SingleMessageDialog.showMessage(context, context.getString(R.string.loadErrorMessage), false);
                  loadCounter = 0;
                  progressBar.setVisibility(View.GONE);
                  return;
               }
               if (includeQuizLists)
                  wordLists.addAll(loader.lists);
               if (includeLearnLists)
                  wordLists.addAll(loader.wordLists);
               Collections.sort(wordLists);
               loadCounter = 0;
            }
            else if (includeQuizLists)
               wordLists.addAll(list);
            // Lock status is refreshed before the views are built so the cards and pages show it.
            loader.updateLockStatus(wordLists);
            if (cardsPanel != null)
               setupCards();
            setupContent();
         }
      }
      catch (Exception ex)
      {
         AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
         Log.e("WordListsMetaDataViewBind", Utilities.stackTraceString(ex));
      }
   }

   /**
    * In list-view mode a ListView adapter is set and the method returns; otherwise the pager is
    * configured and a start page chosen. The pager stays INVISIBLE here and is revealed by the
    * indicator animation started in the posted runnable.
    */
   protected void setupContent()
   {
      progressBar.setVisibility(View.GONE);
      contentLayout.setVisibility(View.VISIBLE);
      viewPager.setVisibility(View.INVISIBLE);

      if (listView != null)
      {
         WordListAdapter adapter = new WordListAdapter(context, wordLists, 2, true, includeLearnLists);
         int dividerHeight = Math.round(context.getResources().getDimension(R.dimen.listDividerHeight));
         listView.setDividerHeight(dividerHeight);
         listView.setAdapter(adapter);
         listView.setOnItemClickListener(listItemClickListener);
         contentLayout.setVisibility(View.VISIBLE);
         return;
      }

      // Keeps four pages on either side alive so neighbouring pages can be drawn beside the
      // current one.
      viewPager.setOffscreenPageLimit(4);
      viewPager.setClipToPadding(false);
      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
         {
            updateFragmentAlpha(position, positionOffset);
         }

         @Override
         public void onPageScrollStateChanged(int position)
         {
            int currentItem = viewPager.getCurrentItem();
            updatePageLabel(currentItem);
         }

         @Override
         public void onPageSelected(int state)
         {
            if (cardsPanel != null)
               updateCards(state);
         }
      });

      // The pager adapter needs a FragmentActivity's fragment manager; without one the pager gets
      // no adapter.
      if (!(context instanceof FragmentActivity))
         return;

      final FragmentActivity fragmentActivity = (FragmentActivity)context;
      int startIndex = 0;

      viewPager.setClipChildren(false);
      pagerAdapter = new WordListPagerAdapter(fragmentActivity.getSupportFragmentManager(), wordLists, this);
      final ViewPager pager = viewPager;
      pager.setAdapter(pagerAdapter);

      // Start page priority: quiz lists start at page 1; then a one-based index passed in the
      // intent; then, for Spanish, the last of the leading ready lists; otherwise the last played
      // list for the selected level.
      if (includeQuizLists)
         startIndex = 1;
      else if (intent != null && intent.getExtras().containsKey("EXTRA_WORDS_LISTS_META_DATA_CURRENT_LIST"))
      {
         int index = intent.getExtras().getInt("EXTRA_WORDS_LISTS_META_DATA_CURRENT_LIST");
         if (index <= wordLists.size())
            startIndex = index - 1;
      }
      else if (isSpanish())
      {
         // Counts leading lists that are ready and stops at the first that isn't; with the first
         // three ready and the fourth not, i is 3 and the start page is 2.
         int i = 0;
         {
            for(WordListsMetaDataModel wordListsMetaDataModel : wordLists)
            {
               boolean ready = AppConfig.localLanguage == Language.Spanish ?  !wordListsMetaDataModel.isLocked : wordListsMetaDataModel.TotalCorrectAnswer >= wordListsMetaDataModel.size;
               if (ready)
               {
                  i++;
               }
               else
                  break;
            }
            startIndex = i - 1;
         }
      }
      else
      {
         // The key is suffixed with the list type of the selected level, so each level remembers
         // its own last played list.
         int lastPlayed = SharedPrefsHelper.getIntOrDefault("PREF_LAST_PLAYED_LIST" + LevelNames.getListTypeAt(getSelectedLevel(), getCategory()), -999);
         if (lastPlayed != -999)
         {
            startIndex = Math.min(lastPlayed, wordLists.size() - 1);
            // Skips forward past lists whose answers are all correct but never beyond the last
            // list; with lastPlayed 2 and lists 2 and 3 complete out of 5, the start page becomes
            // 4.
            while (wordLists.get(startIndex).TotalCorrectAnswer == wordLists.get(startIndex).size && startIndex < wordLists.size() - 1)
            {
               startIndex += 1;
            }
         }
      }
      final int selectedIndex = startIndex;

      // Posted so the pager has been laid out and its width is known before margins and size are
      // computed.
      pager.post(new Runnable()
      {
         @Override
         public void run()
         {
            int defaultMargin, fnlMargin;
            int padding = pager.getPaddingLeft();
            int w = pager.getWidth();
            int pageWidth = w - padding * 2;
            defaultMargin = -pageWidth;
            // With width 400 and padding 40, the page width is 320 and the margin is 40/2 - 32 =
            // -12 before the side margin is subtracted; a negative page margin lets neighbouring
            // pages show inside the padding.
            float pageMargin = padding / 2 + defaultMargin * 0.1f;
            if (includeQuizLists)
               fnlMargin = 0;
            else
               fnlMargin = context.getResources().getDimensionPixelSize(R.dimen.pagerSideMargin);

            pageMargin -= fnlMargin;

            pager.setPageMargin((int)pageMargin);

            pager.setCurrentItem(selectedIndex, false);
            updateFragmentAlpha(selectedIndex, 0);
            progressBar.postDelayed(new Runnable()
            {
               @Override
               public void run()
               {
                  indicator.startAnimations();
               }
            }, 150);
            // Setting the page already shown does not fire onPageSelected, so the cards for page 0
            // are updated directly.
            if (selectedIndex == 0 && cardsPanel != null)
               updateCards(0);
            // Caps the pager height at 1.3 times the page width; with width 400, padding 40 and no
            // side margin, a pager taller than 416 is resized to 416.
            double expectedHeight = pager.getWidth() - padding * 2 - fnlMargin * 2;
            if (pager.getHeight() > 1.3 * expectedHeight)
            {
               pager.setLayoutParams(new LinearLayout.LayoutParams(pager.getWidth(), Math.round((pager.getWidth() - padding * 2 - fnlMargin * 2) * 1.3f)));
            }
         }
      });
      // Runs before the posted runnable, so the label shows the start page immediately.
      updatePageLabel(startIndex);
   }

   /**
    * The level argument is not read; the name always comes from the stored level key.
    */
   protected String getLevelName(int level)
   {
      String category = getCategory();
      String keyLevel = SharedPrefsHelper.getStringOrDefault(getLevelPreferenceKey(), "");
      String levelName = LevelNames.getCategoryName(context, keyLevel, category);
      return levelName;
   }

   protected AdapterView.OnItemClickListener getItemClickListener()
   {
      return levelClickListener;
   }

   /**
    * Maps the stored list type back to its index in the current category; refreshList treats -1 as
    * no level chosen.
    */
   protected int getSelectedLevel()
   {
      String keyLevel = SharedPrefsHelper.getStringOrDefault(getLevelPreferenceKey(), "");
      int level = LevelNames.indexOfListType(keyLevel, getCategory());
      return level;
   }

   protected String getCategory()
   {
      return "system";
   }

   protected boolean isSpanish()
   {
      return AppConfig.localLanguage == Language.Spanish;
   }

   @Override
   public void onListsLoaded(List<WordListsMetaDataModel> list)
   {
      applyLists(list);
   }

   public void setNeedsRefresh()
   {
      needsRefresh = true;
   }

   /**
    * Does nothing unless setNeedsRefresh or a successful list load set the flag, and the flag is
    * not cleared here. Otherwise it needs startLoader to have been called so loader is set.
    */
   public void refreshIfNeeded()
   {
      if (!needsRefresh)
      {
         needsRefresh = false;
         return;
      }
      progressBar.setVisibility(View.VISIBLE);
      loader.reload();
   }

   @Override
   public String getLevelPreferenceKey()
   {
      return "levelChosen";
   }

   @Override
   public void showContent()
   {
      progressBar.setVisibility(View.GONE);
      contentLayout.setVisibility(View.VISIBLE);
   }

   public String getDefaultTitle()
   {
      return context.getString(R.string.defaultLevelTitle);
   }

   /**
    * Combines the loader's retry tasks with the pending list selection, if any, so a caller can
    * rerun everything that failed.
    */
   public ArrayList<Runnable> getPendingTasks()
   {
      ArrayList<Runnable> tasks = loader != null ? loader.getRetryTasks() : new ArrayList<Runnable>() ;
      if (pendingRunnable != null) tasks.add(pendingRunnable);
      return tasks;
   }

   public boolean isTaskActive()
   {
      return loadTask != null ? loadTask.isRunning() : false;
   }

   protected String getRetryMessage()
   {
      return context.getString(R.string.retryMessage);
   }

   /**
    * Toast text for a selected list without words; subclasses override it.
    */
   protected String getEmptyMessage()
   {
      return context.getString(R.string.emptyListMessage);
   }

   /**
    * Whether the word list cards show their title; subclasses return false to leave it as laid out.
    */
   protected boolean showsTitle()
   {
      return true;
   }

   /**
    * Returns a new intent carrying a copy of the activity's extras, or null when the context is
    * not an Activity or it has no extras.
    */
   private Intent copyActivityIntent()
   {
      if (context instanceof Activity)
      {
         Bundle activityExtras = ((Activity) context).getIntent().getExtras();
         if (activityExtras != null)
         {
            Intent intent = new Intent();
            intent.putExtras(activityExtras);
            return intent;
         }
      }
      return null;
   }

   /**
    * Toggles the panel: the current visibility is read before showPanel makes it visible for the
    * animation. Closing slides it from 0 to -panelHeight and turns the arrow from 180 to 0
    * degrees; opening does the reverse. fillAfter keeps the end state, and a duration of 0 gives
    * an instant change.
    */
   protected void animatePanel(final Animation.AnimationListener onEnd, int duration)
   {
      final boolean visible = isPanelVisible();
      showPanel();
      RotateAnimation rotateAnimation = new RotateAnimation(visible ? 180f : 0, visible ? 0 : 180f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      rotateAnimation.setFillAfter(true);
      rotateAnimation.setDuration(duration);

      int fromY = 0;
      int toY = -panelHeight;
      if (!visible)
      {
         fromY = toY;
         toY = 0;
      }
      TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, fromY, toY);

      translateAnimation.setDuration(duration);
      translateAnimation.setFillAfter(true);
      translateAnimation.setAnimationListener(new Animation.AnimationListener()
      {
         @Override
         public void onAnimationStart(Animation animation)
         {
         }

         @Override
         public void onAnimationRepeat(Animation animation)
         {
         }

         @Override
         public void onAnimationEnd(Animation animation)
         {
            // Only a closing slide hides the panel afterwards; onEnd runs after that, so callers
            // see the final state.
            if (visible)
               hidePanel();
            if (onEnd != null) onEnd.onAnimationEnd(animation);
         }
      });
      toggleView.startAnimation(rotateAnimation);
      panel.startAnimation(translateAnimation);
   }
}
