/*
 * Exposes app configuration loaded once from the Cache entry keyed by the ConfigAppPogo class
 * name. The first instance call builds the shared manager from that cached object. Later calls
 * return the same manager and ignore their context, so a config saved afterwards is not seen
 * through it. When nothing was cached, each getter falls back to false, 0, an empty string, or
 * null.
 */
package com.dalvivia.appkiosk.model.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dalvivia.appkiosk.model.network.pojo.ConfigAppPogo;

public class ConfigManager {
    private ConfigAppPogo configApp;
    private static ConfigManager instance;

    private ConfigManager(Context context) {
        // getCache returns null when no entry is stored or deserialization fails, and every getter
        // below checks for that null.
        configApp = new Cache<>(ConfigAppPogo.class, context).getCache();
    }
    /**
     * @return the configuration manager instance / instance configuration manager.
     */
    public static ConfigManager instance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    public boolean onTestFirstScreen(){
        return configApp!=null&&configApp.test_first_screen;
    }
    public boolean onTestColor(){
        return configApp!=null&&configApp.test_color;
    }

    public double getColorDef(){
        return configApp==null?0:configApp.color_def;
    }

    public double getFirstScreenDef(){
        return configApp==null?0:configApp.first_screen_def;
    }

    public String getMiniAdMobBannerId(){
        return configApp==null?"":configApp.mini_ad_mob_banner_id;
    }

    public String getBigAdMobBannerId(){
        return configApp==null?"":configApp.big_ad_mob_banner_id;
    }

    public long getAdMobNativeEvery(){
        // Gives 0 whenever ads are off, regardless of the native interval; for example, ad_visible
        // 0 with ad_mob_native_every 5 returns 0.
        return configApp==null||configApp.ad_visible==0?0: configApp.ad_mob_native_every;
    }

    public String getDomin(){
        return configApp==null?"":configApp.domin;
    }

    public boolean getAdVisible(){
        return configApp!=null&& configApp.ad_visible != 0;
    }

    public boolean getAdVisibleWebView(){
        return configApp!=null&& configApp.ad_visible_webview != 0;
    }

    public int getAdWebviewDisplayEvery(){
        return configApp!=null? configApp.ad_webview_display_every :0;
    }

    public boolean getAdVisibleFullscreen(){
        return configApp!=null&& configApp.ad_visible_fullscreen != 0;
    }

    public int getAdFullscreenDisplayEvery(){
        return configApp!=null? configApp.ad_fullscreen_display_every :0;
    }

    /**
     * A result of 0 makes AppMonitoring's modulo checks return false instead of dividing by zero.
     */
    public int getRateAppDisplayEvery(){
        return configApp!=null? configApp.rate_app_display_every :0;
    }

    public int getAdFeedStarPosition(){
        return configApp!=null? configApp.ad_feed_start_position :0;
    }

    public int getAdVkWallPostEvery(){
        return configApp!=null? configApp.ad_vk_wall_post_every :0;
    }


    public String getAdFullscreenId(){
        return configApp!=null? configApp.ad_fullscreen_id :"";
    }
    public String getFilterKeywordsRegex(){
        // Empty or missing keywords yield null, not the empty string the other string getters
        // return.
        return configApp!=null&& !TextUtils.isEmpty(configApp.filter_keywords)?configApp.filter_keywords:null;
    }

    public String getDefaultCountry(){
        return configApp!=null&& !TextUtils.isEmpty(configApp.default_country)?configApp.default_country:null;
    }
}
