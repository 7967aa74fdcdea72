/*
 * Drives the home screen: the constructor looks up the tiles, cards and search controls under the
 * given root view, attaches click listeners, applies config flags and ripple styles, and defers
 * work that needs measured sizes to layout listeners and delayed posts. tileAdapter, a
 * WordOfTheDayPresenter built with this view, handles list loading, readiness, retry tasks and
 * every tile navigation. bindTermOfTheDay, bindHowToSayTile and bindMultiChoiceTile fill the
 * cards. loadDynamicTiles rebuilds the teaser area, both from submitSearch and whenever
 * TeaserManager notifies this Observer, so unregister should follow when the screen goes away.
 * collapse and expand share the isExpanded flag, and termOfTheDay is read by the card's click
 * listener and by submitSearch.
 */
package com.weltevex.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.quiz2.WordOfTheDayPresenter;
import app.R;
import app.quiz.view.QuizTilesView;
import app.quiz.view.WordListsView;
import app.ui.adapters.AutoCompleteAdapter;
import app.config.AppConfig;
import app.config.NavigationTarget;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.BaseTermOfTheDayModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ImageGameTeaserCreator;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.OfflineQuizTeaserManager;
import com.elmerel.common.modules.PersonalQuizTeaserCreator;
import com.elmerel.common.modules.SearchViewHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.TeaserManager;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.utilities.AdBanner;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.GameButtonsBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class HomeView implements QuizTilesView, WordListsView, Observer {

    /**
     * Title of the first multi-choice item, set by bindMultiChoiceTile and appended to the
     * analytics label when that tile is tapped.
     */
    private String multiChoiceWord = "";
    /**
     * Correct answer of the item that bindHowToSayTile moved to the top, reused in the how-to-say
     * click analytics label.
     */
    private String quizAnswer                = ""  ;
    public  Context context;

    protected RelativeLayout wordListTile;
    /**
     * Created near the end of the constructor; every tile listener navigates through it, and
     * isReady, getPendingTasks, refresh and the list-loading callbacks delegate to it.
     */
    protected WordOfTheDayPresenter tileAdapter;
    protected TextView howToSayTitle;
    /**
     * Last model accepted by bindTermOfTheDay; stays null until a model with a non-empty sentence
     * arrives, and both the card click listener and a pending search read it.
     */
    private BaseTermOfTheDayModel termOfTheDay                = null;
    protected TextView multiChoiceTitle;
    protected TextView howToSayName;
    protected TextView multiChoiceName;
    protected RelativeLayout multiChoiceTile;
    protected RelativeLayout multiChoiceTouchArea   ;
    protected RelativeLayout howToSayTile;
    protected View howToSayTouchArea;
    protected View rootView, contentView;
    private final ScrollView scrollView;
    /**
     * Set true by collapse and false by expand; each of them returns early unless the other one
     * ran last, so repeated calls do nothing.
     */
    private boolean isExpanded = false;
    /**
     * Set from outside; when true, the next submitSearch opens the dictionary for the term of the
     * day instead of restoring the home content, then clears the flag.
     */
    public boolean isPendingSearch = false;

    protected View quizTile, myZoneTile;
    protected RelativeLayout contactUsTile;

    private final MorfixPremiumView premiumCard;
    protected View termOfTheDayCard;


    protected RelativeLayout quizHeader;
    protected RelativeLayout multiChoicePlaceholder;

    protected View vocabBuilderTile;
    protected View vocabBuilderSecondaryTile;
    private View wordListSecondaryTile;
    protected View vocabBuilderThirdTile;
    private final View contentPanel                     ;
    private final View layoutPanel                      ;
    private View spacerView                             ;
    private ViewGroup rootContainer                     ;
    private ViewGroup dynamicContainer                  ;

    private AutoCompleteTextView searchInput;
    private View searchButton;
    /**
     * Removed from its parent by removePendingView on scroll or in onDetach; nothing happens while
     * it is null or already detached.
     */
    private View pendingView;

    private final GameButtonsPanel tileHelper;

    @SuppressLint("NewApi")
    public HomeView(Context context, View rootView, AdBanner adBanner) {
        this.context = context;
        this.rootView = rootView;
        this.contentView = rootView.findViewById(R.id.ID_CONTENT_VIEW);
        this.scrollView = (ScrollView)rootView.findViewById(R.id.ID_HOME_SCROLL_VIEW);

        this.howToSayTitle        = (TextView)this.rootView.findViewById(R.id.ID_QUIZ_HEADER_LABEL);
        this.multiChoiceTitle     = (TextView)this.rootView.findViewById(R.id.ID_QUIZ_MULTI_CHOICE_HEADER_LABEL);
        this.howToSayName         = (TextView)this.rootView.findViewById(R.id.ID_QUIZ_WORD_LIST_NAME);
        this.multiChoiceName      = (TextView)this.rootView.findViewById(R.id.ID_MULTI_CHOICE_WORD_LIST_NAME);
        this.howToSayTile         = (RelativeLayout)this.rootView.findViewById(R.id.ID_HOW_TO_SAY_TILE);
        this.multiChoiceTile      = (RelativeLayout)this.rootView.findViewById(R.id.ID_MULTI_CHOICE_TILE);
        this.multiChoiceTouchArea = (RelativeLayout)this.rootView.findViewById(R.id.ID_MULTI_CHOICE_TOUCH_AREA);
        this.howToSayTouchArea    = this.rootView.findViewById(R.id.ID_HOMEPAGE_HTS_ITEM_TOUCH_AREA);
        this.wordListTile         = (RelativeLayout)this.rootView.findViewById(R.id.ID_WORD_LIST_TILE);
        this.quizTile             = this.rootView.findViewById(R.id.ID_QUIZ_TILE);
        this.myZoneTile           = this.rootView.findViewById(R.id.ID_MY_ZONE_TILE);
        this.contactUsTile        = (RelativeLayout)this.rootView.findViewById(R.id.ID_CONTACT_US_TILE);
        this.termOfTheDayCard     =this.rootView.findViewById(R.id.ID_TERM_OF_THE_DAY_CARD);
        this.vocabBuilderTile     =this.rootView.findViewById(R.id.ID_HOME_SUBJECTS_CONTAINER);
        this.vocabBuilderSecondaryTile     =this.rootView.findViewById(R.id.ID_HOME_SUBJECTS);
        this.vocabBuilderThirdTile     =this.rootView.findViewById(R.id.ID_HOME_SUBJECTS_CONTAINER_LIGHTER);
        this.wordListSecondaryTile     =this.rootView.findViewById(R.id.ID_WORD_LIST_LINK);
        this.contentPanel         =this.rootView.findViewById(R.id.ID_HOMEPAGE_HTS_FRAGMENT_HOLDER);
        this.layoutPanel          =this.rootView.findViewById(R.id.ID_CONTENT);

        this.searchInput         = (AutoCompleteTextView) this.rootView.findViewById(R.id.ID_SEARCH_INPUT);
        this.searchButton        =this.rootView.findViewById(R.id.ID_SEARCH_BTN);
        // Java runs instance field initializers before the constructor body, so the listener
        // fields declared further down are already assigned here.
        this.searchButton.setOnClickListener(searchClickListener);

        quizHeader               = (RelativeLayout) this.rootView.findViewById(R.id.ID_QUIZ_BLOCK_HEADER);

        multiChoicePlaceholder   = (RelativeLayout)this.rootView.findViewById(R.id.ID_MULTI_CHOICE_PLACEHOLDER);

        // Both start visible; bindHowToSayTile hides the header and bindMultiChoiceTile hides the
        // placeholder once items arrive.
        quizHeader.setVisibility(View.VISIBLE);
        multiChoicePlaceholder.setVisibility(View.VISIBLE);

        quizTile.setOnClickListener(quizClickListener);
        wordListTile.setOnClickListener(wordListClickListener);
        myZoneTile.setOnClickListener(myZoneClickListener);
        contactUsTile.setOnClickListener(contactUsClickListener);

        vocabBuilderTile.setOnClickListener(vocabBuilderClickListener);
        vocabBuilderSecondaryTile.setOnClickListener(vocabBuilderClickListener);
        wordListSecondaryTile.setOnClickListener(vocabBuilderClickListener);
        spacerView          = this.rootView.findViewById(R.id.ID_LANDSCAPE_SPACER);
        dynamicContainer    = (ViewGroup) this.rootView.findViewById(R.id.ID_TEASERS_CONTAINER);

        vocabBuilderTile.setOnClickListener(vocabBuilderClickListener);
        vocabBuilderThirdTile.setOnClickListener(vocabBuilderClickListener);

        myZoneTile.setVisibility(View.GONE);
        spacerView.setVisibility(View.GONE);

        this.myZoneTile.setVisibility(View.GONE);

        // This replaces the wordListClickListener attached above, so taps on this tile go through
        // vocabBuilderClickListener.
        wordListTile.setOnClickListener(vocabBuilderClickListener);
        // The config flag decides the card's visibility at construction; bindTermOfTheDay and
        // resetTermOfTheDay can still change it later.
        termOfTheDayCard.setVisibility(AppConfig.hideTermOfTheDayCard ? View.GONE : View.VISIBLE);

        if(AppConfig.showHowToSayOnHome) {
            howToSayTouchArea.setVisibility(View.VISIBLE);
        }

        tileHelper = new GameButtonsPanel(context, rootView);
        tileHelper.configure (AnalyticsTracker.ScreenNames.homeScreen);
        GameButtonsBinder gameButtonsBinder = new GameButtonsBinder(context, AnalyticsTracker.ScreenNames.homeScreen);
        // The dimension is cast to int, which truncates any fractional pixel.
        gameButtonsBinder.bind(this.rootView.findViewById(R.id.ID_HOW_IS_SAID_BTN),
                (int) context.getResources().getDimension(R.dimen.home_game_button_size), 0);

        // The provider's home animation views are registered here, but the animations only start
        // once visibilities and ripple styles have been applied below.
        ViewAnimationBuilder animationBuilder = new ViewAnimationBuilder(200, 600, 400, rootView);
        // walk up to the topmost ViewGroup in the hierarchy
        rootContainer = (ViewGroup) rootView;
        while (rootContainer.getParent() instanceof ViewGroup){
            rootContainer = (ViewGroup) rootContainer.getParent();
        } 
        animationBuilder.addViews(Utilities.getProviderInstance().getHOME_VIEW_ANIMATION_LIST());
        // The context is cast to Activity, so this view must be built with an Activity. The card
        // hides itself in its own constructor and is shown here only for free users.
        this.premiumCard = new MorfixPremiumView((Activity)context, rootView.findViewById(R.id.ID_UPSELL_MYZONE_MORFIX));
        
        rootView.findViewById(R.id.ID_TERM_OF_THE_DAY_SEARCH_RESULT).setVisibility(View.GONE);

        if(Utilities.isFreeUser())
            premiumCard.show();

        contentPanel.setVisibility(View.GONE);

        View welcomeMessage = rootView.findViewById(R.id.ID_HOME_WELCOME_MESSAGE);

        // Counts as a first launch only when the welcome message is visible in the inflated layout
        // and the context is an Activity; only then is the search field set up.
        boolean isFirstLaunch = welcomeMessage.getVisibility() == View.VISIBLE && context instanceof Activity;

        int counter = SharedPrefsHelper.getIntOrDefault("PREF_APP_LOAD_COUNTER_KEY", 0);

        // The tip is hidden on a first launch or once the stored load counter exceeds the config
        // limit. With a limit of 3, counters 0 to 3 keep the tip and 4 hides it.
        if(isFirstLaunch || counter > AppConfig.stopWelcomeTipAfterTimes){
            rootView.findViewById(R.id.ID_HOME_WELCOME_TIP).setVisibility(View.GONE);
        }

        if (isFirstLaunch) {
            setupSearch();
        } 
        tileAdapter = new WordOfTheDayPresenter(this, false, true, context);
        ColorStateList activeAnchorColor = context.getResources().getColorStateList(R.drawable.anchor_text);
        ColorStateList inactiveAnchorColor = context.getResources().getColorStateList(R.drawable.anchor_text);
        // These cards and tiles all get the card ripple style in one call.
        List<View> rippledViewList = Arrays.asList(
                rootView.findViewById(R.id.ID_TERM_OF_THE_DAY_CARD), 
                rootView.findViewById(R.id.ID_HOME_SECONDARY_CARD), 
                rootView.findViewById(R.id.ID_HOME_EXTRA_CARD), 
                vocabBuilderTile, 
                vocabBuilderSecondaryTile, 
               
                vocabBuilderThirdTile, 
                wordListSecondaryTile, 
                rootView.findViewById(R.id.ID_HOMEPAGE_HTS_FRAGMENT_HOLDER));
        Utilities.RippleHelper.applyRippleStyleToAll(context,
                rippledViewList,
                Utilities.RippleHelper.RippleStyle.Card);
        animationBuilder.startAnimations();
        // True only in landscape orientation, whatever the device type.
        boolean tabletVisible = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(tabletVisible) {
            myZoneTile.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.i("LiveTilesView", "TOTD bottom: " + bottom);

                    // bottom stays 0 until the tile has been laid out, so the spacer waits for the
                    // first positive value. A bottom of 480 gives the spacer a height of 480 at
                    // its current width, and the listener then removes itself so later layouts
                    // leave the spacer alone.
                    if (bottom > 0) {
                        spacerView.setLayoutParams(new LinearLayout.LayoutParams(spacerView.getWidth(), bottom));
                        myZoneTile.removeOnLayoutChangeListener(this);
                    }
                }
            });
        } 
        // the logo label shows one glyph per day of the month
        int dayofMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // DAY_OF_MONTH runs from 1 to 31, so the code point runs from 64 on day 1 to 94 on day 31,
        // giving one character per day.
        char letter = (char) (63 + dayofMonth);
        SpecialCharsTextView specialCharsTextView = (SpecialCharsTextView) termOfTheDayCard.findViewById(R.id.ID_TOTD_LOGO_LABEL);
        specialCharsTextView.setText(Character.toString( letter ));
        
        // Runs after all the visibility changes above, because the heights it copies come from the
        // next layout pass.
        syncTileHeights();

        // The scroll listener is attached only after 500 ms, so scrolls in that first interval do
        // not remove the pending view; after that, any scroll does.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        removePendingView();
                    }
                });
            }
        },500);
    } 
  /**
   * Gives contentPanel and the term-of-the-day card the same height as layoutPanel. Both are first
   * reset to WRAP_CONTENT so the next layout measures their content; a one-shot global layout
   * listener then copies layoutPanel's measured height to both and requests another layout.
   */
  private void syncTileHeights() {
        contentPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        termOfTheDayCard.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        ViewTreeObserver vto = layoutPanel.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first; otherwise the requestLayout below would
                    // trigger it again on every pass. Before Jelly Bean, only the older removal
                    // method exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        layoutPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        layoutPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                    }
                    
                    int layoutPanelHeight = layoutPanel.getHeight();
                    
                    contentPanel.getLayoutParams().height = layoutPanelHeight;
                    termOfTheDayCard.getLayoutParams().height = layoutPanelHeight;
                    
                    layoutPanel.requestLayout();
                }
            });
        }
    }
    /**
     * Rebuilds the teaser area from scratch: old views are removed, then TeaserManager builds a
     * teaser through the renderer below, which creates holders inside dynamicContainer.
     */
    private void loadDynamicTiles() {
        dynamicContainer.removeAllViews();
        View teaser = TeaserManager.getInstance().createTeaserView(
                context,
                new TeaserManager.TeaserRenderer() {
                    @Override
                    public ImageGameTeaserCreator.TeaserView createImageGameHolder(boolean showBorders) {
                        // The image game holder is added to the container here, while the quiz
                        // holders are given the container to attach to.
                        LetterGridView letterGridView = new LetterGridView(context, showBorders);
                        dynamicContainer.addView(letterGridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        return letterGridView;
                    }

                    @Override
                    public OfflineQuizTeaserManager.TeaserView createQuizHolder() {
                        return new QuizViewHolder(context, dynamicContainer);
                    }

                    @Override
                    public PersonalQuizTeaserCreator.TeaserView createWordHolder() {
                        return new QuizViewHolder(context, dynamicContainer);
                    }
                },
                AnalyticsTracker.ScreenNames.homeScreen,
                "Home");
        // A null teaser means there is nothing to show, so the container is hidden.
        dynamicContainer.setVisibility(teaser != null ? View.VISIBLE : View.GONE);
        // Once registered, later TeaserManager changes call update, which runs this method again.
        TeaserManager.getInstance().addObserver(this);
    }

    /**
     * Ready once the presenter reports that its results are loaded; getPendingTasks exposes the
     * presenter's retry tasks to the caller.
     */
    public boolean isReady(){
        return tileAdapter.areResultsLoaded();
    }

    public ArrayList<Runnable> getPendingTasks(){
        return tileAdapter.getRetryTasks();
    }
    public void hideContentPanel() {
        contentPanel.setVisibility(View.GONE);
    }

    /**
     * Switches the card to its compact state, showing the today tag and tap label, and disables
     * every view under rootView; expand undoes both.
     */
    public void collapse() {
        if(isExpanded)
            return;
        termOfTheDayCard.findViewById( R.id.ID_TOTD_TODAY_TAG_LABLE).setVisibility(View.VISIBLE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_TEXT).setVisibility(View.GONE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_TAP_LABLE).setVisibility(View.VISIBLE);
        termOfTheDayCard.findViewById( R.id.ID_LEAR_MORE_LABLE).setVisibility(View.GONE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_LOGO).setVisibility(View.GONE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_LOGO_LABEL).setVisibility(View.GONE);
        Utilities.setGroupEnabled((ViewGroup)rootView, false);
        isExpanded = true;
    }
  
    @Override
    public void onDataChanged() {
        
    }

    @Override
    public String getLevelPreferenceKey() {
        return null;
    }
    /**
     * Shows the card with its logo, logo label and header, while the today tag and learn-more
     * label stay hidden.
     */
    private void showTermOfTheDay() {
        termOfTheDayCard.setVisibility(View.VISIBLE);
        termOfTheDayCard.findViewById( R.id.ID_TOTD_TODAY_TAG_LABLE).setVisibility(View.GONE);
        termOfTheDayCard.findViewById( R.id.ID_LEAR_MORE_LABLE).setVisibility(View.GONE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_LOGO).setVisibility(View.VISIBLE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_LOGO_LABEL).setVisibility(View.VISIBLE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_HEADER_LABEL).setVisibility(View.VISIBLE);
    }


    @Override
    public void showContent() {
        // Lists load only when how-to-say is enabled on home; showContent passes true to loadLists
        // and onLoadFinished passes false.
        if(AppConfig.showHowToSayOnHome){
            tileAdapter.loadLists(true);
        }
    }

    @Override
    public void onListsLoaded(List<WordListsMetaDataModel> wordListsMetaDataModelList) {
        
    }

    @Override
    public void onLoadFinished() {
        if(AppConfig.showHowToSayOnHome){
            tileAdapter.loadLists(false);
        }
    }

    public void bindTermOfTheDay(BaseTermOfTheDayModel nextPost) {
        // A null model, or one whose sentence is null or empty, hides the card and the
        // search-result card and keeps the previous termOfTheDay.
        if (nextPost == null || nextPost.getSentenceToShow() == null || nextPost.getSentenceToShow().isEmpty()){
            termOfTheDayCard.setVisibility(View.GONE);
            rootView.findViewById(R.id.ID_TERM_OF_THE_DAY_SEARCH_RESULT).setVisibility(View.GONE);
            termOfTheDayCard.invalidate();
            return;
        }
        // The model is stored before the click listener is attached, so the listener always finds
        // a non-null termOfTheDay.
        termOfTheDay = nextPost;
        showTermOfTheDay();
        Utilities.setTermOfTheDayText(nextPost, (TextView)termOfTheDayCard.findViewById(R.id.ID_TOTD_SENTENCE));
        termOfTheDayCard.setOnClickListener(termOfTheDayClickListener);
    }


    public void expand(){
        if(!isExpanded)
            return;
        termOfTheDayCard.findViewById( R.id.ID_TOTD_TODAY_TAG_LABLE).setVisibility(View.GONE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_TEXT).setVisibility(View.VISIBLE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_TAP_LABLE).setVisibility(View.GONE);
        termOfTheDayCard.findViewById(R.id.ID_LEAR_MORE_LABLE).setVisibility(View.GONE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_LOGO).setVisibility(View.VISIBLE);
        termOfTheDayCard.findViewById(R.id.ID_TOTD_LOGO_LABEL).setVisibility(View.VISIBLE);
        Utilities.setGroupEnabled((ViewGroup)rootView, true);
        isExpanded = false;
    }

    public void resetTermOfTheDay(){
        // Passing null to bindTermOfTheDay also hides the search-result card, while termOfTheDay
        // keeps its last value.
        this.termOfTheDayCard.setVisibility(View.GONE);
        bindTermOfTheDay(null);
    }
    public void unregister() {
        TeaserManager.getInstance().removeObserver(this);
    }
    /**
     * Called by TeaserManager; both arguments are ignored and the whole teaser area is rebuilt.
     */
    @Override
    public void update(Observable observable, Object o) {
        loadDynamicTiles();
    }
    public void onDetach() {
        removePendingView();
    }

    public void bindHowToSayTile(QuizListItemsModel quizListItemsModelList, boolean refresh) {
        try{
            // When refresh is true or the list is empty, the tile's parent is hidden instead. A
            // null list throws here and ends in the catch below, which hides the tile.
            if ( refresh  || quizListItemsModelList.ListDictionaryItem.size() <= 0){
                if (howToSayTile.getParent() != null) { 
                    ((View)howToSayTile.getParent()).setVisibility(View.GONE);
                }
                return;
            } 
            quizHeader.setVisibility(View.GONE);
            howToSayTile.setVisibility(View.VISIBLE);
            // A random item is moved to index 0 and its correct answer fills the question; an
            // answer of "cat" gives the colored part "cat?".
            quizListItemsModelList.moveRandomItemToTopOfList();
            quizAnswer = quizListItemsModelList.ListDictionaryItem.get(0).CorrecttAnswer; 
            howToSayTitle.setText(Utilities.spanColored(context.getString(R.string.how_to_say_question), " ", quizAnswer+"?", context.getResources().getColor(R.drawable.highlight_text)));
            // The list name comes from the presenter's quizWordList; if that is null, the catch
            // below hides the tile.
            String sectionName = tileAdapter.quizWordList.getName(true); 
            howToSayName.setText(Utilities.spanColored(context.getString(R.string.how_to_say_list_label), " ", sectionName, context.getResources().getColor(R.drawable.highlight_text)));
            howToSayTouchArea.setOnClickListener(howToSayClickListener);
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e); 
            Log.e("onHowToSayTileItemsLoad", Utilities.stackTraceString(e));
            this.howToSayTile.setVisibility(View.GONE);
        }
    }
    public void refresh() {
        tileAdapter.refresh();
    }

    /**
     * Follows the same flow as bindHowToSayTile but without reordering: the first item's Title is
     * used as is, and the placeholder, not the header, is hidden.
     */
    public void bindMultiChoiceTile(QuizListItemsModel quizListItemsModelList, boolean refresh) {
        try{
            if ( refresh  || quizListItemsModelList.ListDictionaryItem.size() <= 0){
                if (multiChoiceTile.getParent() != null) { 
                    ((View)multiChoiceTile.getParent()).setVisibility(View.GONE);
                }
                return;
            }

            multiChoiceTile.setVisibility(View.VISIBLE);

            multiChoicePlaceholder.setVisibility(View.GONE);

            multiChoiceWord = quizListItemsModelList.ListDictionaryItem.get(0).Title; 
            multiChoiceTitle.setText(Utilities.spanColored(context.getString(R.string.multi_choice_question), " ", multiChoiceWord + "?", context.getResources().getColor(R.drawable.highlight_text)));
            multiChoiceName.setText(Utilities.spanColored(context.getString(R.string.multi_choice_list_label), " ", tileAdapter.multiChoiceWordList.getName(true), context.getResources().getColor(R.drawable.highlight_text)));
            multiChoiceTouchArea.setOnClickListener(multiChoiceClickListener); 
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e); 
            Log.e("onMultiChoiceTileItemsLoad", Utilities.stackTraceString(e));
            multiChoiceTile.setVisibility(View.GONE);
        }
    }
    /**
     * Each tile listener logs an analytics event and then navigates through the presenter; the two
     * quiz tiles add the word captured at bind time to the label.
     */
    private View.OnClickListener multiChoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen,AnalyticsTracker.EventNames.multiChoiceAction, AnalyticsTracker.ActionNames.liveTileClick+" - "+multiChoiceWord);
            tileAdapter.performQuizAction(NavigationTarget.MultiChoiceActivity, context);
        }
    };

    private View.OnClickListener termOfTheDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // termOfTheDay is non-null here because this listener is attached only in
            // bindTermOfTheDay, after the field is set.
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen,AnalyticsTracker.EventNames.wotdClick, termOfTheDay.getTermToSearch());
            tileAdapter.openWordOfTheDay(context, termOfTheDay.getTermToSearch());
        }
    };
    private View.OnClickListener howToSayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen, AnalyticsTracker.EventNames.HOW_TO_SAY, AnalyticsTracker.ActionNames.liveTileClick+" - "+quizAnswer);
            tileAdapter.performQuizAction(NavigationTarget.QuizTabActivity, context);
        }
    };

    private View.OnClickListener contactUsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen,AnalyticsTracker.EventNames.contactUsAction, AnalyticsTracker.ActionNames.liveTileClick);
            tileAdapter.performQuizAction(NavigationTarget.ContactUsActivity, context);
        }
    };
    public View.OnClickListener wordListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen,AnalyticsTracker.EventNames.wordListAction, AnalyticsTracker.ActionNames.liveTileClick);
            tileAdapter.performQuizAction(NavigationTarget.WordListMetaDataActivity, context);
        }
    };
    public View.OnClickListener vocabBuilderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen, "VocabBuilderClick");
            // Unlike the other tile listeners, this one passes an extra null argument to
            // performQuizAction.
            tileAdapter.performQuizAction(NavigationTarget.WordListMetaDataActivity, context, null);
        }
    };
    private View.OnClickListener quizClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen,AnalyticsTracker.EventNames.QUIZ, AnalyticsTracker.ActionNames.liveTileClick);
            tileAdapter.performQuizAction(NavigationTarget.QuizGameActivtiy, context);
        }
    };
    private View.OnClickListener myZoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen,AnalyticsTracker.EventNames.myZoneAction, AnalyticsTracker.ActionNames.liveTileClick);
            tileAdapter.performQuizAction(NavigationTarget.MyZoneActivity, context);
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String query = searchInput.getText().toString();
            // Only an empty field is ignored; any other text, including spaces alone, starts a
            // dictionary search.
            if (!query.isEmpty()) {
                SearchViewHelper.startDictionarySearch(query, searchInput, context, null);
            } 
        }
    };
    /**
     * Called only on a first launch. A tapped suggestion starts a search tagged "autocomplete",
     * while the keyboard search action starts an untagged one.
     */
    private void setupSearch(){
        searchInput.setAdapter(new AutoCompleteAdapter(context, R.layout.item_suggestion, AppConfig.autocompleteUrl, null));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchInput.setHorizontallyScrolling(false);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setLines(4);

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read back as a CursorAdapter, so AutoCompleteAdapter must be one
                // for this cast to succeed.
                String query  = SearchViewHelper.getSuggestionText(position, (androidx.cursoradapter.widget.CursorAdapter)searchInput.getAdapter());
                searchInput.setText(query);
                SearchViewHelper.startDictionarySearch(query, searchInput, context, "autocomplete");
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SearchViewHelper.startDictionarySearch(searchInput.getText().toString(), searchInput, context,null);
                }
                return false; // pass on to other listeners.
            }
        });
        // Focus moves to the welcome message so the search field does not start focused.
        searchInput.clearFocus();
        rootView.findViewById(R.id.ID_HOME_WELCOME_MESSAGE).requestFocus();
    }

    private void removePendingView() {
        if (pendingView != null && pendingView.getParent() != null) {
            ((ViewGroup)pendingView.getParent()).removeView(pendingView);
        }
    }
    /**
     * With a pending search, the home content is hidden and the dictionary opens for termOfTheDay,
     * which must already be set. Otherwise the content returns: teasers are rebuilt, the card
     * expands and views are re-enabled, the field is cleared, the view scrolls to the top and an
     * interstitial ad is preloaded.
     */
    public void submitSearch() {
        if (isPendingSearch) {
            contentView.setVisibility(View.GONE);
            tileAdapter.openDictionary(context, termOfTheDay.getTermToSearch());
            isPendingSearch = false;
        }else{
            contentView.setVisibility(View.VISIBLE);
            loadDynamicTiles();
            expand();
            searchInput.setText("");
            // Posted so the scroll runs after the layout changes above have been applied.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
            // The context must be a BaseActivity for this cast to succeed.
            InterstitialAdManager.getInstance((BaseActivity)context).preloadAd();
        }
    }
}
