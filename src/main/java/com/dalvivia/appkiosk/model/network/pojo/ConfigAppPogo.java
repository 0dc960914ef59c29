/*
 * Holds app settings as public fields: ad unit ids, display intervals, visibility switches, test
 * toggles and defaults such as the country and colour.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding, removing
 * or renaming a field makes older serialized copies fail to load.
 */
public class ConfigAppPogo implements Serializable {
    public int ad_mob_native_every;
    public boolean test_color;
    public boolean test_first_screen;
    public int color_def;
    public int first_screen_def;
    public int rate_app_display_every;
    public String mini_ad_mob_banner_id;
    public String big_ad_mob_banner_id;
    public String ad_fullscreen_id;
    public int ad_fullscreen_display_every;
    public int ad_visible;
    public int ad_webview_display_every;
    public int ad_visible_webview;
    public int ad_visible_fullscreen;
    public int ad_feed_start_position;
    public String filter_keywords;
    public String default_country;
    public String domin;
    public int ad_vk_wall_post_every;
}
