/*
 * Stores feed posts per category in Realm, refreshes them from the server by replacing all rows of
 * a category, and serves queries and counts over them. requestFeed fetches a category's feed and
 * keeps only posts whose site is visible in that category. For one package it also filters posts
 * by repost sex or by a keyword regex. It then deletes and rewrites the category's rows in one
 * transaction and reports a count. updateFeed and updateFeedForVk do the same replacement under a
 * category id derived from the site's rss. Two in-memory maps cache per-text values for the life
 * of the single instance.
 */
package com.dalvivia.appkiosk.model.data_access_layer.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.network.ServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.FeedPojo;
import com.dalvivia.appkiosk.model.network.pojo.responses.HashsumServerResponse;
import com.dalvivia.appkiosk.model.network.pojo.responses.ServerResponse;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class FeedDataManager extends RealmHelper {
    /**
     * The first flag stored for a text is kept; isEllipsisTextPhoto returns it on later calls.
     */
    private Map<String, Boolean> mapTextPhoto = new HashMap<>();
    /**
     * Keeps the first text stored for each key; setOriginalText never overwrites.
     */
    private Map<String, String> mapTextExpanded = new HashMap<>();

    private Map<String, FeedObject> maps = new HashMap<>();

    private FeedDataManager() {
    }

    public static FeedDataManager getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Highest order comes first.
     */
    @NonNull
    public RealmResults<FeedObject> getFeed(String categoryId) {
        return Realm.getDefaultInstance().where(FeedObject.class).equalTo("categoryId", categoryId)
                .findAllSorted("order", Sort.DESCENDING);
    }

    @NonNull
    public RealmResults<FeedObject> getFeedSortByDate(String categoryId) {
        return Realm.getDefaultInstance().where(FeedObject.class).equalTo("categoryId", categoryId)
                .findAllSorted("publicationDate", Sort.DESCENDING);
    }

    public void requestFeed(Context context, String categoryId,
                            CompletionBlock<Integer> updatedFeed,
                            SimpleCompletionBlock complete) {
        ServerCommunicator.getInstance().getCategoryFeed(categoryId,
                object -> {

                    // On a null or empty response the count stays 0, and both callbacks still run.
                    int feedCount = 0;
                    if (object != null && object.objects != null && !object.objects.isEmpty()) {

                        RealmResults<SiteObject> siteList = MagazinesManager.getInstance().getVisibleSites(categoryId);
                        // Site filtering happens before the transaction, against the sites
                        // MagazinesManager reports visible for this category.
                        List<FeedPojo> filteredList = filterNews(object, siteList);

                        executeTransaction(realm -> {
                            RealmList<FeedObject> feedObjects = new RealmList<>();
                            String filter = ConfigManager.instance(context).getFilterKeywordsRegex();
                            for (FeedPojo pojo : filteredList) {
                                // When this rule applies, a repost is kept only if its sex equals
                                // GIRL's value. A non-repost is kept only if the filter and the
                                // description are non-empty and the lowercased description matches
                                // the whole regex, as String.matches needs. Example: ".*sale.*"
                                // keeps "Big SALE". An empty filter drops every non-repost.
                                if (isNeedHidePostsFromMen()) {
                                    if (pojo.isOnRepost()) {
                                        if (pojo.getRepostSex() != FeedObject.Sex.MAN.getSexInt()) {
                                            if (pojo.getRepostSex() == FeedObject.Sex.GIRL.getSexInt()) {
                                                feedObjects.add(FeedObject.fromPojo(pojo, categoryId));
                                            }
                                        }
                                    } else {
                                        String description = pojo.getDescription();
                                        if (!TextUtils.isEmpty(filter))
                                            if (!TextUtils.isEmpty(description)) {
                                                if (description.toLowerCase().matches(filter)) {
                                                    feedObjects.add(FeedObject.fromPojo(pojo, categoryId));
                                                }
                                            }
                                    }
                                } else {
                                    feedObjects.add(FeedObject.fromPojo(pojo, categoryId));
                                }
                            }
                            // Deleting before copying in the same transaction removes posts that
                            // the server no longer returns or that the filters dropped.
                            realm.where(FeedObject.class).equalTo("categoryId", categoryId).findAll().deleteAllFromRealm();
                            realm.copyToRealmOrUpdate(feedObjects);
                        });
                        UserDataManager.getInstance().categoryUpdated(categoryId);
                        // This is the size after site filtering only, so it can exceed the number
                        // of rows stored once the sex or keyword filter has applied.
                        feedCount = filteredList.size();

                    }
                    if (updatedFeed != null)
                        updatedFeed.onComplete(feedCount);
                    if (complete != null)
                        complete.onComplete();
                }
        );
    }

    /**
     * True only when the running app's package name equals this fixed id.
     */
    private boolean isNeedHidePostsFromMen() {
        return Newsstand.applicationContext.getPackageName().equals("com.newsstand.babyfind");
    }

    @NonNull
    private List<FeedPojo> filterNews(HashsumServerResponse<FeedPojo> object, RealmResults<SiteObject> siteList) {
        List<FeedPojo> list = new ArrayList<>();
        // Null objects give an empty list.
        if (object.objects != null)
            for (FeedPojo f : object.objects) {
                if (isSiteInCategory(siteList, f.getSiteId())) {
                    list.add(f);
                }
            }
        return list;
    }

    /**
     * Linear scan of the sites for each post, so the filter costs posts times sites comparisons.
     */
    private boolean isSiteInCategory(RealmResults<SiteObject> resultsites, String siteId) {
        boolean isExists = false;
        for (SiteObject siteResult : resultsites) {
            if (TextUtils.equals(siteResult.getId(), siteId)) {
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    /**
     * Replaces every row under the category id that youtubeCatId builds from the site's rss with
     * the new posts, unfiltered.
     */
    public void updateFeed(SiteObject site, List<FeedPojo> responseObject) {
        executeTransaction(realm -> {
            RealmList<FeedObject> feedObjects = new RealmList<>();
            for (FeedPojo pojo : responseObject) {
                feedObjects.add(FeedObject.fromPojo(pojo, FeedObject.youtubeCatId(site.getRss())));
            }
            realm.where(FeedObject.class).equalTo("categoryId", FeedObject.youtubeCatId(site.getRss())).findAll().deleteAllFromRealm();
            realm.copyToRealm(feedObjects);
        });

    }

    /**
     * Uses the same sex and keyword rules as requestFeed, reading the filter via the application
     * context; rows go under the id grupVkCatId builds from the rss.
     */
    public void updateFeedForVk(SiteObject site, List<FeedPojo> responseObject) {
        executeTransaction(realm -> {
            RealmList<FeedObject> feedObjects = new RealmList<>();
            String filter = ConfigManager.instance(Newsstand.applicationContext).getFilterKeywordsRegex();
            for (FeedPojo pojo : responseObject) {
                if (isNeedHidePostsFromMen()) {
                    if (pojo.isOnRepost()) {
                        if (pojo.getRepostSex() != FeedObject.Sex.MAN.getSexInt()) {
                            if (pojo.getRepostSex() == FeedObject.Sex.GIRL.getSexInt()) {
                                feedObjects.add(FeedObject.fromPojo(pojo, FeedObject.grupVkCatId(site.getRss())));
                            }
                        }
                    } else {
                        String description = pojo.getDescription();
                        if (!TextUtils.isEmpty(filter))
                            if (!TextUtils.isEmpty(description)) {
                                if (description.toLowerCase().matches(filter)) {
                                    feedObjects.add(FeedObject.fromPojo(pojo, FeedObject.grupVkCatId(site.getRss())));
                                }
                            }
                    }
                } else {
                    feedObjects.add(FeedObject.fromPojo(pojo, FeedObject.grupVkCatId(site.getRss())));
                }
            }
            realm.where(FeedObject.class).equalTo("categoryId", FeedObject.grupVkCatId(site.getRss())).findAll().deleteAllFromRealm();
            realm.copyToRealm(feedObjects);
        });
    }

    public Observable<ServerResponse<FeedPojo>> getFeedByPublicVkId(String idPublicVk) {
        return ServerCommunicator.getInstance().getFeedByPublicVkId(idPublicVk);
    }

    public Observable<ServerResponse<FeedPojo>> getFeedByYoutubeId(String youtubeId) {
        return ServerCommunicator.getInstance().getFeedByYoutubeId(youtubeId);
    }

    /**
     * Получение количества записей в категории
     *
     * @param categoryId - id категории
     */
    public long getFeedCount(String categoryId) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(FeedObject.class).equalTo("categoryId", categoryId).count();
        // The count is a plain long, so it stays valid after this instance is closed.
        realm.close();
        return count;
    }


    /**
     * Удаление всех записей по источнику в категории
     */
    public void deleteFeed(String categoryId, String siteId) {
        // Only rows matching both this site and this category are deleted.
        executeTransaction(r -> r.where(FeedObject.class).equalTo("siteId", siteId)
                .equalTo("categoryId", categoryId).findAll().deleteAllFromRealm());
    }

    public void deleteAllFeed(String categoryId) {
        executeTransaction(r -> r.where(FeedObject.class)
                .equalTo("categoryId", categoryId).findAll().deleteAllFromRealm());
    }

    /**
     * Возвращает положение image в массиве картинок из всех изображений
     *
     * @param categoryId - id категории
     * @param feedId     - id записи
     * @param value      - значение
     * @return 0 - положение в массиве, 1 - объект в массиве
     */
    public Pair<Integer, PhotoObject> getFeedPhotoValuePosition(String categoryId, String feedId, String value) {
        // Goes through the single instance to the (catId, feedId) overload of getFeed.
        FeedObject feedObject = FeedDataManager.getInstance().getFeed(categoryId, feedId);
        if (feedObject != null) {
            RealmResults<PhotoObject> realmResults = feedObject.getImageUrls();
            for (int i = 0; i < realmResults.size(); i++) {
                PhotoObject photo = realmResults.get(i);
                if (TextUtils.equals(photo.getValue(), value))
                    return new Pair<>(i, realmResults.get(i));
            }
            // A missing photo gives index 0 with a null photo, just as a missing feed does.
            // Callers must check the second element, since 0 is also a valid index.
            return new Pair<>(0, null);
        }
        return new Pair<>(0, null);

    }

    @Nullable
    public FeedObject getFeed(String catId, String feedId) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(FeedObject.class).equalTo("categoryId", catId).equalTo("id", feedId).findFirst();
    }

    /**
     * Matches posts from this site in every category.
     */
    public RealmResults<FeedObject> getFeedBySiteId(String id) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(FeedObject.class).equalTo("siteId", id).findAll();
    }

    /**
     * The first call for a text stores the passed flag; later calls ignore their argument and
     * return the stored one. Example: ("abc", true) then ("abc", false) both return true.
     */
    public boolean isEllipsisTextPhoto(String text, boolean isEllipsisText) {
        if (mapTextPhoto.get(text) == null) {
            mapTextPhoto.put(text, isEllipsisText);
        }
        else
            isEllipsisText = mapTextPhoto.get(text);
        return isEllipsisText;
    }

    public void setOriginalText(String originalTextKey, String text) {
        if (!mapTextExpanded.containsKey(originalTextKey))
            mapTextExpanded.put(originalTextKey, text);
    }

    /**
     * Null when no text was stored for this key.
     */
    public String getOriginalText(String textKey) {
        return mapTextExpanded.get(textKey);
    }

    private static class SingletonHolder {
        public static final FeedDataManager HOLDER_INSTANCE = new FeedDataManager();
    }
}
