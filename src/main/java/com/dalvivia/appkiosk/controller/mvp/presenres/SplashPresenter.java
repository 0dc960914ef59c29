/*
 * Loads the app config for the splash screen the same way MainPresenter does: a network result is
 * cached, the cache is used on a network error, and a null config is rejected. Success sets the
 * API domain and calls the view's gtmComplete; any error, including a missing config, goes to the
 * view's authError.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.content.Context;

import com.dalvivia.appkiosk.controller.mvp.views.SplashView;
import com.dalvivia.appkiosk.model.network.ServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.ConfigAppPogo;
import com.dalvivia.appkiosk.model.utils.Cache;

import rx.Observable;

public class SplashPresenter extends BasePresenter<SplashView> {

    public void bindConfigApp() {
        Observable<ConfigAppPogo> configObser = ServerCommunicator.getInstance().getNetConfig()
                .doOnNext(this::saveConfig)
                .onErrorReturn(this::getConfig)
                .doOnNext(this::exceptionConfig);
        // getView() is evaluated here, at subscription time, so the error handler stays bound to
        // the view present at that moment.
        addSubscription(configObser.subscribe(this::complete, getView()::authError));
    }

    private void complete(ConfigAppPogo config) {
        ServerCommunicator.getInstance().setApiDomin(config.domin);
        getView().gtmComplete();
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
     * The throwable is dropped; a null cache value is caught by exceptionConfig next.
     */
    private ConfigAppPogo getConfig(Throwable throwable){
        return  new Cache<>(ConfigAppPogo.class,getContext()).getCache();
    }

    private void exceptionConfig(ConfigAppPogo config){
        if(config==null){
            throw new RuntimeException("Config null");
        }
    }
}
