/*
 * Supports an in-app web view in three ways. cutUrl gives a short host for display. A page-load
 * counter in the "Kiosk" preferences decides when an ad banner appears. A PNG snapshot of the view
 * is saved for each open tab. incrementWebViewLoad raises the counter, and checkIfNeedDisplayAd
 * tests it against the configured interval and resets it to zero when the banner shows.
 * screenshotFromWebView renders and writes the file in a background task, then passes the path to
 * OpenTabsManager in onPostExecute.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.mvp.views.WebViewView;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;

public class WebViewPresenter extends BasePresenter<WebViewView> {

    private final static String TAG = "Larsk";

    /**
     * Holds only constants for text size changes and their preference key; the private constructor
     * blocks instances.
     */
    public final class TxtConstant {

        /**
         * Step for change text size
         */
        public static final int STEP = 5;

        /**
         * Min possible text size for change.
         */
        public static final int MIN_SIZE_TXT = 90;

        /**
         * Max possible text size for change.
         */
        public static final int MAX_SIZE_TXT = 170;

        /**
         * Key of the current text size.
         */
        public static final String KEY_CURRENT_SIZE_TXT = "CURRENT_SIZE_TXT";

        private TxtConstant() {}
    }

    @NonNull
    public String cutUrl(String uri) {
        String pageTitle = uri.replaceFirst("https?://(www\\.|m\\.)?", "");
        if (pageTitle.contains("/"))
            pageTitle = pageTitle.substring(0, pageTitle.indexOf("/"));
        return pageTitle;
    }

    /**
     * SharedPreferences.apply writes to disk in the background, but later reads in this process
     * see the new count at once.
     */
    public void incrementWebViewLoad(Context ctx) {
        SharedPreferences preferences = getSharedPreferences(ctx);
        int webviewLoadCount = preferences.getInt("webview_load_count", 0);

        webviewLoadCount += 1;

        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("webview_load_count", webviewLoadCount);
        ed.apply();
    }

    /**
     * Interval n from config: n > 0 shows the banner when count % n == 0, e.g. n 3 shows at counts
     * 0, 3, 6. n 0 shows it every time, and a negative n never does.
     */
    public void checkIfNeedDisplayAd(String url, Context ctx) {
        boolean adMobBannerVisible = false;
        MyLog.d(TAG, "checkIfNeedDisplayAd: ");

        SharedPreferences preferences = getSharedPreferences(ctx);
        int webviewLoadCount = preferences.getInt("webview_load_count", 0);

        ConfigManager configManager = ConfigManager.instance(ctx);

        final String adMobBannerId = configManager.getMiniAdMobBannerId();
        int adDisplayEveryUrl = configManager.getAdWebviewDisplayEvery();

        if (adDisplayEveryUrl > 0) {
            adMobBannerVisible = webviewLoadCount % adDisplayEveryUrl == 0 ? true : false;
        } else if(configManager.getAdWebviewDisplayEvery() == 0){
            adMobBannerVisible = true;
        }

        // The ad also needs the config flag on and a URL without vk.com, youtu.be or youtube;
        // otherwise the view is told to hide it.
        if (configManager.getAdVisibleWebView() && !url.contains("vk.com") && !url.contains("youtu.be") && !url.contains("youtube") && adMobBannerVisible) {
            getView().setupAdBlock(adMobBannerId, true);

            SharedPreferences.Editor ed = preferences.edit();
            // Showing the banner resets the count, so the next interval starts from zero.
            ed.putInt("webview_load_count", 0);
            ed.apply();

        } else {
            getView().setupAdBlock(adMobBannerId, false);
        }
    }

    private SharedPreferences getSharedPreferences(Context ctx) {
        // A null context falls back to the application context; both open the same private "Kiosk"
        // file.
        Context c = ctx == null ? Newsstand.applicationContext : ctx;
        return c.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
    }

    /**
     * The lint warning is silenced for the anonymous AsyncTask holding the view and context.
     */
    @SuppressLint("StaticFieldLeak")
    public void screenshotFromWebView(final WebView wv, final String openTabId, final Context context) {
        MyLog.d(TAG, "screenshotFromWebView: ");

        if (wv != null) {
            // The snapshot and file write run in the background. The result is the file path, or
            // null when no bitmap was made or the file could not be written.
            new AsyncTask<Bitmap, Void, String>() {
                @Override
                protected String doInBackground(Bitmap... params) {
                    String path = null;
                    Bitmap bitmap = makeSnapshot(wv);

                    if (bitmap != null && context != null) {
                        // The file name is the tab id plus ".png", so each tab keeps one snapshot
                        // in app storage and a new shot replaces it.
                        File fl = new File(context.getFilesDir().getAbsolutePath(), openTabId + ".png");
                        fl.delete();
                        try (FileOutputStream fo = new FileOutputStream(fl)) {
                            // compress returns false when writing fails.
                            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
                            fo.flush();
                            bitmap.recycle();
                            // The path is returned only when the file was written.
                            if (written) {
                                path = fl.getAbsolutePath();
                            }
                        } catch (Exception e) {
                        }
                    }

                    return path;
                }

                @Override
                protected void onPostExecute(String path) {
                    super.onPostExecute(path);

                    // A null path reaches the tab when the snapshot or its file failed.
                    if (openTabId != null) {
                        OpenTabsManager.getInstance().updateScreenshot(openTabId, path);

                    }
                }
            }.execute();
        }
    }

    /**
     * Renders the view into a bitmap as wide as the view and 840/582 times as tall, then scales it
     * to 582x840 times the display density. Example: width 1080 gives height (int)(1080 × 1.4433)
     * = 1558, and density 3 scales that to 1746x2520. A view with zero width or height gives null,
     * and so does any caught error. Out of memory also recycles whatever bitmaps exist.
     */
    private Bitmap makeSnapshot(WebView webV) {
        MyLog.d(TAG, "makeSnapshot: ");
        Bitmap bitmap = null;
        int scaleH = 840;
        int scaleW = 582;
        Bitmap destBm = null;
        try {
            if (webV.getHeight() > 0 && webV.getWidth() > 0) {
                if(webV.getWidth() > webV.getHeight()) {
                    float coefficient = (float) scaleH / scaleW;
                    int imageHeight = (int) (webV.getWidth() * coefficient);
                    bitmap = Bitmap.createBitmap(webV.getWidth(), imageHeight, Bitmap.Config.ARGB_8888);
                } else {
                    float coefficient = (float) scaleH / scaleW;
                    int imageHeight = (int) (webV.getWidth() * coefficient);
                    bitmap = Bitmap.createBitmap(webV.getWidth(), imageHeight, Bitmap.Config.ARGB_8888);
                }

                Canvas bitmapCanvas = new Canvas(bitmap);
                DisplayMetrics dm = new DisplayMetrics();
                // The bitmap height depends only on width, so a taller view is cut off at the
                // bottom and a shorter one leaves space below.
                webV.draw(bitmapCanvas);

                Display display = ((WindowManager) webV.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                display.getMetrics(dm);

                // createScaledBitmap can return its source when the size already matches, so the
                // source is recycled only when a new bitmap was made.
                destBm = Bitmap.createScaledBitmap(bitmap, (int) (dm.density * scaleW), (int) (dm.density * scaleH), false);
                if (bitmap != destBm) {
                    bitmap.recycle();
                }
                return destBm;
            }
        } catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (destBm != null) {
                destBm.recycle();
            }
            e.printStackTrace();
        } catch (Exception e) {
        }
        return null;
    }
}
