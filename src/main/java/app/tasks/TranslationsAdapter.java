/*
 * Feeds a ListView of dictionary search results, turning each object in the shared items list into
 * a row according to its runtime class. getView asks getItemType for a ContentType and calls one
 * builder per type. Most builders either reuse the holder cached in a recycled view's tag or
 * inflate a layout, while the heavier result rows hand rendering to view classes such as
 * TranslationResultFromEnglishView. For free users given a native ad, getCount and getView insert
 * an ad row wherever position % 4 == 2 and shift the other positions back onto item indexes.
 * Builder exceptions are caught, logged to AnalyticsTracker and reported through an ErrorHolder,
 * so getView hides the broken row and the list keeps working.
 */
package app.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.BaseTermOfTheDayModel;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.SpanPropreties;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.PersonalQuizTeaserCreator;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.BlankWebView;
import com.elmerel.common.views.ExpandView;
import com.elmerel.common.views.GameButtonsBinder;
import com.elmerel.common.views.QuickLinksView;
import com.elmerel.dictionary.activities.DictionaryActivity;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.config.AppConfig;
import app.config2.ContentType;
import app.config2.WebServiceUrls;
import app.contracts.ListHolder;
import app.model.ListItem;
import app.model.Meaning;
import app.model.MeaningList;
import app.model.RelatedPhrases;
import app.model.SuggestionList;
import app.model.ContentTranslationResult;
import app.model.TutorialHelper;
import app.model.WordClickableSpan;
import app.model.WordEntry;
import app.R;
import app.text.SpanHelper;
import app.tooltip.ArrowDrawable;
import app.translation.english.view.PremiumView;
import app.translation.english.view.ProfessionalTranslationView;
import app.translation.english.view.QuizCardView;
import app.translation.english.view.QuizMetaView;
import app.translation.english.view.ReverseTranslationResultView;
import app.translation.english.view.TranslationResultFromEnglishView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter keeps the caller's list object itself, assigned in the constructors, so every count,
 * type lookup and bind reads the current contents of that list. The usual BaseAdapter rule
 * applies: after changing the list, the owner must notify the adapter.
 */
public class TranslationsAdapter extends BaseAdapter {

    /**
     * Shared with the caller. Each element's class decides its row type in getItemType, and every
     * position passed to a builder is an index into this list, already corrected for ad rows.
     */
    List<Object> items = null;
    /**
     * Used for inflation, resources, dialogs and starting activities. Several builders cast it to
     * Activity or BaseActivity, so it has to be one of those whenever such rows are shown.
     */
    final Context context;


    /**
     * The single ad loaded by the caller. While it is null, getCount adds no ad rows and getView
     * never builds an ad view, whatever interleaveAds says.
     */
    private NativeAd nativeAd;
    /**
     * Per-slot ad cache indexed by position / 4, filled lazily in getNativeAdView. It only ever
     * receives this.nativeAd, so each entry refers to that one ad. It stays null under the first
     * constructor.
     */
    private List<NativeAd> nativeAds;
    /**
     * The search text these results belong to. It is added to every error log and compared with
     * the term of the day in getWotdView.
     */
    private final String query;

    /**
     * This constructor leaves nativeAd null, so getCount adds no ad rows.
     */
    public TranslationsAdapter(Context context, int resource, List<Object> objects, String query) {
        // Only context, objects and query are kept from the arguments.
        this.context = context;
        this.items = objects;
        this.query = query;
    }

    /**
     * Ad-capable constructor. It keeps the native ad and starts an empty nativeAds cache that
     * getNativeAdView fills one slot at a time.
     */
    public TranslationsAdapter(DictionaryActivity context, int resource, List<Object> objects,
                               String query, NativeAd nativeAd) {
        this.context = context;
        this.items = objects;
        this.query = query;
        this.nativeAd = nativeAd;
        nativeAds = new ArrayList<NativeAd>();
    }

    String logTag = "TranslationsAdapter";
    /**
     * Per-item state for from-English rows, keyed by item index after the ad shift. An entry is
     * created on first bind and handed to render on every later bind, so whatever render stores in
     * the StateHolder outlives view recycling.
     */
    SparseArray<StateHolder> expandedStates = new SparseArray<StateHolder>();
    /**
     * Static, so Utilities.isFreeUser is read once when the class is initialised and the result is
     * shared by every adapter instance for the rest of the process.
     */
    private static boolean interleaveAds = Utilities.isFreeUser();

    /**
     * Returning false for every position means ListView treats no row as selectable or clickable.
     * All taps are handled by listeners inside the row views themselves.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * With ads, one extra row is added per three items, rounded down. For example, 9 items give 12
     * rows with ads at positions 2, 6 and 10, and 4 items give 5 rows with the ad at 2.
     */
    @Override
    public int getCount() {
        if (interleaveAds && nativeAd != null) {
            return items.size() + items.size() / 3;
        }

        return items.size();
    }

    /**
     * Indexes items directly, with no ad shift. getView remaps the position before any builder
     * calls this, so builders get real item indexes.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The row position doubles as the id, so an id names a slot rather than a particular result.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With ads on, only two recycle types are used: 1 for ad slots (position % 4 == 2) and 0 for
     * every other row. Without ads, the ContentType ordinal is used, so each kind of row gets its
     * own recycle pool.
     */
    @Override
    public int getItemViewType(int position) {
        if (interleaveAds) {
            return position % 4 == 2 ? 1 : 0;
        }
        return getItemType(position).ordinal();
    }

    /**
     * ListView needs every value returned by getItemViewType to be below this count. All
     * ContentType ordinals are, and so are 0 and 1 because the enum has many constants.
     */
    @Override
    public int getViewTypeCount() {
        return ContentType.values().length;
    }

    /**
     * Mutable out-parameter. The span builders return the text and also write here the offset
     * where the fifth entry begins; it stays 0, meaning no split, when there are four entries or
     * fewer.
     */
    class SplitPosition {
        int position = 0;
    }

    /**
     * The recycled view is treated as current only when its tag is this very controller; otherwise
     * the controller is attached to a newly built teaser card. Either way the returned row is the
     * controller's own content view, not convertView.
     */
    private View getTeaserView(final int position, View convertView, ViewGroup parent) {
        final PersonalQuizTeaserCreator.TeaserViewController viewController = (PersonalQuizTeaserCreator.TeaserViewController) getItem(position);

        if ((convertView == null) || (convertView.getTag() != viewController))
            viewController.attach(context, new QuizCardView(context, parent, R.layout.quiz_card_teaser));

        return viewController.getContentView();
    }

    /**
     * Checks run in order and the first matching class wins. An object that matches none of them
     * falls back to DICTIONARY_TO_ENGLISH.
     */
    private ContentType getItemType(int position) {
        Object item = items.get(position);
        ContentType type = ContentType.DICTIONARY_TO_ENGLISH;

        if (item instanceof WordEntry) {
            // The direction string is compared with the to-English resource text. Any other value
            // is handled as a from-English entry with the richer layout.
            WordEntry tmpEntry = (WordEntry) item;

            // Check if this is a from English result
            if (!tmpEntry.translationDirection.equals(context.getResources().getString(R.string.directionToEnglish))) {
                type = ContentType.DICTIONARY_FROM_ENGLISH;
            }
        } else if (item instanceof RelatedPhrases) {
            return ContentType.RELATED_PHRASES;
        } else if (item instanceof ContentTranslationResult) {
            // If it's a wikipedia result
            type = ContentType.WIKIPEDIA;
        } else if (item instanceof SuggestionList) {
            // If it's a suggestion
            type = ContentType.SUGGESTION;
        } else if (item instanceof ProfessionalTranslationView) {
            type = ContentType.MACHINE_TRANSLATE;
        } else if (item instanceof ListItem) {
            // Both kinds of tip are ListItem objects, and only the layout id tells them apart.
            // getView still sends both to getInfoTipView, which inflates whichever layout the item
            // names.
            if (((ListItem) item).layoutId == R.layout.info_tip_item) {
                type = ContentType.INFO_TIP;
            } else {
                type = ContentType.NO_ADS_TIP;
            }

        } else if (item instanceof ListHolder) {
            type = ContentType.AD_UNIT;
        } else if (item instanceof TutorialHelper) {
            type = ContentType.TUTORIAL_ITEM;
        } else if (item instanceof QuizMetaView) {
            type = ContentType.GAME_CARDS;
        } else if (item instanceof PersonalQuizTeaserCreator.TeaserViewController) {
            type = ContentType.MY_TRANSLATIONS_TEASER;
        } else if (item instanceof MeaningList) {
            type = ContentType.REVERSE_TRANSLATIONS;
        } else if (item instanceof BaseTermOfTheDayModel) {
            type = ContentType.WOTD;
        } else if (item instanceof QuickLinksView) {
            type = ContentType.QUICK_LINKS;
        } else if (item instanceof GameButtonsBinder) {
            type = ContentType.NAV_BAR;
        } else if (item instanceof BlankWebView) {
            type = ContentType.DISQUS;
        } else if (item instanceof PremiumView) {
            type = ContentType.PREMIUM;
        }

        return type;
    }

    /**
     * Order matters. Ad slots are served before the position is remapped, because after remapping
     * the number refers to items and no longer to list rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (nativeAd != null) {
            if (interleaveAds && getItemViewType(position) == 1) {
                return getNativeAdView(position,parent,convertView);
            }
        }

        if (interleaveAds && nativeAd != null) {
            // Maps a list row back to an item index by subtracting the ad rows before it. Row 3
            // gives 3 - 1 = 2, row 7 gives 7 - 2 = 5 and row 11 gives 11 - 3 = 8, while rows 2, 6
            // and 10 never get here.
            position = position - ((position + 1 ) / 4) ;
        }

        // The type is computed outside the try block, so an exception thrown by getItemType itself
        // leaves getView instead of being logged below.
        ContentType type = getItemType(position);
        // A recycled row may have been hidden by an earlier failure, so it is made visible again
        // before it is reused.
        if (convertView != null) {
            convertView.setVisibility(View.VISIBLE);
        }

        // Builders that catch their own exceptions get an ErrorHolder instead of throwing. A
        // non-null error after the switch hides the row.
        ErrorHolder errorHolder = null;
        Exception ex = null;

        try {

            switch (type) {
                case MACHINE_TRANSLATE:
                    rowView = getMachineTranslateView(position);
                    break;

                case DICTIONARY_TO_ENGLISH:
                    errorHolder = new ErrorHolder();
                    rowView = getTranslationToEnglishView(position, convertView, parent, R.layout.translation_to_english_item, errorHolder);
                    break;

                case DICTIONARY_FROM_ENGLISH:
                    errorHolder = new ErrorHolder();
                    rowView = getTranslationFromEnglishView(position, convertView, parent, R.layout.translation_from_english_item, errorHolder);
                    break;

                case WIKIPEDIA:
                    errorHolder = new ErrorHolder();
                    rowView = getWikipediaView(position, convertView, parent, R.layout.wikipedia_item, errorHolder);
                    break;

                case SUGGESTION:
                    errorHolder = new ErrorHolder();
                    rowView = getSuggestionView(position, convertView, parent, R.layout.suggestions_item, errorHolder);
                    break;

                case RELATED_PHRASES:
                case REVERSE_TRANSLATIONS:
                    errorHolder = new ErrorHolder();
                    rowView = getRelatedPhrasesView(position, convertView, parent, R.layout.related_phrases_item, errorHolder);
                    break;

                case INFO_TIP:
                case NO_ADS_TIP:
                    rowView = getInfoTipView(position, convertView, parent);
                    break;
                case AD_UNIT:
                    rowView = getAdUnitView(position, convertView, parent);
                    break;
                case TUTORIAL_ITEM:
                    rowView = getTutorialView(position, convertView, parent);
                    break;

                case GAME_CARDS:
                    rowView = getGameCardView(position);
                    break;

                case MY_TRANSLATIONS_TEASER:
                    rowView = getTeaserView(position, convertView, parent);
                    break;

                case WOTD:
                    rowView = getWotdView(position, parent);
                    break;

                case QUICK_LINKS:
                    rowView = getQuickLinksView(position);
                    break;
                case NAV_BAR:
                    rowView = getNavBarView(position);
                    break;
                case DISQUS:
                    rowView = getDisqusView(position);
                    break;
                case PREMIUM:
                    rowView = getPremiumView(position);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a builder or from a cast reaches this catch. It is logged
            // locally, reported to AnalyticsTracker together with the query, and the partial row
            // is hidden rather than shown half-filled.
            ex = e;
            Log.e("getView", "Error getting view for results_listview_item. Error=" + ex.toString() + " item type= " + type.toString());
            AnalyticsTracker.logFatal(context, "Error getting view for results_listview_item. Error=" + ex.toString() + " Query= " + query + " item type= " + type.toString());

            if (rowView != null) {
                rowView.setVisibility(View.GONE);
            }
        }

        // ListView cannot take a null row, so an empty View is returned instead and the type is
        // reported. Otherwise, a row whose builder recorded an error is returned but set GONE, so
        // it takes no space.
        if (rowView == null) {
            AnalyticsTracker.logFatal(context, "Returning null view: " + type.name());
            rowView = new View(context);
        } else if ((errorHolder != null) && (errorHolder.error != null) && (rowView != null)) {
            rowView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Builds or reuses an ad row. A recycled view with a tag carries a NativeAdHolder; otherwise
     * native_ad_item is inflated and tagged. The ad comes from nativeAds at index position / 4, so
     * rows 2, 6 and 10 use slots 0, 1 and 2. A slot not yet cached gets this.nativeAd appended.
     */
    private View getNativeAdView(int position, ViewGroup parent, View convertView) {
        NativeAd nativeAd = null;
        NativeAdHolder holder;
        // Only ad rows use view type 1 when ads are interleaved, so a tagged convertView passed to
        // this method comes from an earlier call to it.
        if (convertView != null && convertView.getTag() != null ) {
            holder =  (NativeAdHolder) convertView.getTag();
        }  else {
            NativeAdView adView = (NativeAdView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ad_item, parent, false);
            MediaView mediaView = adView.findViewById(R.id.adMediaView);
            TextView headlineView = adView.findViewById(R.id.adHeadline);
            TextView bodyView = adView.findViewById(R.id.adBody);
            Button callToActionView = adView.findViewById(R.id.adCallToAction);
            ImageView iconView = adView.findViewById(R.id.adIcon);
            TextView priceView = adView.findViewById(R.id.adPrice);
            RatingBar starRatingView = adView.findViewById(R.id.adStarRating);
            TextView advertiserView = adView.findViewById(R.id.adAdvertiser);
            holder = new NativeAdHolder();
            holder.adView = adView;
            convertView = adView;
            convertView.setTag(holder);

        }
        // Ads are cached per slot, so a slot finds the same ad again when it scrolls back into
        // view.
        if (nativeAds != null) {
                int adIndex = position / 4;
                if (nativeAds.size() > adIndex ) {
                    nativeAd = nativeAds.get(adIndex);
                } else {
                    nativeAd = this.nativeAd;
                    this.nativeAds.add(nativeAd);
                }
            } else {
                nativeAd= this.nativeAd;
                nativeAds.add(nativeAd);
            }

            // Asset views are first registered on the NativeAdView and then filled from the ad.
            // setNativeAd comes last, after every asset is in place.
            if (nativeAd != null) {


                // Set the media view.
                holder.adView.setMediaView(holder.adView.findViewById(R.id.adMediaView));

                // Set other ad assets.
                holder.adView.setHeadlineView(holder.adView.findViewById(R.id.adHeadline));
                holder.adView.setBodyView(holder.adView.findViewById(R.id.adBody));
                holder.adView.setCallToActionView(holder.adView.findViewById(R.id.adCallToAction));
                holder.adView.setIconView(holder.adView.findViewById(R.id.adIcon));
                holder.adView.setPriceView(holder.adView.findViewById(R.id.adPrice));
                holder.adView.setStarRatingView(holder.adView.findViewById(R.id.adStarRating));
                holder.adView.setStoreView(holder.adView.findViewById(R.id.adStore));
                holder.adView.setAdvertiserView(holder.adView.findViewById(R.id.adAdvertiser));

                ((TextView) holder.adView.getHeadlineView()).setText(nativeAd.getHeadline());

                holder.adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

                // These assets may be missing, so check before trying to display them.
                if (nativeAd.getBody() == null) {
                    // Missing text assets use INVISIBLE, which keeps their space in the layout. A
                    // missing icon below uses GONE, which frees its space instead.
                    holder.adView.getBodyView().setVisibility(View.INVISIBLE);
                } else {
                    holder.adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) holder.adView.getBodyView()).setText(nativeAd.getBody());
                }

                if (nativeAd.getCallToAction() == null) {
                    holder.adView.getCallToActionView().setVisibility(View.INVISIBLE);
                } else {
                    holder.adView.getCallToActionView().setVisibility(View.VISIBLE);
                    ((Button) holder.adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }

                if (nativeAd.getIcon() == null) {
                    holder.adView.getIconView().setVisibility(View.GONE);
                } else {
                    ((ImageView) holder.adView.getIconView()).setImageDrawable(
                            nativeAd.getIcon().getDrawable());
                    holder.adView.getIconView().setVisibility(View.VISIBLE);
                }

                if (nativeAd.getPrice() == null) {
                    holder.adView.getPriceView().setVisibility(View.INVISIBLE);
                } else {
                    holder.adView.getPriceView().setVisibility(View.VISIBLE);
                    ((TextView) holder.adView.getPriceView()).setText(nativeAd.getPrice());
                }

                if (nativeAd.getStore() == null) {
                    holder.adView.getStoreView().setVisibility(View.INVISIBLE);
                } else {
                    holder.adView.getStoreView().setVisibility(View.VISIBLE);
                    ((TextView) holder.adView.getStoreView()).setText(nativeAd.getStore());
                }

                if (nativeAd.getStarRating() == null) {
                    holder.adView.getStarRatingView().setVisibility(View.INVISIBLE);
                } else {
                    ((RatingBar) holder.adView.getStarRatingView())
                            .setRating(nativeAd.getStarRating().floatValue());
                    holder.adView.getStarRatingView().setVisibility(View.VISIBLE);
                }

                if (nativeAd.getAdvertiser() == null) {
                    holder.adView.getAdvertiserView().setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) holder.adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                    holder.adView.getAdvertiserView().setVisibility(View.VISIBLE);
                }

                // Bind the populated view to this native ad.
                holder.adView.setNativeAd(nativeAd);

            // Get the video controller for the ad.
            VideoController vc = nativeAd.getMediaContent().getVideoController();

            // Only ads with video content get lifecycle callbacks, and the onVideoEnd override
            // just calls the default behaviour.
            if (vc.hasVideoContent()) {
                // Register lifecycle callbacks with the video controller.
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        super.onVideoEnd();
                    }
                });
            }
        }
        // This is either the recycled ad row or the one just inflated, now bound to the slot's ad.
        return convertView;
    }

    /**
     * The QuizMetaView item builds its own row from the context, and the recycled convertView is
     * not passed to it.
     */
    private View getGameCardView(int position) {
        QuizMetaView quizMetaView = (QuizMetaView)getItem(position);
        return quizMetaView.getView(context);
    }

    /**
     * The ProfessionalTranslationView item builds its own row, and convertView plays no part in
     * it.
     */
    private View getMachineTranslateView(final int position) {
        ProfessionalTranslationView professionalTranslationView = (ProfessionalTranslationView) getItem(position);
        return professionalTranslationView.getView(context);


    }

    /**
     * The item is given this adapter before its view is requested. The row comes entirely from the
     * TutorialHelper, with no recycling.
     */
    private View getTutorialView(int position, View convertView, ViewGroup parent) {
        TutorialHelper item = (TutorialHelper) getItem(position);
        item.setAdapter(this);
        return item.getView();
    }

    /**
     * Ad-unit rows work the same way: the ListHolder receives the adapter first and then supplies
     * its own view.
     */
    private View getAdUnitView(int position, View convertView, ViewGroup parent) {
        ListHolder item = (ListHolder) getItem(position);
        item.setAdapter(this);
        return item.getView();
    }

    /**
     * A new nav_bar layout is inflated on every call, without a parent and without recycling, and
     * given a 45 dp minimum height. sidePadding is truncated from getDimension, while the bottom
     * margin comes already rounded from getDimensionPixelSize; both go to the GameButtonsBinder.
     */
    private View getNavBarView(int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.nav_bar, null);
        view.setMinimumHeight((int) Utilities.dpToPx(context,45));
        final int sideMargin = (int) context.getResources().getDimension(R.dimen.sidePadding);
        final int lowerSideMarget = context.getResources().getDimensionPixelSize(R.dimen.navBarBottomMargin);
        GameButtonsBinder gameButtonsBinder = (GameButtonsBinder) getItem(position);
        gameButtonsBinder.bind(view, sideMargin, lowerSideMarget);
        return view;
    }

    /**
     * A missing or empty sentence yields a blank View, so the row shows nothing. When the term of
     * the day equals the current query, the card is returned before any click listener is set, so
     * tapping it does nothing while that term's results are on screen.
     */
    private View getWotdView(int position, ViewGroup parent) {
        final BaseTermOfTheDayModel model = (BaseTermOfTheDayModel) getItem(position);
        if (model.getSentenceToShow() == null || model.getSentenceToShow().isEmpty()) {
            return new View(context);
        }

        View wotdView = LayoutInflater.from(context).inflate(R.layout.wotd_item, null);

        TextView sentenceVIew = (TextView) wotdView.findViewById(R.id.wotdSentence);

        Utilities.setTermOfTheDayText(model, sentenceVIew);

        TextView dayOfMonthTextView = (TextView) wotdView.findViewById(R.id.wotdDayOfMonth);

        char c = (char) (63 + Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        dayOfMonthTextView.setText(Character.toString(c));

        if (query.equals(model.getTermToSearch())) {
            return wotdView;
        }

        View wotdButton = wotdView.findViewById(R.id.wotdCardButton);

        wotdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts a fresh search for the term. DictionaryActivity is resolved by class name
                // and given the search action and the query extra, and ApplicationData's current
                // search is set before startActivity runs.
                AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.results, AnalyticsTracker.EventNames.wotdClick);
                Intent intent = Utilities.createIntentByName(context, "com.elmerel.dictionary.activities.DictionaryActivity", true);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra("WITH_INTERSTITAL_AD_INTENT_EXTRA", false);
                intent.putExtra("caller", "WOTDFromDictionary");
                ApplicationData.getInstance().currentDictionrySearch = model.getTermToSearch();
                context.startActivity(intent.putExtra("query", model.getTermToSearch()));
            }
        });
        Utilities.RippleHelper.applyRippleStyle(context, wotdButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        return wotdView;
    }

    /**
     * The QuickLinksView item is itself the row. Each time it is shown it gets 6 dp side padding,
     * with the itemBottomPadding dimension applied as its bottom padding.
     */
    private View getQuickLinksView(int position) {
        QuickLinksView quickLinksView = (QuickLinksView) getItem(position);
        final int leftMargin = context.getResources().getDimensionPixelSize(R.dimen.itemBottomPadding);
        final int normal = (int) Utilities.dpToPx(context, 6);

        quickLinksView.setPadding(normal, 0, normal, leftMargin);
        return quickLinksView;
    }

    /**
     * The same BlankWebView object is returned every time this position is bound. It is padded
     * with sidePadding on both sides and itemBottomPadding below.
     */
    private View getDisqusView(int position) {
        BlankWebView disqusWebView = (BlankWebView) getItem(position);
        final int leftMargin = context.getResources().getDimensionPixelSize(R.dimen.itemBottomPadding);
        int padding = (int) context.getResources().getDimension(R.dimen.sidePadding);
        disqusWebView.setPadding(padding, 0, padding, leftMargin);
        return disqusWebView;
    }

    /**
     * The PremiumView item supplies its own row.
     */
    private View getPremiumView(int position) {
        PremiumView premiumView = (PremiumView) getItem(position);
        return premiumView.getView();
    }


    /**
     * Inflates the layout named by the item's layoutId, so info tips and no-ads tips share this
     * code while using different layouts. Child views are cached in an InfoTipHolder kept in the
     * view tag. On failure the exception is logged and the current view is returned unchanged.
     */
    private View getInfoTipView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            ListItem item = (ListItem) items.get(position);
            InfoTipHolder acct;

            if ((convertView == null) || (convertView.getTag() != new InfoTipHolder())) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(item.layoutId, parent,
                        false);
                TextView subTitleTextView = (TextView) view.findViewById(R.id.infoTipText);
                SpecialCharsTextView fontIcon = (SpecialCharsTextView) view.findViewById(R.id.infoTipFontIcon);
                acct = new InfoTipHolder();

                acct.textView = subTitleTextView;
                acct.iconTextView = fontIcon;
                view.setTag(acct);
                acct.iconView = (ImageView) view.findViewById(R.id.infoTipIcon);
                acct.subtitleView = (TextView) view.findViewById(R.id.infoTipTitle);
            } else {
                acct = (InfoTipHolder) convertView.getTag();
                view = convertView;
            }

            acct.textView.setText(item.text);

            // A font-icon string takes priority over a drawable, and exactly one of the two icon
            // views ends up visible.
            if (item.icon != null) {
                acct.iconTextView.setText(item.icon);
                acct.iconTextView.setVisibility(View.VISIBLE);
                acct.iconView.setVisibility(View.GONE);
            } else {
                acct.iconView.setImageDrawable(item.drawableIcon);
                acct.iconTextView.setVisibility(View.GONE);
                acct.iconView.setVisibility(View.VISIBLE);
            }

            // The inflated layout may have no infoTipTitle, in which case findViewById returned
            // null and the title step is skipped.
            if (acct.subtitleView != null) {
                acct.subtitleView.setText(item.title);
            }

            // The item's listener goes to a child tagged "btn" when the layout has one, and
            // otherwise to the whole row.
            if (item.listener != null) {
                View btn = view.findViewWithTag("btn");
                if (btn == null) btn = view;
                btn.setOnClickListener(item.listener);
            }
        } catch (Exception ex) {
            AnalyticsTracker.logException(context, ex);
            Log.e(logTag, "Error on getViewInfoTip. Exception='" + ex.toString() + "'");
        }

        return view;
    }

    /**
     * Serves both RelatedPhrases and MeaningList items with one layout. The list becomes one
     * clickable span, and with more than four entries it is split into a primary text and a
     * secondary text, which the ExpandView shows or hides.
     */
    private View getRelatedPhrasesView(final int position, View convertView, final ViewGroup parent, int layoutId, ErrorHolder errorHolder) {
        View view = convertView;
        try {
            // ViewHolder variables
            RelatedPhrasesHolder acct = null;

            // If the passed in convertView is null, we need to inflate
            // A new view. Otherwise, we have a recycled view that we
            // Can re-use.
            if ((convertView == null) || (convertView.getTag() != new RelatedPhrasesHolder())) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                view = inflater.inflate(layoutId, parent,
                        false);

                acct = new RelatedPhrasesHolder();
                acct.primaryText = (TextView) view.findViewById(R.id.relatedPhrasesPrimaryText);
                acct.secondaryText = (TextView) view.findViewById(R.id.relatedPhrasesSecondaryText);
                acct.container = view.findViewById(R.id.relatedPhrasesContainer);
                acct.expandView = (ExpandView) view.findViewById(R.id.expandView);
                final TextView secondary = acct.secondaryText;
                // The secondary text follows the ExpandView: it is visible when expanded and GONE
                // when collapsed.
                acct.expandView.setListener(new ExpandView.OnExpandChangeListener() {
                    @Override
                    public void onExpandChanged(boolean expanded) {
                        secondary.setVisibility(expanded? View.VISIBLE: View.GONE);
                    }
                });

                // Cache the account object in the tag for later retrieval.
                view.setTag(acct);
            } else {
                // If we are reusing a view, we don't need to reinflate and we can
                // Use the existing account variable to set the new row item
                acct = (RelatedPhrasesHolder) convertView.getTag();
                view = convertView;
            }

            acct.container.setVisibility(View.VISIBLE);
            Object item = items.get(position);
            SpannableString span = null;

            SplitPosition splitPosition = new SplitPosition();

            // RelatedPhrases are joined with "\r\n" and use "L2" as the language to remove. A
            // MeaningList goes through buildReverseTranslations and also replaces the title with
            // the reverse-translations string.
            if (item instanceof RelatedPhrases) {
                span = buildSpannableList(((RelatedPhrases) item).RelatedPharses, "\r\n", "RelatedPhrases", "L2", splitPosition);
            } else if (item instanceof MeaningList) {
                span = buildReverseTranslations(((MeaningList) item).list, splitPosition);
                TextView titleView = (TextView) view.findViewById(R.id.relatedPhrasesTitle);
                titleView.setText(context.getString(R.string.reverseTranslationsTitle));
            }



            // Worked split: the entries a, bb, c, d and e joined by "\r\n" put the fifth entry at
            // offset 13. The primary text is then 0 to 11, which drops the two-character separator
            // before e, and the secondary text runs from 13 to the end. The - 2 matches the "\r\n"
            // used by both builders.
            if (splitPosition.position == 0) {
                Utilities.setLinkText(span, acct.primaryText);
                acct.expandView.setVisibility(View.GONE);
            } else {
                Utilities.setLinkText((SpannableString) span.subSequence(0, splitPosition.position - 2), acct.primaryText);
                Utilities.setLinkText((SpannableString) span.subSequence(splitPosition.position, span.length()), acct.secondaryText);
                acct.expandView.setVisibility(View.VISIBLE);
            }
            // setLineSpacing(1, 1.2f) adds one pixel plus a 1.2 multiplier to the spacing of both
            // text parts.
            acct.primaryText.setLineSpacing(1,1.2f);
            acct.secondaryText.setLineSpacing(1,1.2f);


        } catch (Exception ex) {
            AnalyticsTracker.logException(context, ex, "getViewRelatedPharses exception Query = " + query);
            Log.e(logTag, "Error on getViewRelatedPharses. Exception='" + ex.toString() + "'");
            // Recording the error makes getView hide this row.
            errorHolder.error = ex;
        }

        return view;
    }

    /**
     * Joins the suggestion words with ", " into one clickable span, using the list's own language
     * to remove. It then sets the header from HTML and paints the chips layout with the
     * suggestions background. On failure the view is hidden here as well as through the
     * ErrorHolder.
     */
    private View getSuggestionView(final int position, View convertView, final ViewGroup parent, int layoutId, ErrorHolder errorHolder) {
        View view = convertView;
        try {
            // ViewHolder variables
            SuggestionHolder acct = null;

            // If the passed in convertView is null, we need to inflate
            // A new view. Otherwise, we have a recycled view that we
            // Can re-use.
            if ((convertView == null) || ((convertView != null) && (convertView.getTag() != new SuggestionHolder()))) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                view = inflater.inflate(layoutId, parent,
                        false);
                TextView textView = (TextView) view.findViewById(R.id.suggestionsText);
                TextView headerTextView = (TextView) view.findViewById(R.id.suggestionsHeader);
                acct = new SuggestionHolder();
                acct.titleView = textView;
                acct.chipsLayout = (LinearLayout) view.findViewById(R.id.suggestionsLayout);
                acct.headerView = headerTextView;

                // Cache the account object in the tag for later retrieval.
                view.setTag(acct);
            } else {
                // If we are reusing a view, we don't need to reinflate and we can
                // Use the existing account variable to set the new row item
                acct = (SuggestionHolder) convertView.getTag();
                view = convertView;
            }

            final SuggestionHolder holder = acct;

            SuggestionList suggestionList = (SuggestionList) items.get(position);
            List<SpanPropreties> stringSpans = new ArrayList<SpanPropreties>();

            // The split offset is not needed here, so a throwaway SplitPosition is passed and
            // every suggestion stays in one text.
            final SpannableString span = buildSpannableList(suggestionList.suggestionObjects, ", ", "Suggestions", suggestionList.languageToRemove, new SplitPosition());
            Utilities.setLinkText(span, holder.titleView);
            holder.headerView.setText(Html.fromHtml(suggestionList.header));
            // Keeps the current SuggestionList attached to the title view through its tag.
            holder.titleView.setTag(suggestionList);
            Utilities.setBackgroundCompat(holder.chipsLayout,  context.getResources().getDrawable(R.drawable.suggestionsBackground));

        } catch (Exception ex) {
            AnalyticsTracker.logException(context, ex, "getViewSuggestions exception Query = " + query);
            Log.e(logTag, "Error on getViewSuggestions. Exception='" + ex.toString() + "'");
            view.setVisibility(View.GONE);
            errorHolder.error = ex;
        }

        return view;
    }

    /**
     * Builds the full entry for a word translated from English. On inflate, every child view is
     * looked up once and handed to a TranslationResultFromEnglishView, which becomes the tag. Each
     * call then sets that view's result to the current WordEntry and renders it with the item's
     * StateHolder.
     */
    private View getTranslationFromEnglishView(final int position, View convertView, final ViewGroup parent, int layoutId, ErrorHolder errorHolder) {
        View view = convertView;
        try {
            // ViewHolder variables
            TranslationResultFromEnglishView acct = null;

            // If the passed in convertView is null, we need to inflate
            // A new view. Otherwise, we have a recycled view that we
            // Can re-use.
            if (convertView == null || (convertView != null && convertView.getTag() != new TranslationResultFromEnglishView())) {
                LayoutInflater inflater = LayoutInflater.from(context);

                view = inflater.inflate(layoutId, parent,
                        false);

                TextView definitionTextView = (TextView) view.findViewById(R.id.titleText);
                final LinearLayout meaningSpans = (LinearLayout) view.findViewById(R.id.meaningsLayout);
                EditText wordInput = (EditText) view.findViewById(R.id.wordInput);

                LinearLayout translationsWrapper = (LinearLayout) view.findViewById(R.id.translationsWrapper);
                SpecialCharsTextView wordTextView = (SpecialCharsTextView) view.findViewById(R.id.wordText);
                SpecialCharsTextView wordTranslationTextView = (SpecialCharsTextView) view.findViewById(R.id.wordTranslationText);
                SpecialCharsTextView wordPronunctionTextView = (SpecialCharsTextView) view.findViewById(R.id.pronunciationText);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                TextView messageTextView = (TextView) view.findViewById(R.id.messageText);
                RelativeLayout pronunciationLayout = (RelativeLayout) view.findViewById(R.id.pronunciationLayout);
                TextView fullTranslationsTextView = (TextView) view.findViewById(R.id.fullTranslationsText);
                ImageView soundButton = (ImageView) view.findViewById(R.id.soundButton);
                TextView inflectionsTextView = (TextView) view.findViewById(R.id.inflectionsText);
                ViewGroup imageGallery = (ViewGroup) view.findViewById(R.id.imageGallery);
                TextView usageNotesTextView = (TextView) view.findViewById(R.id.usageNotesText);
                View wotdButton = view.findViewById(R.id.resultWotdButton);

                View translateButton = view.findViewById(R.id.translateButton);

                ViewGroup synonymAntonymsContainer = (ViewGroup) view.findViewById(R.id.synonymsContainer);

                acct = new TranslationResultFromEnglishView(parent, (WordEntry) items.get(position), context, definitionTextView,
                        meaningSpans, wordTextView, wordTranslationTextView, wordPronunctionTextView, wordInput, translationsWrapper, progressBar,
                        messageTextView, pronunciationLayout, soundButton, inflectionsTextView, imageGallery, usageNotesTextView, wotdButton,
                        translateButton, 0, synonymAntonymsContainer);

                view.setTag(acct);
            } else {
                // If we are reusing a view, we don't need to reinflate and we can
                // Use the existing account variable to set the new row item
                acct = (TranslationResultFromEnglishView) convertView.getTag();
                view = convertView;
            }

            // State is created lazily per item index and is never removed, so it lasts as long as
            // the adapter does.
            if (expandedStates.get(position) == null) {
                expandedStates.put(position, new StateHolder());
            }

            acct.result = (WordEntry) items.get(position);

            acct.render(expandedStates.get(position));

            // The star tooltip is considered only while SpanHelper.dismissed is false, the
            // starTipShownCount preference is below 2 and the row is one of the first two items.
            // Free users only get SpanHelper.overlayShown set, while paid users get showStarTip,
            // which sets dismissed at once so later rows skip the tooltip.
            int i = SharedPrefsHelper.getIntOrDefault("starTipShownCount", 0);
            if (!SpanHelper.dismissed && i < 2) {
                if (position < 2) {
                    if (Utilities.isFreeUser()) {
                        SpanHelper.overlayShown = true;
                    } else {
                        showStarTip(view);
                    }
                }
            }
        } catch (Exception ex) {
            AnalyticsTracker.logException(context, ex, "getViewTranslationFromEnglish exception Query = " + query);
            Log.e(logTag, "Error on getViewTranslationFromEnglish. Exception='" + ex.toString() + "'");
            errorHolder.error = ex;
        }

        return view;
    }

    /**
     * Counterpart for words translated into English. A ReverseTranslationResultView holds the
     * title, pronunciation, meanings and image views, and is rendered with a null state, so
     * expandedStates is never used for these rows.
     */
    private View getTranslationToEnglishView(final int position, View convertView, final ViewGroup parent, int layoutId, ErrorHolder errorHolder) {
        View view = convertView;
        try {
            // ViewHolder variables
            ReverseTranslationResultView acct = null;

            // If the passed in convertView is null, we need to inflate
            // A new view. Otherwise, we have a recycled view that we
            // Can re-use.
            if ((convertView == null) || ((convertView != null) && (convertView.getTag() != new ReverseTranslationResultView()))) {
                LayoutInflater inflater = LayoutInflater.from(context);

                view = inflater.inflate(layoutId, parent,
                        false);

                TextView singleMeaningTextView = (TextView) view.findViewById(R.id.titleText);
                SpecialCharsTextView soundButton = (SpecialCharsTextView) view.findViewById(R.id.pronunciationText);
                LinearLayout linkSpans = (LinearLayout) view.findViewById(R.id.meaningsLayout);
                LinearLayout imageLayout = (LinearLayout) view.findViewById(R.id.imageLayout);

                acct = new ReverseTranslationResultView((WordEntry) items.get(position), context, singleMeaningTextView, linkSpans,
                        imageLayout, soundButton);

                // Cache the account object in the tag for later retrieval.
                view.setTag(acct);
            } else {
                // If we are reusing a view, we don't need to reinflate and we can
                // Use the existing account variable to set the new row item
                acct = (ReverseTranslationResultView) convertView.getTag();
                view = convertView;
            }

            acct.result = (WordEntry) items.get(position);
            acct.render(null);
        } catch (Exception ex) {
            AnalyticsTracker.logException(context, ex, " getViewTranslationToEnglish exception Query = " + query);
            Log.e(logTag, "Error on getViewTranslationToEnglish. Exception='" + ex.toString() + "'");
            errorHolder.error = ex;
        }

        return view;
    }

    /**
     * Shows a content translation result: the source and target titles, the content text and a
     * further-info link. The link uses the source title when the source language equals
     * wikipediaCounterLanguage, and the target title otherwise.
     */
    private View getWikipediaView(final int position, View convertView, final ViewGroup parent, int layoutId, ErrorHolder errorHolder) {
        View view = convertView;
        try {
            WikipediaHolder acct = null;

            // If the passed in convertView is null, we need to inflate
            // A new view. Otherwise, we have a recycled view that we
            // Can re-use.
            if ((convertView == null) || ((convertView != null) && (convertView.getTag() != new WikipediaHolder()))) {
                LayoutInflater inflater = LayoutInflater.from(context);

                view = inflater.inflate(layoutId, parent,
                        false);
                ImageView thumbnailImageView = (ImageView) view
                        .findViewById(R.id.wikipediaThumbnail);
                ImageView flagImageView = (ImageView) view
                        .findViewById(R.id.wikipediaFlag);
                TextView wikipediaToTitleTextView = (TextView) view
                        .findViewById(R.id.wikipediaToTitle);
                TextView contentTextView = (TextView) view
                        .findViewById(R.id.wikipediaContent);
                TextView linkTextView = (TextView) view.findViewById(R.id.wikipediaLink);
                TextView fromTextView = (TextView) view.findViewById(R.id.titleText);

                acct = new WikipediaHolder();
                acct.fromTitleView = fromTextView;
                acct.thumbnailView = thumbnailImageView;
                acct.flagView = flagImageView;
                acct.toTitleView = wikipediaToTitleTextView;
                acct.contentView = contentTextView;
                acct.linkView = linkTextView;
                view.setTag(acct);
            } else {
                acct = (WikipediaHolder) convertView.getTag();
                view = convertView;
            }

            ContentTranslationResult c = (ContentTranslationResult) items.get(position);

            String toTitle = c.getToTitle();
            String fromTitle = c.getFromTitle();

            // With Spanish as the local language, or English as the source, the thumbnail is shown
            // and the source title is left-aligned. Any other case shows the flag and right-aligns
            // the title.
            if ((AppConfig.localLanguage == Language.Spanish)
                    || (c.getFromLanguage().equals("en"))) {
                acct.thumbnailView.setVisibility(View.VISIBLE);
                acct.fromTitleView.setGravity(Gravity.LEFT);
            } else {
                acct.flagView.setVisibility(View.VISIBLE);
                acct.fromTitleView.setGravity(Gravity.RIGHT);
            }

            acct.fromTitleView.setText(fromTitle);

            acct.toTitleView.setText(toTitle);
            acct.contentView.setText(c.getContent());

            // Bind clickspan link
            bindLink(c.getFromLanguage().equals(WebServiceUrls.wikipediaCounterLanguage)
                            ? fromTitle
                            : toTitle, WebServiceUrls.wikipediaCounterLanguage,
                    acct.linkView);
        } catch (Exception ex) {
            // Recording the error makes getView hide this row.
            AnalyticsTracker.logException(context, ex, "getViewWikipedia exception Query = " + query);
            Log.e(logTag, "Error on getViewWikipedia. Exception='" + ex.toString() + "'");
            errorHolder.error = ex;
        }

        return view;
    }

    /**
     * Holder for a suggestions row, cached in the view tag so rebinding needs no findViewById
     * calls.
     */
    static class SuggestionHolder {
        TextView titleView;
        LinearLayout chipsLayout;
        public TextView headerView;
    }

    /**
     * Holder for a related-phrases or reverse-translations row. It keeps the two text parts and
     * the ExpandView that toggles the second part.
     */
    static class RelatedPhrasesHolder {
        TextView primaryText;
        TextView secondaryText;
        View container;
        public ExpandView expandView;
    }

    /**
     * Free-form per-item state keyed by string. It is stored in expandedStates and handed to
     * TranslationResultFromEnglishView.render each time the row is bound.
     */
    public static class StateHolder {
        public HashMap<String,Object> entries = new HashMap<String, Object>();
    }

    /**
     * Holder for a content translation row. Only one of thumbnailView and flagView is made
     * visible, chosen by language in getWikipediaView.
     */
    static class WikipediaHolder {
        ImageView thumbnailView;
        ImageView flagView;
        TextView fromTitleView;
        TextView toTitleView;
        TextView contentView;
        TextView linkView;
    }

    /**
     * Holder for an info-tip row. subtitleView may be null when the layout has no title view.
     */
    static class InfoTipHolder {
        TextView subtitleView;
        TextView textView;
        SpecialCharsTextView iconTextView;
        ImageView iconView;
    }

    /**
     * Tag of an ad row. It keeps the NativeAdView whose registered asset views are refilled for
     * each ad.
     */
    static class NativeAdHolder  {
        NativeAdView adView;
    }

    /**
     * Out-parameter that lets a builder return its view and still report a caught exception to
     * getView.
     */
    private static class ErrorHolder {
        Exception error;
    }

    /**
     * Joins the entries with the splitter, wraps each entry but not its separator in a
     * WordClickableSpan, and drops the trailing separator. For example, cat and dog with ", "
     * build "cat, dog, ", which is trimmed to "cat, dog" with spans 0 to 3 and 5 to 8. An empty
     * list makes the end index negative, so substring throws and the caller records the error.
     */
    private SpannableString buildSpannableList(List<String> list, String splitter, String spanClickedType,
                                               String languageToRemove, SplitPosition splitPosition) {
        int count = 0;
        StringBuilder stringBuilder = new StringBuilder();
        List<SpanPropreties> stringSpans = new ArrayList<SpanPropreties>();
        for(String listItem : list) {
            // Captured before the fifth entry is appended, so the offset marks where that entry
            // starts.
            if (count == 4) {
                splitPosition.position = stringBuilder.length();
            }
            String text = listItem + splitter;
            SpanPropreties span = new SpanPropreties();
            span.SpanClickable = new WordClickableSpan(listItem, context, spanClickedType, languageToRemove);
            span.StartIndex = stringBuilder.length();
            stringBuilder.append(text);
            // EndIndex stops before the separator just appended, so separators are never part of a
            // clickable span.
            span.EndIndex = stringBuilder.length() - splitter.length();
            stringSpans.add(span);
            ++count;
        }
        String string = stringBuilder.toString();
        int length = splitter.length();
        // Every span ends at or before the trimmed length, because only the last separator is cut
        // off.
        SpannableString spannableString = new SpannableString(string.substring(0, stringBuilder.length() - length));
        for (SpanPropreties property : stringSpans) {
            spannableString.setSpan(property.SpanClickable, property.StartIndex, property.EndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }


    /**
     * Each line is a meaning's display text, followed by " - " and its translation, with
     * semicolons turned into commas, when it has one. The clickable range comes from
     * SpanHelper.parseSegment, which is given the display text and the offset where its line
     * starts. Each span searches for the segment's text with "L2" as the language to remove.
     */
    private SpannableString buildReverseTranslations(List<Meaning> list, SplitPosition splitPosition) {
        int count = 0;
        StringBuilder stringBuilder = new StringBuilder();
        List<SpanHelper.TextSegment> stringSpans = new ArrayList<SpanHelper.TextSegment>();
        for(Meaning meaning : list) {
            // Same fifth-entry rule as buildSpannableList. getRelatedPhrasesView cuts two
            // characters before this offset, matching the "\r\n" line ending.
            if (count == 4) {
                splitPosition.position = stringBuilder.length();
            }
            SpanHelper.TextSegment segment = SpanHelper.parseSegment(meaning.getDisplayText(), stringBuilder.length(), false);
            String text = meaning.getDisplayText() + (meaning.hasTrasnlation() ? " - " + meaning.getTranslation().replace(';',',') : "") + "\r\n";
            stringBuilder.append(text);
            stringSpans.add(segment);
            ++count;
        }
        // Drop the trailing "\r\n"
        final int length = 2;
        // An empty list makes the end -2, so subSequence throws and the calling builder records
        // the error.
        SpannableString spannableString = new SpannableString(stringBuilder.subSequence(0, stringBuilder.length() - length));
        for (SpanHelper.TextSegment segment: stringSpans) {
            spannableString.setSpan(new WordClickableSpan(segment.text, context, "ReverseTranslationType", "L2"), segment.start, segment.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }



    /**
     * The URL is built only for a non-empty title, and the link view is tagged and made visible
     * only when that URL is non-empty. The click listener is attached in every case and reads the
     * URL from the tag.
     */
    private void bindLink(String link, String languageToRemove, TextView targetView) {
        String url = "";
        if (link.length() != 0) {
            url = SpanHelper.buildUrl(context, link, languageToRemove);
            if (url.length() != 0) {
                targetView.setTag(url);
                targetView.setVisibility(View.VISIBLE);
            }
        }
        targetView.setOnClickListener(furtherInfoClickListener);
    }

    /**
     * Shared by every link view, with the URL carried in the clicked view's tag. Each click opens
     * a new cancelable dialog that loads the page in a WebView, hides the loading layout once the
     * page has finished and closes through its close button.
     */
    public OnClickListener furtherInfoClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                final Dialog dialog = new Dialog(context, R.style.dialogTheme);
                dialog.setContentView(R.layout.further_info_dialog);
                final String url = (String) v.getTag();

                WebView wv = (WebView) dialog.findViewById(R.id.furtherInfoWebView);
                wv.loadUrl(url);
                wv.setWebViewClient((new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        RelativeLayout loadingLayout = (RelativeLayout) dialog.findViewById(R.id.furtherInfoLoadingLayout);
                        loadingLayout.setVisibility(View.GONE);
                        wv.setVisibility(View.VISIBLE);
                    }
                }));

                Button dialogButton = (Button) dialog.findViewById(R.id.furtherInfoCloseButton);
                dialogButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.setCancelable(true);
                dialog.setTitle(context.getString(R.string.furtherInfoTitle));
                dialog.show();
            } catch (Exception e) {
                AnalyticsTracker.logException(context, e);
                Log.e("furtherIenter", "Error on furtherInfoClickListenter.onClick. Error=" + e.toString());
            }
        }
    };

    /**
     * The flags are set before posting, so rows bound in the meantime see SpanHelper.dismissed and
     * skip the tooltip. The placement work is deferred with post, so it runs after the current
     * getView pass, when the anchor and the activity's content frame can report their sizes.
     */
    private void showStarTip(final View view) {
        SpanHelper.dismissed = true;
        SpanHelper.dialogShown = true;
        view.post(new Runnable() {
            @Override
            public void run() {
                // Get anchor view coordinates
                final View anchorView = view.findViewById(R.id.wordTranslationText);

                final FrameLayout frameLayout = (FrameLayout) ((BaseActivity) context).getContentChild();

                int[] loc = new int[2];
                anchorView.getLocationOnScreen(loc);

                // x is the horizontal centre of the translation text on screen.
                int x = loc[0] + anchorView.getWidth()/2;


                // Create the tooltip view
                final View tooltip = LayoutInflater.from(context).inflate(R.layout.star_tip, null);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                int marginRight = (int) Utilities.dpToPx(context,3);
                params.setMargins(0, 0, marginRight, 0);
                params.gravity = Gravity.RIGHT;

                tooltip.setLayoutParams(params);

                // The arrow offset is measured from the right edge because the tooltip is
                // right-aligned: frame width minus x minus the right margin. A 1080-pixel frame, a
                // centre at 700 and an 8-pixel margin put the arrow 372 pixels from the right.
                Utilities.setBackgroundCompat(tooltip, new ArrowDrawable(context, frameLayout.getWidth() - x - marginRight, true,
                        context.getResources().getColor(R.color.starTipBackground), 10, ArrowDrawable.Placement.Bottom));
                tooltip.setAlpha(0.98f);

                View ok = tooltip.findViewById(R.id.starTipOkButton);

                Utilities.RippleHelper.applyRippleStyle(context, ok, Utilities.RippleHelper.RippleStyle.IconBtn);

                // Dismiss on click
                ok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.results, AnalyticsTracker.EventNames.starPopup, AnalyticsTracker.ActionNames.STAR_TIP_DISMISSED);
                        // Dismissal goes through SpanHelper.removeOverlay on the activity, which
                        // takes the tooltip away.
                        SpanHelper.removeOverlay((BaseActivity) context);
                    }
                });

                TextView text = (TextView) tooltip.findViewById(R.id.starTipText);
                text.setText(R.string.starTipMessage);

                // Add it to the view hierarchy
                frameLayout.addView(tooltip);
                // The tooltip is added invisible, so it can be measured without showing at the top
                // of the frame before its margin is known.
                tooltip.setVisibility(View.INVISIBLE);

                // After 100 ms the tooltip has a height. Its top margin becomes the anchor's y on
                // screen minus the frame's y in the window minus that height, which sets its
                // bottom edge at the anchor's top. An anchor at 900, a frame at 200 and a height
                // of 150 give a top margin of 550.
                tooltip.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        int[] loc = new int[2];
                        anchorView.getLocationOnScreen(loc);

                        int y1 = loc[1];

                        loc = new int[2];
                        frameLayout.getLocationInWindow(loc);

                        int y2 = loc[1];
                        int y = y1 - y2;

                        y-= tooltip.getHeight();

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tooltip.getLayoutParams();
                        params.topMargin = y;
                        tooltip.requestLayout();

                        // Fades the tooltip in over 200 ms and then plays the swing animation on
                        // the translation text it points at.
                        AlphaAnimation animation = new AlphaAnimation(0,1f);
                        animation.setDuration(200);

                        tooltip.setVisibility(View.VISIBLE);
                        tooltip.startAnimation(animation);

                        Animation swing = AnimationUtils.loadAnimation(context, R.anim.swing);
                        anchorView.startAnimation(swing);

                    }
                }, 100);

                // The shown event is sent as soon as the tooltip is added, before the delayed
                // positioning runs.
                AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.results, AnalyticsTracker.EventNames.starPopup, AnalyticsTracker.ActionNames.shown);


            };
        });
    }
}
