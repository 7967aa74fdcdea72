/*
 * Turns site URLs into navigation results using a tree of RoutingNode rules, each built from a
 * list of child rules, a URL regex and a UrlHandler. The root rule accepts any URL on the
 * configured host, and its own handler opens the home screen. Handlers report through a
 * HandlerCallback, either with a NavigationResult whose intent opens a screen or with null when
 * the target is not found. Some handlers answer at once, while the list handlers answer only after
 * lists load asynchronously through WordListCallback, QuizListCallback and TeaserCallback. Links
 * that need a signed-in user are redirected to MyZoneActivity with the URL under
 * EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN, and openPendingDeepLink later routes that stored URL.
 */
package com.elmerel.common.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.NavigationTarget;

import java.util.Arrays;
import java.util.List;

public class DeepLinkRouter extends RoutingNode {

    public DeepLinkRouter(Context context) {
        // The root pattern is baseUrl plus ".*", so it accepts any http URL on the configured
        // host, with or without the "/en" prefix. homeHandler() is called separately for the root
        // and for each dialog rule, so each of them gets its own handler instance.
        super(Arrays.asList(quickQuizRule(), vocabularyListRule(), myZoneRule(),
                quizGamesRule(), removeAdsRule(homeHandler()), purchaseWordsRule(context),
                infoPageRule(context), imageGamesRule(), premiumRule(homeHandler()), articleRule(context)),
                baseUrl(context) + ".*", homeHandler());
    }

    private static RoutingNode quickQuizRule() {
        return new RoutingNode(Arrays.asList(quickQuizItemRule()),
                ".*/GameList/QuickQuizes.*",
                new UrlHandler() {
                    @Override
                    public void handle(final Context context, final String url, final HandlerCallback callback) {
                        IntentNavigator.NavigationResult navigationResult =
                                IntentNavigator.buildNavigationResult
                                        (NavigationTarget.QuickQuizesMetaActivity, context, null, null, 0, false, null, null);
                        applyCategoryAndList(url, navigationResult, "grammar", "QuickQuizes");
                        callback.onResult(navigationResult);
                    }
                });
    }

    private static RoutingNode quizGamesRule() {
        return new RoutingNode(Arrays.asList(quizGamesItemRule()),
                ".*/GameList/Games.*",
                new UrlHandler() {
                    @Override
                    public void handle(final Context context, final String url, final HandlerCallback callback) {
                        IntentNavigator.NavigationResult navigationResult =
                                IntentNavigator.buildNavigationResult
                                        (NavigationTarget.QuizGameActivtiy, context, null, null, 0, false, null, null);
                        // With "quiz", a category value n stores under QuizLevelChosen the name
                        // LevelNames gives for index n-1; for example, ?category=1 uses index 0.
                        applyCategoryAndList(url, navigationResult, "quiz", "Games");
                        callback.onResult(navigationResult);
                    }
                });
    }

    private static RoutingNode quickQuizItemRule() {
        // Matches one quick quiz list by numeric ID, optionally narrowed to one word, such as
        // .../GameList/QuickQuizes/42?wordId=7; QuizLinkHandler then looks the ID up among quick
        // quiz lists.
        return new RoutingNode(null,
                ".*GameList/QuickQuizes/\\d+(\\?wordId=\\d+)?",
                new QuizLinkHandler("grammar"));
    }

    private static RoutingNode quizGamesItemRule() {
        // Same shape as the quick quiz item rule, but QuizLinkHandler searches game lists, for
        // example .../GameList/Games/42.
        return new RoutingNode(null,
                ".*GameList/Games/\\d+(\\?wordId=\\d+)?",
                new QuizLinkHandler("quiz"));
    }

    private static RoutingNode vocabularyListRule() {
        return new RoutingNode(Arrays.asList(vocabularyItemRule()),
                ".*/GameList/Vocabulary.*",
                new UrlHandler() {
                    @Override
                    public void handle(final Context context, final String url, final HandlerCallback callback) {
                        IntentNavigator.NavigationResult navigationResult =
                                IntentNavigator.buildNavigationResult
                                        (NavigationTarget.WordListMetaDataActivity, context, null, null, 0, false, null, null);
                        // With "system", ?category=2 stores the level name for index 1 under
                        // levelChosen, and ?list=15 becomes the current-list extra.
                        applyCategoryAndList(url, navigationResult, "system", "Vocabulary");
                        callback.onResult(navigationResult);
                    }
                });
    }

    private static RoutingNode vocabularyItemRule() {
        // One handler instance serves both this rule and its quiz tab child, so .../Vocabulary/42
        // and .../Vocabulary/42/flashcard both resolve list 42. userScope false means the list is
        // found by numeric ID and no login is needed.
        UserRouteHandler handler = new UserRouteHandler(false);
        return new RoutingNode(Arrays.asList(quizTypeRule(handler)),
                ".*/GameList/Vocabulary/\\d+((/.*|/?)|((\\?wordId=\\d+)?))", handler);
    }

    private static RoutingNode imageGamesRule() {
        return new RoutingNode(null,
                ".*/GameList/ImageGames.*",
                new UrlHandler() {
                    @Override
                    public void handle(final Context context, final String url, final HandlerCallback callback) {
                        IntentNavigator.NavigationResult navigationResult =
                                IntentNavigator.buildNavigationResult
                                        (NavigationTarget.ImageGameActivity, context, null, null, 0, false, null, null);
                        Uri uri = Uri.parse(url);
                        // getQueryParameter gives null when free_coins is absent; parseNumber
                        // turns that into null, so the extra is skipped.
                        String numericFreeCoins = uri.getQueryParameter("free_coins");
                        // The regex accepts "0" or digits without a leading zero, and rejects
                        // signs and empty values; parseNumber refuses a number too large for an
                        // int. For anything else the extra is simply not set.
                        Integer freeCoins = parseNumber(numericFreeCoins);
                        if (freeCoins != null && numericFreeCoins.matches("^(?:[1-9]\\d*|0)$"))
                            navigationResult.intent.putExtra("EXTRA_FREE_COINS", freeCoins.intValue());
                        callback.onResult(navigationResult);
                    }
                });
    }

    private static RoutingNode myZoneRule() {
        // Any URL containing /MyZone opens MyZoneActivity with no extras, while the user, problem
        // and lookups child rule handles links to a signed-in user's lists.
        return new RoutingNode(Arrays.asList(myZoneUserRule()),
                ".*/MyZone/?.*",
                new UrlHandler() {
                    @Override
                    public void handle(final Context context, final String url, final HandlerCallback callback) {
                        IntentNavigator.NavigationResult navigationResult =
                                IntentNavigator.buildNavigationResult
                                        (NavigationTarget.MyZoneActivity, context, null, null, 0, false, null, null);
                        callback.onResult(navigationResult);
                    }
                });
    }

    private static RoutingNode infoPageRule(Context context) {
        return new RoutingNode(null,
                baseUrl(context) + "/(info/((termsofuse)|(contactus)|(aboutus)))/?",
                new SchemeLinkHandler(false));
    }

    private static RoutingNode articleRule(Context context) {
        return new RoutingNode(null,
                baseUrl(context) + "/+.+/?",
                new SchemeLinkHandler(true));
    }

    private static RoutingNode removeAdsRule(UrlHandler dialogHandler) {
        // Matches .../RemoveAds, .../Dialogs/RemoveAds and .../Dialogs/ShareTutorial;
        // DialogLinkHandler opens the screen from dialogHandler and names the dialog in an extra.
        return new RoutingNode(null,
                ".*/(RemoveAds|Dialogs/(RemoveAds|ShareTutorial))",
                new DialogLinkHandler(dialogHandler));
    }

    private static RoutingNode premiumRule(UrlHandler dialogHandler) {
        // Uses the same dialog mechanism: .../Premium opens the home screen with
        // EXTREA_SHOW_DIALOG set to "Premium".
        return new RoutingNode(null, ".*/Premium", new DialogLinkHandler(dialogHandler));
    }

    private static RoutingNode purchaseWordsRule(final Context context) {
        return new RoutingNode(null, baseUrl(context) + "/Purchase/Words/?",
                new SchemeLinkHandler() {
                    @Override
                    public void handle(final Context context, final String url, final HandlerCallback callback) {
                        boolean loggedIn = ApplicationData.getInstance().getUserDetails().isLoggedInUser();
                        if (!loggedIn) {
                            IntentNavigator.NavigationResult navigationResult = IntentNavigator.buildNavigationResult
                                    (NavigationTarget.MyZoneActivity, context, null, null, 0, false, null,
                                            new IntentNavigator.OnIntentReadyListener() {
                                        @Override
                                        public void onIntentReady(Intent intent) {
                                            intent.putExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN", url);
                                        }
                                    });
                            callback.onResult(navigationResult);
                        } else
                            super.handle(context, url, callback);

                    }
                });
    }

    private static RoutingNode myZoneUserRule() {
        // With userScope true these links require login and select the list whose type equals the
        // last path segment; for example, .../MyZone/lookups selects the list of type "lookups".
        UserRouteHandler handler = new DeepLinkRouter.UserRouteHandler(true);
        return new RoutingNode(Arrays.asList(quizTypeRule(handler)),
                ".*/((user)|(problem)|(lookups))/?.*",
                handler);
    }

    private static RoutingNode quizTypeRule(UrlHandler handler) {
        // Tab links reuse the parent's handler on the URL minus its last segment. For example,
        // .../MyZone/user/flashcard is resolved as .../MyZone/user and then opened on the
        // flashcard tab.
        return new RoutingNode(null,
                ".*/((multichoice)|(flashcard)|(list))/?.*", new QuizTabLinkHandler(handler));
    }

    /**
     * Returns true as soon as a stored link is found and routing starts, not when the target
     * opens. The Runnable given to route posts onLaunched 100 ms later on a Handler bound to
     * whichever thread runs that Runnable, so that thread needs a Looper.
     */
    public static boolean openPendingDeepLink(Activity activity, final Runnable onLaunched) {
        // Reads the URL that the login redirects in this class store under the same key.
        boolean hasDeepLink = !(activity.getIntent().getExtras() == null) &&
                (activity.getIntent().getExtras().containsKey("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN"));
        if (hasDeepLink) {
            String url = activity.getIntent().getExtras()
                    .getString("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN");
            new DeepLinkRouter(activity).route(activity, url, null, new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    handler.postDelayed(onLaunched, 100);
                }
            });
            return true;
        }
        return false;
    }

    private static UrlHandler homeHandler() {
        // Ignores the URL and always reports a non-null HomeActivity result; DialogLinkHandler
        // adds its extra to this result without a null check.
        return new UrlHandler() {
            @Override
            public void handle(final Context context, final String url, final HandlerCallback callback) {
                IntentNavigator.NavigationResult result = IntentNavigator.buildNavigationResult
                        (NavigationTarget.HomeActivity, context, null, null, 0, false, null, null);
                callback.onResult(result);
            }
        };
    }

    // Site address pattern, with an optional "/en" language prefix
    private static String baseUrl(Context context) {
        return "http://" + context.getString(R.string.website_host) + "(/en)?";
    }

    /**
     * Resolves a word list link. With userScope, a signed-out user is sent to MyZoneActivity
     * carrying the URL. Otherwise the lists of category "user" (userScope) or "" are loaded, and
     * WordListCallback picks the one named by the last path segment.
     */
    static class UserRouteHandler extends UrlHandler {
        /**
         * Also read by WordListCallback, to match by type instead of ID, and by QuizListCallback,
         * to skip the wordId teaser.
         */
        boolean userScope;

        UserRouteHandler(boolean userScope) {
            this.userScope = userScope;
        }

        @Override
        public void handle(Context context, String url, HandlerCallback callback) {
            if (userScope && !ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
                IntentNavigator.NavigationResult result =
                        IntentNavigator.buildNavigationResult(NavigationTarget.MyZoneActivity, context,
                                null, null, 0, false, null,
                                new IntentNavigator.OnIntentReadyListener() {
                                    @Override
                                    public void onIntentReady(Intent intent) {
                                        intent.putExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN", url);
                                    }
                                });
                callback.onResult(result);
            } else {
                String category = userScope ? "user" : "";
                app.contracts.Observable2 loader = WordListFactory.createListLoader(
                        new WordListCallback(this, context, callback, url), 0L, category, context);
                // The loader reports asynchronously, and WordListCallback finishes the route by
                // calling callback, possibly with null.
                loader.start();
            }
        }
    }

    // Stores the chosen category level and adds the requested list to the intent
    private static IntentNavigator.NavigationResult applyCategoryAndList(final String url,
                                                                          IntentNavigator.NavigationResult navigationResult,
                                                                          final String listType, final String firstPathSegment) {
        Uri uri = Uri.parse(url);
        // Returns the result unchanged unless the last path segment starts with firstPathSegment.
        // For example, .../GameList/Vocabulary?list=5 qualifies, but .../GameList/Vocabulary/42
        // does not.
        if (!uri.getLastPathSegment().startsWith(firstPathSegment))
            return navigationResult;
        Integer category = parseNumber(uri.getQueryParameter("category"));
        Integer list = parseNumber(uri.getQueryParameter("list"));
        // A missing or non-numeric category leaves every preference untouched.
        if (null != category) {
            // The URL category is 1-based: ?category=1 selects index 0.
            int cat = category - 1;
            // "system" and "quiz" store the level name LevelNames returns for the index, while
            // "grammar" stores the index itself.
            if (listType.equals("system")) {
                String level = LevelNames.getListTypeAt(cat, "system");
                SharedPrefsHelper.putString(
                        "levelChosen", level);
            }
            else if(listType.equals("grammar")) {
                SharedPrefsHelper.putInt
                        ("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", cat);
            }
            else if(listType.equals("quiz")) {
                String level = LevelNames.getListTypeAt(cat, "quiz");
                SharedPrefsHelper.putString(
                        "QuizLevelChosen", level);
            }

        }
        if (null != list) {
            // The list number goes into the intent unchanged: ?list=15 puts 15.
            navigationResult.intent.putExtra("EXTRA_WORDS_LISTS_META_DATA_CURRENT_LIST",
                    list);
        }
        return navigationResult;
    }

    // Parses an unsigned decimal number, or returns null when the value is not one
    private static Integer parseNumber(String value) {
        // "007" parses to 7, and "-3" and "" give null. 3000000000 passes the regex but overflows
        // int, so the catch returns null.
        if (value == null || !value.matches("^\\d+$"))
            return null;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static WordListFactory.ListOptions parseWordIdParams(String url) {
        // Builds options that narrow a list to the single word in ?wordId=, so wordId=7 gives a
        // list holding only 7. A missing or invalid wordId gives null, and callers then skip the
        // teaser handling.
        Uri uri = Uri.parse(url);
        WordListFactory.ListOptions limitedSize = null;
        Integer wordId = parseNumber(uri.getQueryParameter("wordId"));
        if (null != wordId) {
            limitedSize = new WordListFactory.ListOptions
                    (Arrays.asList(wordId), true);
        }
        return limitedSize;
    }

    // Returns the uri without its last count path segments
    private static Uri trimPathSegments(Uri uri, int count) {
        List<String> segments = uri.getPathSegments();
        String[] encodedSegments = new String[segments.size() - count];

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.encodedAuthority(uri.getAuthority());
        builder.encodedQuery(uri.getQuery());
        for (int i = 0; i < encodedSegments.length; i++) {
            encodedSegments[i] = segments.get(i);
        }
        // The joined path has no leading slash; Uri.Builder makes it absolute because an authority
        // is set.
        builder.encodedPath(TextUtils.join("/", encodedSegments));
        return builder.build();
    }

    /**
     * Splits a dialog link into a screen URL and a dialog name. .../Dialogs/ShareTutorial is
     * passed to dialogHandler as .../Dialogs, and the result gains
     * EXTREA_SHOW_DIALOG="ShareTutorial".
     */
    private static class DialogLinkHandler extends UrlHandler {

        UrlHandler dialogHandler;

        DialogLinkHandler(UrlHandler dialogHandler) {
            this.dialogHandler = dialogHandler;
        }

        @Override
        public void handle(final Context context, String url, final HandlerCallback callback) {
            final Uri uri = Uri.parse(url);
            final String dialogName = uri.getLastPathSegment();
            Uri trimmed = trimPathSegments(uri, 1);
            dialogHandler.handle(context, trimmed.toString(), new HandlerCallback() {
                @Override
                public void onResult(IntentNavigator.NavigationResult result) {
                    // There is no null check here, so dialogHandler must always deliver a result.
                    result.intent.putExtra("EXTREA_SHOW_DIALOG", dialogName);
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * Opens a list link on a specific tab by delegating the URL, minus the tab segment, to the
     * parent's handler and then adding the tab extra to whatever it returns.
     */
    private static class QuizTabLinkHandler extends UrlHandler {

        UrlHandler tabHandler;

        QuizTabLinkHandler(UrlHandler tabHandler) {
            this.tabHandler = tabHandler;
        }

        @Override
        public void handle(final Context context, final String url, final HandlerCallback callback) {
            Uri uri = Uri.parse(url);
            Uri trimmed = trimPathSegments(uri, 1);
            tabHandler.handle(context, trimmed.toString(), new HandlerCallback() {
                @Override
                public void onResult(IntentNavigator.NavigationResult result) {
                    // A null from the tab handler, meaning the list was not found or the load
                    // failed, is passed on unchanged.
                    if (result == null) {
                        callback.onResult(null);
                        return;
                    }
                    Intent intent = result.intent;
                    // A login redirect from the tab handler carries the trimmed URL. It is
                    // replaced by the full URL so the tab survives the round trip through login.
                    if (intent.hasExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN")) {
                        intent.putExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN", url);
                    } else {
                        // Any segment other than flashcard or multichoice, such as list, opens
                        // ListTabview.
                        String tab = Uri.parse(url).getLastPathSegment();
                        intent.putExtra("QUIZ_TABS_ACTIVITY_OPENED_WITH_TAB_INTENT",
                                tab.equals("flashcard") ? "FlashcardView" :
                                        (tab.equals("multichoice") ? "VocabBuilderQuestionQuestion"
                                                : "ListTabview"));
                    }
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * Loads the lists of one type, finds the one whose ID equals the last path segment and opens
     * it in MultiChoiceActivity. If no list has that ID, callback receives null.
     */
    static private class QuizLinkHandler extends UrlHandler {

        String listType;

        QuizLinkHandler(String listType) {
            this.listType = listType;
        }

        @Override
        public void handle(final Context context, final String url, final HandlerCallback callback) {
            QuizListLoader.ListLoadCallback subCallback = new QuizListLoader.ListLoadCallback() {
                @Override
                public boolean matches(WordListsMetaDataModel item) {
                    // "grammar" selects quick quiz lists and "system" selects learn-words lists;
                    // any other type, such as "quiz", selects game lists.
                    return listType.equals("grammar") ? item.isQuickQuizList() : listType.equals("system") ? item.isLearnWordsList() : item.isGameList();
                }

                @Override
                public void onListsLoaded(List<WordListsMetaDataModel> lists) {
                    final Uri uri = Uri.parse(url);
                    // The last path segment is the list ID: .../GameList/Games/42?wordId=7 gives
                    // 42, because the query is not part of the path.
                    int listId = Integer.valueOf(uri.getLastPathSegment());
                    for (WordListsMetaDataModel list : lists) {
                        if (list.ID == listId) {
                            final WordListFactory.ListOptions limitedSize = DeepLinkRouter.parseWordIdParams(url);
                            QuizListLoader.openListWithFilter(context, list, limitedSize, new QuizListLoader.QuizListItemsCallback() {
                                @Override
                                public void onQuizLoaded(QuizListItemsModel quizListModel) {
                                    IntentNavigator.NavigationResult nav = IntentNavigator.buildNavigationResult(
                                            NavigationTarget.MultiChoiceActivity, context, null, null,
                                            quizListModel.ListsMetaData.ID, false, null, null);
                                    // With a wordId the quiz opens as a teaser: the first filtered
                                    // item is marked started, and
                                    // EXTREA_CALLED_FROM_QUICK_QUIZ_TEASER is set.
                                    if (limitedSize != null) {
                                        quizListModel.ListDictionaryItem.get(0).ItemResult.IsStarted = true;
                                        nav.intent.putExtra("EXTREA_CALLED_FROM_QUICK_QUIZ_TEASER", true);
                                    }
                                    Utilities.ParcelHelper.putInIntent(nav.intent, "EXTRA_QUIZ_ITEMS", quizListModel);
                                    callback.onResult(nav);
                                }
                            });
                            // Returns after the first matching ID so the callback fires once. If
                            // the loop ends without a match, null is reported.
                            return;
                        }
                    }
                    callback.onResult(null);
                }

                @Override
                public String getTypeName() {
                    return listType;
                }
            };
            // Loading is asynchronous; matches, onListsLoaded and getTypeName on subCallback drive
            // the rest of the handling.
            QuizListLoader.loadLists(context, subCallback, false);
        }
    }

    /**
     * Re-issues a site link as an ACTION_VIEW intent on the app's own scheme, which is the package
     * name, built from a prefix and the last path segment; the query string is dropped.
     */
    private static class SchemeLinkHandler extends UrlHandler {

        boolean dictionaryMode;

        SchemeLinkHandler() {
            this(false);
        }

        SchemeLinkHandler(boolean dictionaryMode) {
            this.dictionaryMode = dictionaryMode;
        }

        @Override
        public void handle(final Context context, String url, final HandlerCallback callback) {
            Uri uri = Uri.parse(url);
            String lastSegment = Uri.parse(url).getLastPathSegment();
            // Without dictionaryMode the prefix is the second-to-last segment, so /info/termsofuse
            // gives info; with dictionaryMode the prefix is always dictionary.
            String prefix = dictionaryMode ? "dictionary" : trimPathSegments(uri, 1).getLastPathSegment();
            String address = BritannicaAppliction.getInstance().getApplicationContext().getPackageName()
                    + "://"
                    + prefix
                    + "/"
                    + lastSegment;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(address));
            IntentNavigator.NavigationResult result = new IntentNavigator.NavigationResult();
            result.intent = i;
            result.useActivityResult = false;
            callback.onResult(result);
        }
    }
}
