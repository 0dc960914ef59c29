package com.dalvivia.appkiosk.jobs;

import android.app.Activity;

import com.dalvivia.appkiosk.AppTestCase;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.StartActivity;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;

import org.junit.Test;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartJobsTest extends AppTestCase {

    @Test
    public void firstRunAuthorizesAndDownloadsCategoriesThenSecondLaunchGoesStraightToMain() {
        Activity first = launchUntil(MainActivity.class);
        assertTrue(CategoriesDataManager.getInstance().getCategoriesCount() > 0);
        assertNotEquals(0L, (long) UserDataManager.getInstance().getUser().getUserId());
        first.finish();

        Activity start = start(StartActivity.class, StartActivity.newInstance(first));
        waitFor("the second launch", () -> {
            android.content.Intent next = org.robolectric.Shadows.shadowOf(start).peekNextStartedActivity();
            return next != null;
        });
        assertTrue(org.robolectric.Shadows.shadowOf(start).getNextStartedActivity().getComponent()
                .getClassName().endsWith("MainActivity"));
    }
}
