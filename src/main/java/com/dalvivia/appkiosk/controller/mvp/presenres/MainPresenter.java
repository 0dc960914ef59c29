/*
 * Starts the app's data session: fetches the config from the server, falls back to the cached copy
 * on failure, sets the API domain from it, then makes sure the user has a country and server ids
 * before refreshing data. Control runs bindConfigApp, complete, gtmComplete, then either
 * setupCountry, completeCountry and setupServerIds, or straight to authComplete. authComplete
 * starts server updates for every category, the categories list, bookmark deletion and bookmark
 * creation, and syncs bookmarks and magazines after they finish.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.content.Context;

import com.dalvivia.appkiosk.controller.mvp.views.MainView;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.network.ServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.ConfigAppPogo;
import com.dalvivia.appkiosk.model.utils.Cache;
import com.dalvivia.appkiosk.model.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class MainPresenter extends BasePresenter<MainView> {

    private void completeCountry(String country) {
        UserDataManager.getInstance().setupServerIds(country, this::authComplete, () -> {
        });
    }

    public void bindConfigApp() {
        // A network success is cached first; a network error is replaced by the cached config; a
        // null from either path is turned into an error, so complete never receives null.
        Observable<ConfigAppPogo> configObser = ServerCommunicator.getInstance().getNetConfig()
                .doOnNext(this::saveConfig)
                .onErrorReturn(this::getConfig)
                .doOnNext(this::exceptionConfig);
        // Errors, including the 'Config null' case, are only logged, so the chain stops without
        // reaching gtmComplete.
        addSubscription(configObser.subscribe(this::complete, throwable -> {
            MyLog.e("MainPresenter", "", throwable);
        }));
    }

    private void complete(ConfigAppPogo config) {
        ServerCommunicator.getInstance().setApiDomin(config.domin);
        gtmComplete();
    }

    public void gtmComplete() {
        // A user without authorization gets a country first; its callback leads through
        // setupServerIds to authComplete, so both branches end there.
        if (UserDataManager.getInstance().notAuthorized()) {
            UserDataManager.getInstance().setupCountry(getView().getContext(), this::completeCountry);
        } else {
            authComplete();
        }
    }

    private void authComplete() {

        List<CategoryObject> categories = CategoriesDataManager.getInstance().getCategories();
        List<Observable<Boolean>> observables = new ArrayList<>();

        for (CategoryObject cat : categories) {
            observables.add(MagazinesManager.getInstance().updServer(cat.getId()));
        }

        observables.add(CategoriesDataManager.getInstance().updServer());
        observables.add(BookmarksManager.getInstance().deleteBookmarksServer());
        // allCreateBookmarks yields a list of observables, hence addAll.
        observables.addAll(BookmarksManager.getInstance().allCreateBookmarks());

        // merge runs all updates together and last waits for the final emission before both syncs
        // run; without categories the merge is skipped and the syncs run straight away.
        if (!categories.isEmpty()) {
            Observable.merge(observables)
                    .last().subscribe(b -> {
                BookmarksManager.getInstance().sync();
                MagazinesManager.getInstance().sync(() -> {
                });
            }, throwable -> MyLog.e("MainPresenter", "", throwable));
        } else {
            BookmarksManager.getInstance().sync();
            MagazinesManager.getInstance().sync(() -> {
            });
        }
    }

    private void saveConfig(ConfigAppPogo cnfg){
        if(cnfg!=null){
            new Cache<>(ConfigAppPogo.class,getContext()).sava(cnfg);
        }
    }

    public Context getContext(){
        return getView().getContext();
    }

    /**
     * Used by onErrorReturn: the throwable is dropped and the cached config, possibly null, takes
     * the failure's place.
     */
    private ConfigAppPogo getConfig(Throwable throwable){
        return  new Cache<>(ConfigAppPogo.class,getContext()).getCache();
    }

    /**
     * Throwing inside doOnNext turns a null config into an onError for the subscriber.
     */
    private void exceptionConfig(ConfigAppPogo config){
        if(config==null){
            throw new RuntimeException("Config null");
        }

    }

}
