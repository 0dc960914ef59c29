package com.dalvivia.appkiosk.controller.mvp.presenres;

import com.dalvivia.appkiosk.controller.mvp.views.BaseView;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Holds the view between onCreate and onDestroy, and the subscriptions made for it, which
 * onDestroy ends. getView() is null before onCreate and after onDestroy.
 */
public abstract class BasePresenter<V extends BaseView> {

    private V view;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public void onCreate(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public void onDestroy() {
        view = null;
        subscriptions.clear();
    }
}
