/*
 * First screen on launch, and the target of notification taps. It shows the splash layout, cancels
 * the notification it was opened from, then chooses where to go. A stored user with at least one
 * category and a non-zero user id goes straight to MainActivity; otherwise it goes through
 * SplashActivity. The chosen screen starts after a 100 ms delay, and this activity finishes with a
 * fade transition.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.UserObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.MyLog;

public class StartActivity extends AppCompatActivity {

    /**
     * Extras key for the notification id that onCreate cancels.
     */
    public static final String DISMISS_NOTIFICATION_KEY = "ID_KEY";

    public static Intent newInstance(Context context) {
        return new Intent(context, StartActivity.class);
    }

    /**
     * Used when launching from a notification, so that notification can be dismissed on open.
     */
    public static Intent newInstance(Context context, int notificationId) {
        Bundle args = new Bundle();
        args.putInt(DISMISS_NOTIFICATION_KEY, notificationId);
        Intent intent = new Intent(context, StartActivity.class);
        intent.putExtras(args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(HelperUtils.isTablet() ? R.layout.activity_splash_tablet : R.layout.activity_splash);
        } catch (Exception e) {
            e.printStackTrace();
            setContentView(R.layout.activity_splash);
        }

        dismissNotification();
        Intent intent = SplashActivity.newInstance(this);
        UserObject user = UserDataManager.getInstance().getUser();
        // Any failed check leaves SplashActivity as the destination.
        if (user != null) {
            long categoriesCount = CategoriesDataManager.getInstance().getCategoriesCount();
            if ((categoriesCount > 0)) {
                try {
                    long userId = user.getUserId();
                    if (userId != 0) { //авторизованный пользователь
                        intent = MainActivity.instantiate(this, false, true);
                    }
                } catch (NullPointerException e) {
                    MyLog.e("StartActivity", "", e);
                }
            }
        }
        // Copied into an effectively final variable so the lambda can capture it.
        Intent finalIntent = intent;
        new Handler().postDelayed(() -> {
                            startActivity(finalIntent);
                            finish();
                            // Called right after startActivity and finish so the fade animations
                            // replace the default transition.
                            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }, 100);

    }


    private void dismissNotification() {
        // Any extras trigger a cancel; without the key, getInt yields 0. For example, id 7 cancels
        // notification 7, and on API 24 and above notification 0 as well.
        if (getIntent().getExtras() != null) {
            int notifId = getIntent().getExtras().getInt(DISMISS_NOTIFICATION_KEY);
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(getApplicationContext());
            managerCompat.cancel(notifId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                managerCompat.cancel(0);
            }
        }
    }
}
