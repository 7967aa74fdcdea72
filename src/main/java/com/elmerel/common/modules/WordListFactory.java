/*
 * Chooses which loader to build for word-list metadata or for one list's words and returns it as
 * an Observable2 bound to the caller's callback. The choice depends on the requested source, on
 * AppConfig.isOfflineGameService and on whether Utilities supports the list's type. In offline
 * mode, data comes from bundled assets under OfflineLists, and the asset stream is wrapped in an
 * AssetTaskParams together with the class to parse it into. The list-loader methods differ in
 * ordering and in fallbacks, so the same list can produce different loader types depending on
 * which method is called.
 */
package com.elmerel.common.modules;

import android.content.Context;

import app.config.AppConfig;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.models.AssetTaskParams;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.Utilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WordListFactory {
    /**
     * listSource must be non-null because equals is called on it. In offline mode this returns
     * null when the metadata asset is missing.
     */
    public static Observable2 createListLoader(
            Observer2 callback,
            long timeoutMillis,
            String listSource, Context context) {
        String onlineListsUrl = AppConfig.drupalServiceBaseUrl + "/restws/getlist/all/private";
        String onlinePrivateListsUrl = AppConfig.drupalServiceBaseUrl + "/restws/getlist/all/private";
        String gameLevelsUrl = AppConfig.mwGameServiceBaseUrl + "/GetTypeList/quiz";
        String getAllListsJsonUrl = AppConfig.mwGameServiceBaseUrl + "/GetTypeList/system";
        Observable2 listLoader = null;
        if (listSource.equals("user"))
        {
            // The "user" source always goes online, whatever the offline setting.
            listLoader = new WordListsMetaDataTask(onlinePrivateListsUrl, callback, timeoutMillis);
        } else {
            String url = null;
            if (AppConfig.isOfflineGameService) {
                String gameTypesPath = "OfflineLists/PublicListsMeta.txt";


                InputStream gameTypesStream =
                        Utilities.readAssetStream(gameTypesPath, context);
                if (gameTypesStream != null) {
                    List<WordListsMetaDataModel> gameTypes = new ArrayList<>();
                    // getClass() on the ArrayList yields ArrayList.class, so the element type is
                    // not carried into the parse target.
                    AssetTaskParams wrapper = new AssetTaskParams<>(
                            gameTypes.getClass(), gameTypesStream);
                    listLoader = new AssetWordListsTask(
                            wrapper, callback, timeoutMillis, listSource);
                }


            } else {
                // Any source other than "quiz" (and other than "user", handled above) reads the
                // system lists.
                url = listSource.equals("quiz")
                        ? gameLevelsUrl
                        : getAllListsJsonUrl;
                listLoader = new WordListsJsonTask(url, callback, timeoutMillis);
            }
        }
        return listLoader;
    }


    public static Observable2 createWordListLoader(
            WordListsMetaDataModel list,
            Observer2 callback,
            int pageSize,
            boolean shuffle,
            Context context) {
        // Passing null options means no ids are sent and no forceRefresh is applied.
        return createWordListLoaderWithOptions(list, callback, pageSize, shuffle, context, null);
    }

    public static class ListOptions {
        public boolean forceRefresh;

        public List<Integer> ids;

        public ListOptions(List<Integer> ids, boolean forceRefresh) {
            this.ids = ids;
            this.forceRefresh = forceRefresh;
        }
    }



    /**
     * Never returns null, because a missing offline asset falls back to SaveMultiChoiceResultTask.
     * options may be null, in which case no ids are passed.
     */
    public static Observable2 createWordListLoaderWithOptions(
            WordListsMetaDataModel list,
            Observer2 callback,
            int pageSize,
            boolean shuffle,
            Context context,
            ListOptions options) {
        Observable2 listLoader;

        // Offline assets are used only for types that Utilities does not support; supported types
        // go to the online task in either mode.
        if (AppConfig.isOfflineGameService && ! Utilities.isSupportedSource(list.type)){
            String listId = String.valueOf(list.ID);
            // The asset name is the list id after a fixed prefix; for example, ID 42 reads
            // "OfflineLists/WordListID.42".
            String assetName = "OfflineLists/WordListID." + listId;
            InputStream wrapperStream = Utilities.readAssetStream(assetName, context);


            if (wrapperStream != null) {
                QuizListItemsModel wordListLevels = new QuizListItemsModel();
                AssetTaskParams wrapper = new AssetTaskParams<>(
                        wordListLevels.getClass(), wrapperStream);

                // Only this path receives the whole options object; WordListQuizTask2 below
                // receives just the ids, so forceRefresh never reaches it.
                listLoader = new QuizListTask(wrapper,
                        callback, pageSize, shuffle, list, options);
            } else {
                listLoader = new SaveMultiChoiceResultTask(list, callback, pageSize, shuffle);
            }
        } else if (Utilities.isSupportedSource(list.type)) {
            listLoader = new WordListQuizTask2(list, callback, pageSize, shuffle, options == null ? null : options.ids);
        } else {
            listLoader = new SaveMultiChoiceResultTask(list, callback, pageSize, shuffle);
        }

        return listLoader;
    }

    public static Observable2 createWordListLoaderSimple(
            WordListsMetaDataModel list,
            Observer2 callback,
            int pageSize,
            boolean shuffle,
            Context context) {
        // Same as createWordListLoaderWithIds with no id filter.
        return createWordListLoaderWithIds(list, callback, pageSize, shuffle, context, null);
    }

    public static Observable2 createWordListLoaderWithIds(
            WordListsMetaDataModel list,
            Observer2 callback,
            int pageSize,
            boolean shuffle,
            Context context,
            List<Integer> ids) {
        Observable2 listLoader;

        // Unlike createWordListLoaderWithOptions, supported types are checked first, so they use
        // WordListCreateTask even in offline mode.
        if (Utilities.isSupportedSource(list.type)) {
            listLoader = new WordListCreateTask(list, callback, pageSize, shuffle, ids);
        } else if (AppConfig.isOfflineGameService) {
            String listId = String.valueOf(list.ID);
            String assetName = "OfflineLists/WordListID." + listId;
            InputStream wrapperStream = Utilities.readAssetStream(assetName, context);
            if (wrapperStream != null) {
                QuizListItemsModel wordListLevels = new QuizListItemsModel();
                AssetTaskParams wrapper = new AssetTaskParams<>(
                        wordListLevels.getClass(), wrapperStream);

                listLoader = new OfflineWordListTask(wrapper,
                        callback, pageSize, shuffle, list);
            } else {
                // Callers of this method must handle null, because there is no fallback loader
                // when the offline asset is missing.
                listLoader = null;
            }
        } else {
            // Online, unsupported types use PublicWordListTask here, whereas the options-based
            // method uses SaveMultiChoiceResultTask for the same case.
            listLoader = new PublicWordListTask(list, callback, pageSize, shuffle);
        }
        return listLoader;
    }
}
