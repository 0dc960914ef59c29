/*
 * Launch screen that shows an animated splash while the app prepares its data, then routes to the
 * first real screen. onCreate records launch monitoring, makes sure Firebase is initialized,
 * registers for push and finally asks SplashPresenter to bind the app config. The presenter
 * reports back through the SplashView callbacks gtmComplete or authError. An unauthorized user
 * first gets a country and server ids, then authComplete runs the server updates and syncs
 * bookmarks and magazines. After that, startNext picks FavoriteSiteActivity or MainActivity,
 * forwards any deep-link data and finishes. Any error along the chain shows the no-internet cap
 * view.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.mvp.presenres.SplashPresenter;
import com.dalvivia.appkiosk.controller.mvp.views.SplashView;
import com.dalvivia.appkiosk.controller.service.FirebaseInstanceTokenService;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.AppMonitoring;
import com.dalvivia.appkiosk.model.utils.ExperimentApp;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class SplashActivity extends AppCompatActivity implements SplashView {

    private SplashPresenter mPresenter;

    private View mCapErrorView;

    public static Intent newInstance(Context context) {
        return new Intent(context, SplashActivity.class);
    }

    public SplashActivity() {
        // The presenter is created in the constructor so it exists before onCreate hands it this
        // view.
        mPresenter = new SplashPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView();
        mPresenter.onCreate(this);
        AppMonitoring monitoring = AppMonitoring.create(this);
        monitoring.fixTimeFirstSatart();
        monitoring.fixStartSession();
        monitoring.calcOpenAppCount();
        monitoring.setupUpdate();
        try {
            // getInstance throws while no default app exists, so initializeApp is reached either
            // through the null check or through the catch.
            FirebaseApp instance = FirebaseApp.getInstance();
            if (instance == null)
                FirebaseApp.initializeApp(this);
        } catch (IllegalStateException e) {
            // getInstance throws, rather than returning null, while no default app exists.
            FirebaseApp.initializeApp(this);
        }
        FirebaseInstanceTokenService.sendPushTokenAndSubscribe(this);
        FirebaseMessaging.getInstance().subscribeToTopic("test");
        // The returned instance is discarded; only the call itself matters here.
        OpenTabsManager.getInstance();
        // Called last, after Firebase and push registration are set up, to start the presenter's
        // config loading that ends in gtmComplete.
        mPresenter.bindConfigApp();
    }

    /**
     * If the tablet or phone layout fails to inflate, the phone layout is tried. If that fails
     * too, StartActivity is launched and view setup is skipped. Failures during view lookup or
     * animation setup also launch StartActivity.
     */
    private void setCustomContentView() {
        try {
            setContentView(HelperUtils.isTablet() ? R.layout.activity_splash_tablet : R.layout.activity_splash);
        } catch (Exception e1) {
            try {
                e1.printStackTrace();
                setContentView(R.layout.activity_splash);
            } catch (Exception e) {
                startActivity(StartActivity.newInstance(this));
                e.printStackTrace();
                return;
            }
        }
        try {
            View image = findViewById(R.id.imageView13);
            if (image != null)
                image.setVisibility(View.VISIBLE);
            // A missing iv_animation view throws on the next line and is handled by the catch
            // below.
            ImageView ivAnimate = (ImageView) findViewById(R.id.iv_animation);
            ivAnimate.setVisibility(View.VISIBLE);
            // May be null if the layout lacks this view; authError checks for that.
            mCapErrorView = findViewById(R.id.capNotInternet);
            // The splash GIF is loaded with the disk cache disabled.
            Glide.with(this)
                    .load(R.drawable.animatiom_splash_screen_500)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(ivAnimate);

        } catch (Exception e) {
            startActivity(StartActivity.newInstance(this));
            e.printStackTrace();
        }
    }

    @Override
    public void gtmComplete() {
        // Path for an unauthorized user: setupCountry calls completeCountry, and setupServerIds
        // then calls authComplete on success or authError on failure.
        if (UserDataManager.getInstance().notAuthorized()) {
            UserDataManager.getInstance().setupCountry(this, this::completeCountry);
            return;
        }
        authComplete();
    }

    /**
     * Builds one server-update observable per category, plus one for categories, one for bookmark
     * deletion and any bookmark creations. For example, three categories and two pending bookmarks
     * give seven observables.
     */
    private void authComplete() {
        List<CategoryObject> categories = CategoriesDataManager.getInstance().getCategories();
        List<Observable<Boolean>> observables = new ArrayList<>();
        for (CategoryObject cat : categories) {
            observables.add(MagazinesManager.getInstance().updServer(cat.getId()));
        }
        observables.add(CategoriesDataManager.getInstance().updServer());
        observables.add(BookmarksManager.getInstance().deleteBookmarksServer());
        observables.addAll(BookmarksManager.getInstance().allCreateBookmarks());
        // last() emits only once the merged stream completes, so sync starts after every update
        // has finished. Any error in the merge goes to authError. With no categories the updates
        // are not subscribed to and sync starts at once.
        if (!categories.isEmpty())
            Observable.merge(observables).last().subscribe(
                    b -> {
                        BookmarksManager.getInstance().sync();
                        MagazinesManager.getInstance().sync(this::startNext);
                    }, this::authError
            );
        else {
            BookmarksManager.getInstance().sync();
            MagazinesManager.getInstance().sync(this::startNext);
        }
    }

    private void completeCountry(String country) {
        UserDataManager.getInstance().setupServerIds(country, this::authComplete, this::authError);
    }

    @Override
    public void authError(Throwable throwable) {
        authError();
    }

    @Override
    public void authError() {
       if (mCapErrorView != null)
           mCapErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Start next action (MainActivity or FavoriteSiteActivity)
     */
    private void startNext() {
        // On first start, every category id is queued for a feed update.
        UserDataManager.getInstance().syncServerUsrToken();
        boolean firstStart = UserDataManager.getInstance().getUser().isFirstStart();
        if (firstStart) {
            Observable
                    .from(CategoriesDataManager.getInstance().getCategories())
                    .map(CategoryObject::getId)
                    .toList()
                    .subscribe(ids -> UserDataManager.getInstance().queueUpdFeedCatIds(ids));
        }
        Intent intent;
        // FavoriteSiteActivity is chosen only when all three hold: first start, the experiment's
        // first-screen flag and sites in the showcase. Otherwise MainActivity gets the firstStart
        // flag, and a first start that skips site selection is logged.
        if (firstStart
                && ExperimentApp
                .create(getApplication())
                .showFisrsScreen()
                && isHasSitesInShowcase()) {
            intent = FavoriteSiteActivity.instantiate(this);
        } else {
            intent = MainActivity.instantiate(this, firstStart);
            if (firstStart)
                Analytics.getInstance().sendEvent("Site selection screen", "NO_SITE_SCREEN_SELECTION");
        }
        // Deep-link data is copied before starting, and this activity finishes so it leaves the
        // back stack.
        settingIntent(intent);
        startActivity(intent);
        finish();
    }

    private boolean isHasSitesInShowcase() {
        String pckgName = Newsstand.applicationContext.getPackageName();
        // Package names matching this pattern always report no showcase sites, without asking
        // MagazinesManager.
        return pckgName.matches("com.newsstand.(dating|babyfind|dating(.moscow|sites|.ua))")
                ? false
                : MagazinesManager.getInstance().isHasSitesInShowcase();
    }

    /**
     * Only a VIEW action's data URI is forwarded to the next intent; other launches pass nothing.
     */
    private void settingIntent(Intent intent) {
        Intent parentIntent = getIntent();
        String action = getIntent().getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW))
            intent.setData(parentIntent.getData());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflates the layout again, so the tablet or phone choice is re-evaluated and the
        // animation restarts.
        setCustomContentView();
    }

    private boolean isEmptyFavSites() {
        return (MagazinesManager.getInstance().getSitesFavoriteAllCount() == 0);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown.
        mPresenter.onDestroy();
        super.onDestroy();
    }
}
