/*
 * Holds the single UserObject row in the default Realm and keeps it in step with the server:
 * device identity, location, server-assigned ids, the push token and per-category feed update
 * flags. On first run the constructor creates the row, taking the device id from an account email,
 * then the Android id, then the current time; on later runs it clears the first-start flag.
 * setupCountry fills the location fields from a geo lookup or from the device locale.
 * setupServerIds sends these fields to auth and stores the country, package and user ids it gets
 * back. Those three ids decide whether syncServerUsrToken may push a token that updatePushToken
 * has marked as not yet synced.
 */
package com.dalvivia.appkiosk.model.data_access_layer.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;

import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.model.data_access_layer.CatFeedUpdObject;
import com.dalvivia.appkiosk.model.data_access_layer.UserObject;
import com.dalvivia.appkiosk.model.network.ServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.AuthPojo;
import com.dalvivia.appkiosk.model.network.pojo.TokenPojo;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.MyLog;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class UserDataManager extends RealmHelper {

    private static final String TAG = "UserDataManager";

    private UserDataManager() {
        // The row is read outside a transaction; the write in either branch goes through
        // executeTransaction.
        UserObject first = Realm.getDefaultInstance().where(UserObject.class).findFirst();
        if (first == null) {
            final UserObject userObject = new UserObject();
            String deviceId = getEmail();
            if (deviceId == null) {
                try {
                    deviceId = getAndroidId(Newsstand.applicationContext);
                } catch (Exception e) {
                    MyLog.e(TAG, e);
                }
            }
            if (deviceId == null) {
                // The last fallback, so the stored device id is never null.
                deviceId = String.valueOf(System.currentTimeMillis());
            }
            userObject.setDeviceId(deviceId);
            userObject.setFirstStart(true);
            executeTransaction((realm) -> {
                realm.copyToRealm(userObject);
            });
        } else {
            // first is a managed object from this thread's default Realm, so it can be changed
            // inside the transaction.
            executeTransaction((realm) -> first.setFirstStart(false));
        }
    }

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static UserDataManager getInstance() {
        return UserDataManager.SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Returns the name of the first account that matches the email pattern, or null when none
     * matches or the account query throws.
     */
    private String getEmail() {
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(Newsstand.applicationContext).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, e);
        }
        return null;
    }

    public void setupServerIds(final String country, SimpleCompletionBlock completion, SimpleCompletionBlock error) {
        AuthPojo authPojo = new AuthPojo();
        // Relies on the user row that the constructor creates.
        UserObject usr = getUser();
        authPojo.setCountry(country);
        authPojo.setBundleId("com.dalvivia.Newsstand.news.UA");
        authPojo.setDeviceId(usr.getDeviceId());
        authPojo.setTimezone(usr.getTimezone());
        authPojo.setToken(usr.getUsrToken());
        // The city is trimmed before it is sent; a null city stays null.
        authPojo.setCity(usr.getCity() != null ? usr.getCity().trim() : null);
        authPojo.setLanguage(usr.getLanguage());
        ServerCommunicator.getInstance().auth(authPojo, object -> {
            if (object != null) {
                if (TextUtils.equals(object.status, "success")) {
                    executeTransaction(realm -> {
                        // The user is fetched again inside the transaction instead of reusing usr
                        // from before the request.
                        UserObject user = getUser();
                        user.setCountryId(object.getCountryId());
                        user.setPackageId(object.getPackageId());
                        user.setUserId(object.getUserId());
                    });
                    if (completion != null) {
                        completion.onComplete();
                    }
                } else if (TextUtils.equals(object.status, "error")) {
                    String defaultCountry = ConfigManager.instance(Newsstand.applicationContext).getDefaultCountry();
                    if (!TextUtils.isEmpty(defaultCountry)) {
                        authPojo.setCountry(defaultCountry);
                        ServerCommunicator.getInstance().auth(authPojo, retryObject -> {
                            // In the retry, any result other than success, including a null
                            // response, reports an error.
                            if (retryObject != null && TextUtils.equals(retryObject.status, "success")) {
                                executeTransaction(realm -> {
                                    UserObject user = getUser();
                                    user.setCountryId(retryObject.getCountryId());
                                    user.setPackageId(retryObject.getPackageId());
                                    user.setUserId(retryObject.getUserId());
                                });
                                if (completion != null) {
                                    completion.onComplete();
                                }
                            } else {
                                if (error != null) {
                                    error.onComplete();
                                }
                            }
                        });
                    }
                }
            } else if (error != null) {
                error.onComplete();
            }
        });
    }

    @NonNull
    public UserObject getUser() {
        // Guaranteed non-null only because the constructor makes sure the row exists.
        return Realm.getDefaultInstance().where(UserObject.class).findFirst();
    }

    public void setupCountry(Context context, CompletionBlock<String> completion) {
        ServerCommunicator.getInstance().getSypexgeoCountry(object -> {
            // The geo result is used only when both the country and city names are present and no
            // error message came back. Otherwise the locale supplies the country, and its display
            // country also fills the city.
            if (object != null && object.country != null && object.country.getNameen() != null && object.city != null && object.city.getNameen() != null && TextUtils.isEmpty(object.error)) {
                executeTransaction(realm -> {
                    UserObject user = getUser();
                    user.setCountry(object.country.getNameen());
                    user.setTimezone(object.country.getUtc());
                    user.setCity(object.city.getNameen());
                    user.setLanguage(Locale.getDefault().getLanguage());
                });
            } else {
                executeTransaction(realm -> {
                    UserObject user = getUser();
                    user.setCountry(Locale.getDefault().getDisplayCountry());
                    user.setTimezone(HelperUtils.currentTimeZone());
                    user.setCity(Locale.getDefault().getDisplayCountry());
                    user.setLanguage(Locale.getDefault().getLanguage());
                });
            }
            if (completion != null) {
                // The completion block receives the country as stored after the write, whichever
                // branch ran.
                completion.onComplete(getUser().getCountry());
            }
        });
    }

    public void updatePushToken(String refreshedToken) {
        executeTransaction(realm -> {
            UserObject user = getUser();
            user.setUsrToken(refreshedToken);
            // The token is flagged unsynced before the push, so a failed or skipped push leaves
            // the flag set for a later syncServerUsrToken call.
            user.setNotSyncToken(true);
        });
        syncServerUsrToken();
    }

    public void syncServerUsrToken() {
        UserObject user = getUser();
        // Does nothing when the token is already synced or when any server id is still missing.
        if (user.isNotSyncToken() && !notAuthorized(user)) {
            ServerCommunicator.getInstance().pushToken(TokenPojo.create(user.getUsrToken()), object -> {
                // The flag is cleared only for a non-null response that carries no error.
                if (object != null && object.error == null) {
                    executeTransaction(realm -> getUser().setNotSyncToken(false));
                }
            });
        }
    }

    private boolean notAuthorized(UserObject user) {
        // A user counts as authorized only when all three server ids, stored by setupServerIds on
        // success, are set.
        return user.getCountryId() == null || user.getUserId() == null || user.getPackageId() == null;
    }

    public void queueUpdFeedCatIds(List<String> catIds) {
        executeTransaction(realm -> {
            UserObject user = getUser();
            // Each id gets a new CatFeedUpdObject flagged for update, added through addCatUpd; all
            // of them are written in one transaction.
            for (String catId : catIds) {
                CatFeedUpdObject updCat = new CatFeedUpdObject();
                updCat.setCatId(catId);
                updCat.setQueueUpd(true);
                user.addCatUpd(updCat);
            }
        });
    }

    public void categoryUpdated(String catId) {
        executeTransaction(realm -> {
            CatFeedUpdObject catObj = getUser().findCatUpdById(catId);
            // An unknown category id changes nothing.
            if (catObj != null) {
                catObj.setQueueUpd(false);
            }
        });
    }

    public boolean isCategoryUpd(String catId) {
        CatFeedUpdObject catUpdById = getUser().findCatUpdById(catId);
        // False when the category has no entry as well as when its flag is cleared.
        return catUpdById != null && catUpdById.isQueueUpd();
    }

    public boolean notAuthorized() {
        UserObject user = getUser();
        return notAuthorized(user);
    }

    private static class SingletonHolder {
        public static final UserDataManager HOLDER_INSTANCE = new UserDataManager();
    }

}
