/*
 * Keeps the local Realm copy of categories and their sites in step with the server and gives the
 * UI queries and edits over it. sync migrates any old showcase data, then replaces all local
 * categories and sites with the server's lists. Local edits flag a row with sync false and an
 * action of "insert", "update" or "delete", and updServer uploads a category's flagged rows.
 * serverSuccessful then marks the accepted rows synced and removes deleted ones. Most reads skip
 * rows whose action is "delete", so a removed site disappears at once but stays in Realm until the
 * server accepts the removal.
 */
package com.dalvivia.appkiosk.model.data_access_layer.managers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.migrators.ShowcaseDBMigrator;
import com.dalvivia.appkiosk.model.network.ServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.CategoryPojo;
import com.dalvivia.appkiosk.model.network.pojo.SearchPojo;
import com.dalvivia.appkiosk.model.network.pojo.SitePojo;
import com.dalvivia.appkiosk.model.network.pojo.responses.ServerResponse;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.GeneratorColor;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Singleton manager whose methods read and write the default Realm instance; most writes go
 * through the inherited executeTransaction.
 */
@SuppressWarnings("WeakerAccess")
public class MagazinesManager extends RealmHelper {
	/**
	 * Keys built by GenerateID.concat(siteId, categoryId) for user sites created in this process;
	 * toBufferAnim removes each key the first time it is asked for.
	 */
	private final HashSet<String> bufferAnimation = new HashSet<>();

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialization makes sure it is built once even with concurrent callers.
	 */
	private static class SingletonHolder {
		public static final MagazinesManager HOLDER_INSTANCE = new MagazinesManager();
	}

	public static MagazinesManager getInstance() {
		return MagazinesManager.SingletonHolder.HOLDER_INSTANCE;
	}

	private MagazinesManager() {
	}

	/**
	 * Entry point for a full sync; completionBlock, if not null, runs after the category download
	 * answers, whether or not data arrived.
	 */
	public void sync(SimpleCompletionBlock completionBlock) {
		migrateDB(completionBlock);
	}

	/**
	 * The migrator reports the sites found in old storage; a null or empty result means there is
	 * nothing to upload, so the download starts directly.
	 */
	private void migrateDB(SimpleCompletionBlock completionBlock) {
		ShowcaseDBMigrator migrator = new ShowcaseDBMigrator();
		migrator.upgradeToRealm(Newsstand.applicationContext, result -> {
			if (result == null || result.isEmpty()) {
				syncDatabaseWithServer(completionBlock);
			} else {
				sendShowcaseToServer(result, completionBlock);
			}
		});
	}

	private void sendShowcaseToServer(List<SitePojo> sitePojoList, SimpleCompletionBlock completionBlock) {
		// The download runs after the migration upload answers, whatever that answer is.
		ServerCommunicator.getInstance().migrateShowcase(sitePojoList, object -> syncDatabaseWithServer(completionBlock));
	}

	/**
	 * Replaces the whole local catalogue with the server's categories and sites; rows not yet
	 * uploaded are lost in the replace as well.
	 */
	private void syncDatabaseWithServer(SimpleCompletionBlock completionBlock) {
		ServerCommunicator.getInstance().getCategories(object -> {
			List<CategoryObject> categoryObjects = new ArrayList<>();
			List<SiteObject> siteObjects = new ArrayList<>();
			// A null response or null list leaves local data untouched, but the completion still
			// runs below.
			if (object != null && object.objects != null) {
				for (CategoryPojo pojo : object.objects) {
					categoryObjects.add(CategoryObject.fromPojo(pojo));
					siteObjects.addAll(SiteObject.fromPojo(pojo));
				}
				// Deleting both tables first drops rows the server no longer lists; sites use
				// copyToRealmOrUpdate so a repeated key overwrites instead of failing.
				executeTransaction(realm -> {
					realm.where(CategoryObject.class).findAll().deleteAllFromRealm();
					realm.where(SiteObject.class).findAll().deleteAllFromRealm();
					realm.copyToRealmOrUpdate(siteObjects);
					realm.copyToRealm(categoryObjects);
				});
			}
			if (completionBlock != null) {
				completionBlock.onComplete();
			}
		});
	}

	@NonNull
	public RealmResults<SiteObject> getSites(String categoryId) {
		// Visible rows come first (DESCENDING on a boolean puts true before false), each group
		// ascending by order; e.g. hidden order 1 and visible orders 3 and 2 come out as 2, 3, 1.
		String[] fieldNames = {"visible", "order"};
		Sort[] sort = {Sort.DESCENDING, Sort.ASCENDING};
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).findAllSorted(fieldNames, sort);
	}

	@NonNull
	public RealmResults<SiteObject> getSitesOnEditShowcase(String categoryId) {
		// Only rows still flagged onVisibleShowcase, i.e. those not already copied into the
		// showcase.
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete")
				.equalTo("categoryId", categoryId).equalTo("onVisibleShowcase", true).findAllSorted("order");
	}

	@Nullable
	public SiteObject getSiteByName(String name, String url) {
		// Realm gives AND higher precedence than OR, so each alternative repeats the delete
		// filter; matches on the name, or url against either the url or the mobileUrl field.
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("name", name)
				.or().notEqualTo("action", "delete").equalTo("url", url)
				.or().notEqualTo("action", "delete").equalTo("mobileUrl", url).findFirst();
	}

	@Nullable
	public SiteObject getSiteVisible(String categoryId, String siteId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete")
				.equalTo("categoryId", categoryId).equalTo("id", siteId).equalTo("visible", true).findFirst();
	}

	/**
	 * Changes only the visibility and leaves sync and action alone, so updServer does not pick up
	 * the change.
	 */
	private void setSiteVisible(String categoryId, String siteId, boolean visible) {
		SiteObject siteObject = Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete")
				.equalTo("categoryId", categoryId).equalTo("id", siteId).findFirst();
		if (siteObject != null) {
			executeTransaction(realm -> siteObject.setVisible(visible));
		}
	}

	/**
	 * Keeps the rule that a category's visible sites have lower order values than its hidden ones.
	 * current must exist in this category; showing it appends it to the visible block, hiding it
	 * puts it in front of the hidden block.
	 */
	public void changeVisibleAndPosition(String categoryId, String siteId, boolean visible) {
		executeTransaction(realm -> {
			SiteObject current = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("id", siteId).findFirst();
			if (visible) {
				// current is still hidden here, so it is not part of this list.
				RealmResults<SiteObject> list = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("visible", true).findAllSorted("order");
				SiteObject lastVisibleSite = list.isEmpty() ? null : list.last();
				if (lastVisibleSite != null) {
					// Example: visible 1, 2 and hidden 3, 4, 5 with current at 4; current becomes
					// 3 and the loop below moves the other hidden rows 3 and 5 to 4 and 6.
					current.setOrder(lastVisibleSite.getOrder() + 1);
				} else {
					// Reached when no site is visible; the list holds current itself, so it is not
					// empty when current was hidden.
					SiteObject firstNotVisibleSite = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("visible", false).findAllSorted("order").first();
					current.setOrder(firstNotVisibleSite.getOrder() - 1);
				}
				current.setVisible(true);
				current.setSync(false);
				current.setAction("update");
				// current is already visible by now, so only the other hidden rows shift up by
				// one.
				List<SiteObject> listNotVisible = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("visible", false).findAllSorted("order");
				for (SiteObject item : listNotVisible) {
					item.setOrder(item.getOrder() + 1);
					item.setSync(false);
					item.setAction("update");
				}
			} else {
				// current is still visible here, so it is not part of this list.
				RealmResults<SiteObject> list = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("visible", false).findAllSorted("order");
				SiteObject firstNotVisibleSite = list.isEmpty() ? null : list.first();
				if (firstNotVisibleSite != null) {
					// Example: visible 1, 2, 3 with current at 2 and hidden 4, 5; current becomes
					// 3 and the loop below moves the other visible rows 1 and 3 to 0 and 2.
					current.setOrder(firstNotVisibleSite.getOrder() - 1);
				} else {
					// Reached when nothing is hidden; current is still visible, so the list holds
					// it.
					SiteObject lastVisibleSite = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("visible", true).findAllSorted("order").last();
					current.setOrder(lastVisibleSite.getOrder() + 1);
				}
				current.setVisible(false);
				current.setSync(false);
				current.setAction("update");
				List<SiteObject> listVisible = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("visible", true).findAllSorted("order");
				for (SiteObject item : listVisible) {
					item.setOrder(item.getOrder() - 1);
					item.setSync(false);
					item.setAction("update");
				}
			}
		});
	}

	@NonNull
	public RealmResults<SiteObject> getVisibleSites(String categoryId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete")
				.equalTo("categoryId", categoryId).equalTo("visible", true).findAllSorted("order");
	}

	/**
	 * Counts live rows across all categories, so a site copied into the showcase counts twice.
	 */
	public long getAllSitesCount() {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").count();
	}

	public long getSitesFavoriteCount(String categoryId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("isFavoriteSite", true).count();
	}

	public long getSitesFavoriteAllCount() {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("isFavoriteSite", true).count();
	}

	/**
	 * insertInShowcase sets onVisibleShowcase to false on a site once it is copied into the
	 * showcase, so this asks whether any site is in the showcase.
	 */
	public boolean isHasSitesInShowcase() {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("onVisibleShowcase", false).count() > 0;
	}

	public RealmResults<SiteObject> getFavoriteSites(String categoryId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("isFavoriteSite", true).findAllSorted("orderFavoriteSite");
	}

	/**
	 * Live rows in every category except the given one.
	 */
	public long getAllSitesExtractCount(String extractCategoryId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").notEqualTo("categoryId", extractCategoryId).count();
	}

	public long getSitesCount(String categoryId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).count();
	}

	public long getSitesOnEditShowcaseCount(String categoryId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("onVisibleShowcase", true).count();
	}

	public long getVisibleSitesCount(String categoryId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryId).equalTo("visible", true).count();
	}

	@Nullable
	public SiteObject getSite(String siteId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("id", siteId).findFirst();
	}

	@Nullable
	public String getFullUrl(String mobileUrlNotDomain) {
		// Substring match on mobileUrl; the first live hit's full mobileUrl is returned, null if
		// none.
		SiteObject first = Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").contains("mobileUrl", mobileUrlNotDomain).findFirst();
		return first == null ? null : first.getMobileUrl();
	}

	/**
	 * Opens a transaction on the default instance for a drag; itemMove changes managed rows and
	 * needs it open, and commitItemMove must follow.
	 */
	public void beginItemMove() {
		Realm defaultInstance = Realm.getDefaultInstance();
		if (!defaultInstance.isInTransaction())
			defaultInstance.beginTransaction();
	}

	/**
	 * Commits the drag's changes and closes this default instance.
	 */
	public void commitItemMove() {
		Realm defaultInstance = Realm.getDefaultInstance();
		if (defaultInstance.isInTransaction())
			defaultInstance.commitTransaction();
		if (!defaultInstance.isClosed())
			defaultInstance.close();
	}

	/**
	 * Swaps the two orders; e.g. from at 2 and to at 5 end with from at 5 and to at 2, and both
	 * are queued for upload.
	 */
	public void itemMove(SiteObject fromSite, SiteObject toSite) {
		int order = toSite.getOrder();
		toSite.setOrder(fromSite.getOrder());
		fromSite.setOrder(order);
		toSite.setSync(false);
		toSite.setAction("update");
		fromSite.setSync(false);
		fromSite.setAction("update");
	}

	/**
	 * Soft-deletes a showcase copy and sets onVisibleShowcase back to true on every live row of
	 * the same site id flagged false; current can be one of those rows.
	 */
	public void removeShowcase(SiteObject current) {
		if (current != null)
			executeTransaction(realm -> {
				RealmResults<SiteObject> objects = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("id", current.getId()).equalTo("onVisibleShowcase", false).findAll();
				for (SiteObject item : objects) {
					item.setOnVisibleShowcase(true);
					item.setSync(false);
					item.setAction("update");
				}
				current.setSync(false);
				current.setAction("delete");
			});
	}

	/**
	 * Appends copies of the given sites to the category flagged isShowcase, in the order of
	 * listSiteIds; ids with no live row are skipped.
	 */
	public void insertInShowcase(boolean onSync, List<String> listSiteIds) {
		final CategoryObject categoryObject = Realm.getDefaultInstance().where(CategoryObject.class).equalTo("isShowcase", true).findFirst();
		if (categoryObject != null) {
			RealmResults<SiteObject> objects = Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", categoryObject.getId()).findAllSorted("order");
			// Example: last showcase order 7 and three found sites give the copies orders 8, 9 and
			// 10; an empty showcase starts at 1.
			int maxOrder = objects.isEmpty() ? 0 : objects.last().getOrder();
			final List<SiteObject> currentObjects = new ArrayList<>();
			for (String key : listSiteIds) {
				SiteObject object = Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("id", key).findFirst();
				if (object != null)
					currentObjects.add(object);
			}
			// Effectively final copy so the lambda can read it.
			int finalMaxOrder = maxOrder;
			executeTransaction(realm -> {
				int index = 0;
				for (SiteObject current : currentObjects) {
					index++;
					current.setOnVisibleShowcase(false);

					// The clone gets its own uniqId, built from the site id and the showcase id.
					// Category and order are set on the managed copy that copyToRealmOrUpdate
					// returns.
					SiteObject clone = current.toClone();
					clone.setVisible(true);
					clone.setSync(false);
					clone.setAction("insert");
					clone.setUniqId(clone.getId(), categoryObject.getId());
					SiteObject copy = Realm.getDefaultInstance().copyToRealmOrUpdate(clone);
					copy.setCategoryId(categoryObject.getId());
					copy.setOrder(finalMaxOrder + index);
				}
			});
			// Only a caller that asks for it triggers the upload of the new copies.
			if (onSync)
				updServer(categoryObject.getId());
		}
	}

	/**
	 * Uploads a category's unsynced rows. The returned Observable emits one Boolean and completes:
	 * true once serverSuccessful has marked rows, false on no work or a failed reply. AsyncSubject
	 * replays that last value to later subscribers.
	 */
	public Observable<Boolean> updServer(String categoryId) {
		AsyncSubject<Boolean> sbjComplete = AsyncSubject.create();

		boolean isShowcase = CategoriesDataManager.getInstance().isShowcase(categoryId);
		CategoryPojo category = new CategoryPojo();
		category.setId(categoryId);
		category.setShowcase(isShowcase);

		// In this case the request carries only the category with visible false and no sites;
		// serverSuccessful then gets null lists and marks every unsynced row of the category.
		if (isShowcase && isNeedHideShowcase()) {
			category.setVisible(false);
			ServerCommunicator.getInstance().updateSites(category, object -> serverSuccessful(categoryId, null, null, object, sbjComplete));
		} else {
			// Copied into a plain list because RealmResults are live: once rows turn synced they
			// would leave the results, and the indexes matched with sitePojos would shift.
			final List<SiteObject> sites = new ArrayList<>(getSitesNotSync(categoryId));

			List<SitePojo> sitePojos = new ArrayList<>();
			// A pojo is added for every row, even one with another action that stays empty, so
			// sitePojos index i matches sites index i, which serverSuccessful relies on.
			for (SiteObject item : sites) {
				SitePojo pojo = new SitePojo();
				if (TextUtils.equals(item.getAction(), "update")) {
					pojo.setVisible(item.isVisible());
					pojo.setOrder(item.getOrder());
					pojo.setId(item.getId());
					// Rows of the showcase category always report onVisibleShowcase true.
					pojo.setOnVisibleShowcase(isShowcase || item.isOnVisibleShowcase());
					pojo.setAction(item.getAction());
					// The native flag is sent only when it is true; url and title (from the source
					// field) are sent either way.
					if (item.isNative()) {
						pojo.setNative(item.isNative());
						pojo.setUrl(item.getUrl());
						pojo.setTitle(item.getSource());
					} else {
						// The user's own sites can get a new name and url (editSiteCommit).
						pojo.setUrl(item.getUrl());
						pojo.setTitle(item.getSource());
					}
				} else if (TextUtils.equals(item.getAction(), "insert")) {
					// An insert sends the full row, including background color and native flag.
					pojo.setVisible(item.isVisible());
					pojo.setOrder(item.getOrder());
					pojo.setId(item.getId());
					pojo.setOnVisibleShowcase(isShowcase || item.isOnVisibleShowcase());
					pojo.setAction(item.getAction());
					pojo.setNative(item.isNative());
					pojo.setUrl(item.getUrl());
					pojo.setBackgroundColor(item.getBackgroundColor());
					pojo.setTitle(item.getSource());
				} else if (TextUtils.equals(item.getAction(), "delete")) {
					// A delete sends only id, action, native and visible.
					pojo.setId(item.getId());
					pojo.setAction(item.getAction());
					pojo.setNative(item.isNative());
					pojo.setVisible(item.isVisible());
				}
				sitePojos.add(pojo);
			}
			// With nothing to send no request is made, and the Observable yields false.
			if (!sites.isEmpty()) {
				category.setSites(sitePojos);
				ServerCommunicator.getInstance().updateSites(category, object -> serverSuccessful(categoryId, sites, sitePojos, object, sbjComplete));
			} else {
				sbjComplete.onNext(false);
				sbjComplete.onCompleted();
			}
		}

		return sbjComplete.asObservable();
	}

	/**
	 * True only when the app runs under one particular package name.
	 */
	private boolean isNeedHideShowcase() {
		return Newsstand.applicationContext.getPackageName().equals("com.newsstand.babyfind");
	}

	@NonNull
	private RealmResults<SiteObject> getSitesNotSync(String categoryId) {
		// Unlike the other queries, it keeps rows marked "delete", so removals are uploaded too.
		return Realm.getDefaultInstance().where(SiteObject.class).equalTo("categoryId", categoryId).equalTo("sync", false).findAllSorted("order");
	}

	/**
	 * Only the rows sent (sent and pojos at the same index) that are still as they were sent are
	 * marked synced; rows added or changed while the request was out stay unsynced for the next
	 * upload. With no sites sent (sent null), every unsynced row is marked. Rows marked "delete"
	 * are removed from Realm only here, after the server accepted them.
	 */
	private void serverSuccessful(String categoryId, List<SiteObject> sent, List<SitePojo> pojos, ServerResponse object, AsyncSubject<Boolean> complete) {
		// A missing reply or one carrying an error leaves every row unsynced and reports false.
		if (object != null && object.error == null) {
			final List<SiteObject> updObjects = sent == null ? getSitesNotSync(categoryId) : sent;
			executeTransaction(realm -> {
				// Indexed loop so pojos.get(i) describes the same row as updObjects.get(i).
				for (int i = 0; i < updObjects.size(); i++) {
					SiteObject site = updObjects.get(i);
					SitePojo pojo = pojos == null ? null : pojos.get(i);
					String action = pojo == null ? null : pojo.getAction();
					// isValid is false once the row has left Realm meanwhile; order is not
					// compared for deletes, because their pojo carries no order.
					if (pojo != null && (!site.isValid() || !TextUtils.equals(site.getAction(), action)
							|| (action != null && site.isVisible() != pojo.isVisible())
							|| (action != null && !action.equals("delete") && site.getOrder() != pojo.getOrder())))
						continue;
					site.setSync(true);
					if (TextUtils.equals(site.getAction(), "delete")) {
						site.deleteFromRealm();
					}
				}
				// Emitted from inside the transaction lambda, after all rows are handled.
				complete.onNext(true);
				complete.onCompleted();
			});
		} else {
			complete.onNext(false);
			complete.onCompleted();
		}
	}

	/**
	 * True when a live row with current's site id exists in the given showcase category.
	 */
	public boolean isSiteInCategory(SiteObject current, String showcaseId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", showcaseId).equalTo("id", current.getId()).findFirst() != null;
	}

	/**
	 * Same as the list overload for one site and a known showcase id: the copy goes to the end
	 * (last order plus 1) and no upload is started.
	 */
	public void insertInShowcase(SiteObject current, String showcaseId) {
		RealmResults<SiteObject> objects = Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", showcaseId).findAllSorted("order");
		// Read before the transaction, so the order comes from the state before this insert.
		int maxOrder = objects.isEmpty() ? 0 : objects.last().getOrder();
		executeTransaction(realm -> {
			current.setOnVisibleShowcase(false);

			SiteObject clone = current.toClone();
			clone.setVisible(true);
			clone.setSync(false);
			clone.setAction("insert");
			clone.setUniqId(clone.getId(), showcaseId);
			SiteObject copy = Realm.getDefaultInstance().copyToRealmOrUpdate(clone);
			copy.setCategoryId(showcaseId);
			copy.setOrder(maxOrder + 1);
		});
	}

	/**
	 * Every live row with this site id gets onVisibleShowcase set to !isShowcase. The new row goes
	 * after the last visible site, and every hidden site moves up by one so that visible sites
	 * stay first.
	 */
	public void newCopySite(String catId, SearchPojo searchPojo) {
		if (catId != null && searchPojo != null) {
			boolean isShowcase = CategoriesDataManager.getInstance().isShowcase(catId);
			executeTransaction(realm -> {
				RealmResults<SiteObject> results = realm.where(SiteObject.class).equalTo("id", searchPojo.getSiteId()).notEqualTo("action", "delete").findAll();
				for (SiteObject so : results) {
					so.setOnVisibleShowcase(!isShowcase);
					so.setAction("update");
					so.setSync(false);
				}

				SiteObject site = new SiteObject();
				site.setId(searchPojo.getSiteId());
				site.setFavoriteSite(false);
				site.setName(searchPojo.getSiteName());
				site.setUrl(searchPojo.getSiteUrl());
				site.setMobileUrl(searchPojo.getMobileUrl());
				site.setOrderFavoriteSite(-1);
				site.setOnVisibleShowcase(!isShowcase);
				site.setVisible(true);
				site.setNative(true);
				site.setAdId(SiteObject.AD_DEF);
				site.setBackgroundColor(0);
				site.setRss(searchPojo.getRss());
				site.setImageUrl(searchPojo.getSiteLogo());

				site.setCategoryId(catId);
				site.setUniqId(searchPojo.getSiteId(), catId);
				// Example: visible orders up to 4 give the new site 5, and the hidden rows shift
				// up by one below; with no visible row it gets 1.
				Number maxOrder = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", catId).equalTo("visible", true).max("order");
				site.setOrder((maxOrder == null ? 0 : (int) maxOrder.longValue()) + 1);
				site.setAction("insert");
				site.setSync(false);
				realm.insertOrUpdate(site);
				// The new row is visible, so it is not shifted.
				RealmResults<SiteObject> objects = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", catId).equalTo("visible", false).findAll();
				for (SiteObject item : objects) {
					item.setOrder(item.getOrder() + 1);
					item.setAction("update");
					item.setSync(false);
				}
			});
			// Uploads at once; the returned Observable is not used here.
			updServer(catId);
		}
	}

	/**
	 * Creates one user site and copies it into every category in catIds, reordering the caller's
	 * list in place.
	 */
	public void createNewUserSite(List<String> catIds, String sourceName, String sourceUrl) {
		if (sourceUrl != null && sourceName != null) {
			// Stays false unless a category is the showcase, and then every copy gets
			// onVisibleShowcase false.
			boolean isShowcase = false;
			// Move the showcase category, if any, to the front of the list
			for (int i = 0; i < catIds.size(); i++) {
				if (CategoriesDataManager.getInstance().isShowcase(catIds.get(i))) {
					String tmp = catIds.get(0);
					catIds.set(0, catIds.get(i));
					catIds.set(i, tmp);
					isShowcase = true;
					break;
				}
			}
			SiteObject site = new SiteObject();
			String generatedId = GenerateID.generate();
			site.setId(generatedId);
			site.setFavoriteSite(false);
			site.setName(sourceName);
			site.setUrl(sourceUrl);
			site.setMobileUrl(sourceUrl);
			site.setOrderFavoriteSite(-1);
			site.setOnVisibleShowcase(!isShowcase);
			site.setVisible(true);
			site.setNative(false);
			site.setAdId(SiteObject.AD_DEF);
			site.setBackgroundColor(GeneratorColor.generate());
			site.setImageUrl("");
			// The same unmanaged object is reused; insertOrUpdate copies its current fields, so
			// each pass with a new category id, uniqId and order writes a separate row.
			executeTransaction(realm -> {
				for (String catId : catIds) {
					site.setCategoryId(catId);
					site.setUniqId(generatedId, catId);
					Number maxOrder = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", catId).equalTo("visible", true).max("order");
					// Same placement as newCopySite: after the last visible site, hidden rows
					// pushed up by one.
					site.setOrder((maxOrder == null ? 0 : (int) maxOrder.longValue()) + 1);
					site.setAction("insert");
					site.setSync(false);
					realm.insertOrUpdate(site);

					RealmResults<SiteObject> objects = realm.where(SiteObject.class).notEqualTo("action", "delete").equalTo("categoryId", catId).equalTo("visible", false).findAll();
					for (SiteObject item : objects) {
						item.setOrder(item.getOrder() + 1);
						item.setAction("update");
						item.setSync(false);
					}
					updServer(catId);
					// Queues the new row's key so the UI can animate it once via toBufferAnim.
					addBufferAnim(GenerateID.concat(site.getId(), catId));
				}
			});
		}
	}

	private void addBufferAnim(String concatId) {
		bufferAnimation.add(concatId);
	}

	/**
	 * True when any live site of the category has a non-empty rss field.
	 */
	public boolean isSitesHasRss(String categoryId) {
		Realm realm = Realm.getDefaultInstance();
		RealmResults<SiteObject> objects = realm.where(SiteObject.class).notEqualTo("action", "delete")
				.equalTo("categoryId", categoryId).isNotEmpty("rss").findAll();
		return !objects.isEmpty();
	}

	/**
	 * siteId must be the concatenated key stored by addBufferAnim. Returning right after remove
	 * keeps the iteration from continuing on a changed set, which would throw
	 * ConcurrentModificationException.
	 */
	public boolean toBufferAnim(String siteId) {
		for (String item : bufferAnimation) {
			if (item.equals(siteId)) {
				bufferAnimation.remove(item);
				return true;
			}
		}
		return false;
	}

	public void editSiteCommit(String categoryId, String siteId, String sourceName, String sourceUrl) {
		// Uses the overload that matches both category and site id, so only that category's row is
		// edited.
		SiteObject site = getSite(categoryId, siteId);
		if (site != null)
			executeTransaction(realm -> {
				site.setName(sourceName);
				site.setUrl(sourceUrl);
				site.setSync(false);
				// A site not yet uploaded stays an insert, which carries the new name and url.
				if (!TextUtils.equals(site.getAction(), "insert"))
					site.setAction("update");
			});
	}

	@Nullable
	public SiteObject getSite(String categoryId, String siteId) {
		return Realm.getDefaultInstance().where(SiteObject.class).notEqualTo("action", "delete")
				.equalTo("categoryId", categoryId).equalTo("id", siteId).findFirst();
	}

	/**
	 * The callback, if not null, gets the server's list, or a new empty list when the reply, its
	 * list or its contents are missing.
	 */
	public void searchSiteServer(String query, CompletionBlock<List<SearchPojo>> completionBlock) {
		ServerCommunicator.getInstance().searchSite(query, object -> {
			if (completionBlock != null) {
				if (object == null || object.objects == null || object.objects.isEmpty()) {
					completionBlock.onComplete(new ArrayList<>());
				} else {
					completionBlock.onComplete(object.objects);
				}
			}
		});
	}
}
