/*
 * Decides which screen opens for a selected web object by looking up its site in MagazinesManager.
 * A site with a url and an rss value that parses as an integer opens the group screen unless
 * isFeedVk is set; a site whose url matches the YouTube pattern and has an rss value opens the
 * channel screen. Everything else, including an unknown site, opens the web view.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.text.TextUtils;
import android.view.View;

import com.dalvivia.appkiosk.controller.mvp.views.CategoryView;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoryPresenter extends BasePresenter<CategoryView> {

    public static final String YOUTUBE_REGEX = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";

    public void onSelectWebObject(View view, WebObject web, boolean isFeedVk) {
        SiteObject site = MagazinesManager.getInstance().getSite(web.getObjectId());
        if (site != null) {
            if (isPublicId(site) && !isFeedVk && !TextUtils.isEmpty(site.getRss())) {
                getView().showVkGroupActivity(web);
            } else if (checkIfYoutubeChannel(site.getUrl()) && !TextUtils.isEmpty(site.getRss())) {
                getView().showYoutubeChannelActivity(web);
            } else {
                getView().showWebViewActivity(view, web);
            }
        } else {
            getView().showWebViewActivity(view, web);
        }
    }


    private boolean isPublicId(SiteObject site) {
        boolean result = true;
        if (!TextUtils.isEmpty(site.getUrl())) {
            try {
                // Throws for empty, non-numeric or out-of-int-range text; '12345' passes, 'club1'
                // fails.
                Integer.valueOf(site.getRss());
            } catch (Exception ex) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private boolean checkIfYoutubeChannel(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Pattern compiledPattern = Pattern.compile(YOUTUBE_REGEX);
        Matcher matcher = compiledPattern.matcher(url);
        return matcher.find();
    }
}
