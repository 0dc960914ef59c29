/*
 * Moves a WebView's full-screen video view into a dedicated container and back. onShowCustomView
 * takes the FrameLayout the WebView offers and shows it in activityVideoView. It then hooks either
 * a native VideoView or, through injected script, the page's first HTML5 video element.
 * onHideCustomView, onCompletion and onBackPressed all lead to hideCustomView, which empties the
 * container, tells WebView the view is gone and resumes or pauses the page video by script. The
 * isVideoFullscreen flag keeps entry and exit paired, and the toggled-fullscreen callback gets
 * true on entry and false on exit.
 */
package com.dalvivia.appkiosk.model.utils;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class VideoEnabledWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private View activityNonVideoView;
    /**
     * Receives the custom view while in full screen; its children are cleared both on entering and
     * on leaving.
     */
    private ViewGroup activityVideoView;
    /**
     * Optional view made visible while a video loads and hidden again once the native player
     * reports it is prepared.
     */
    private View loadingView;
    private FrameLayout videoViewContainer;
    /**
     * Kept so hideCustomView can tell WebView the custom view was dismissed; cleared after that
     * call.
     */
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    
    /**
     * Used by the script-based paths; the one- and two-view constructors leave it null, which
     * skips the script hook on entry.
     */
    private WebView webView;
    
    private boolean isVideoFullscreen; // Indicates if the video is being displayed using a custom view (typically full-screen)
    
    
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = null;
        this.webView = null;
        this.isVideoFullscreen = false;
    }
    

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = null;
        this.isVideoFullscreen = false;
    }
    
    /**
     * Only this constructor sets the WebView that the injected scripts run in.
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, WebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
        this.isVideoFullscreen = false;
    }
    
    
    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }
    
    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }
    
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true marks every page console message as handled, including the ones the
        // injected scripts print, so WebView does not log them itself.
        return true;
    }
    
    /**
     * Accepts only a FrameLayout custom view; any other view is ignored without calling its
     * callback. While a video is already full screen, a new request is declined at once through
     * its own onCustomViewHidden.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                // The focused child decides the hook used below: a VideoView gets native
                // listeners, and anything else falls back to script.
                View focusedChild = frameLayout.getFocusedChild();
                
                if (this.isVideoFullscreen) {
                    callback.onCustomViewHidden();
                } else {
                    this.isVideoFullscreen = true;
                    
                    this.videoViewContainer = frameLayout;
                    this.videoViewCallback = callback;
                    
                    // Clearing first keeps a single custom view in the container at a time.
                    this.activityVideoView.removeAllViews();
                    this.activityVideoView.addView(this.videoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    this.activityVideoView.setVisibility(View.VISIBLE);
                    // Draws the container above its siblings so the video covers the page.
                    this.activityVideoView.bringToFront();
                    
                    
                    if (focusedChild instanceof VideoView) {
                        VideoView videoView = (VideoView) focusedChild;
                        // This client becomes the prepared, completion and error listener, so the
                        // loading view is hidden on prepare and full screen is left on completion
                        // or error.
                        videoView.setOnPreparedListener(this);
                        videoView.setOnCompletionListener(this);
                        videoView.setOnErrorListener(this);
                        videoView.start();
                    } else if (this.webView != null && this.webView.getSettings().getJavaScriptEnabled()) {
                        // Reached only with a WebView whose JavaScript is enabled: the page's
                        // first video element gets an 'ended' listener that removes itself before
                        // calling _VideoEnabledWebView.notifyVideoEnd(), so it fires at most once
                        // per injection.
                        String js = "javascript:";
                        js += "_ytrp_html5_video = document.getElementsByTagName('video')[0];";
                        js += "if (_ytrp_html5_video !== undefined) {";
                        js += "function _ytrp_html5_video_ended() {";
                        js += "_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);";
                        js += "_VideoEnabledWebView.notifyVideoEnd();";
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                        js += "}";
                        
                        this.webView.loadUrl(js);
                    }
                    
                    if (this.toggledFullscreenCallback != null) {
                        this.toggledFullscreenCallback.toggledFullscreen(true);
                    }
                }
            }
        } catch (Exception e) {
        
        }
    }
    
    /**
     * The requested orientation is ignored; this behaves exactly like the two-argument form.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }
    
    /**
     * A WebView request to leave full screen keeps the page video playing.
     */
    @Override
    public void onHideCustomView() {
        hideCustomView(true);
        
    }
    
    /**
     * Does nothing unless a custom view is showing, so a second call is a no-op. The container is
     * hidden and emptied before WebView's callback runs, then state is cleared, the listener is
     * told false, and the script runs last.
     */
    public void hideCustomView(boolean continuePlaying) {
        try {
            if (this.isVideoFullscreen) {
                
                this.activityVideoView.setVisibility(View.GONE);
                
                this.activityVideoView.removeAllViews();
                
                if (this.videoViewCallback != null) {
                    this.videoViewCallback.onCustomViewHidden();
                }
                
                this.isVideoFullscreen = false;
                this.videoViewContainer = null;
                this.videoViewCallback = null;
                
                if (this.toggledFullscreenCallback != null) {
                    this.toggledFullscreenCallback.toggledFullscreen(false);
                }
                
                // Both scripts target the page's first video element inside one block;
                // continuePlaying only decides whether playback resumes.
                String js = "javascript:{";
                
                // A playing video is paused, stepped back one second (42.3 s becomes 41.3 s) and
                // resumed 500 ms later; an already paused video is left alone.
                if (continuePlaying) {
                    js += "html5Video = document.getElementsByTagName('video')[0];";
                    js += "console.log(\"Starting JS\");";
                    js += "if (html5Video !== undefined) {";
                    js += "if (html5Video.paused !== true){";
                    js += "html5Video.pause();";
                    js += "html5Video.currentTime = html5Video.currentTime - 1;";
                    js += "console.log(\"paused\");";
                    js += "function onCanPlayCallBack(){";
                    js += "html5Video.play();";
                    js += "console.log(\"onCanPlayCallBack executed\");";
                    js += "};";
                    js += "setTimeout(onCanPlayCallBack, 500);";
                    js += "};";
                    js += "};";
                    js += "console.log(\"JS finished running\");";
                } else
                {
                    // Otherwise the video is paused after a 500 ms delay, whether or not it was
                    // playing.
                    js += "html5Video = document.getElementsByTagName('video')[0];";
                    js += "console.log(\"Starting JS\");";
                    js += "if (html5Video !== undefined) {";
                    js += "function onCanPlayCallBack(){";
                    js += "html5Video.pause();";
                    js += "console.log(\"onCanPlayCallBack executed\");";
                    js += "};";
                    js += "setTimeout(onCanPlayCallBack, 500);";
                    js += "};";
                    js += "console.log(\"JS finished running\");";
                }
                js+= "}";
                    
                this.webView.loadUrl(js);
            }
        } catch (Exception e) {
        
        }
    }
    
    /**
     * Runs the same delayed-pause script as hideCustomView(false), but on the WebView passed in
     * and without touching the full-screen state.
     */
    public void pauseVideo(WebView webView)
    {
        String js = "javascript:{";
        js += "html5Video = document.getElementsByTagName('video')[0];";
        js += "console.log(\"Starting JS\");";
        js += "if (html5Video !== undefined) {";
        js += "function onCanPlayCallBack(){";
        js += "html5Video.pause();";
        js += "console.log(\"onCanPlayCallBack executed\");";
        js += "};";
        js += "setTimeout(onCanPlayCallBack, 500);";
        js += "};";
        js += "console.log(\"JS finished running\");";
        js += "};";
        webView.loadUrl(js);
    }


    
    /**
     * Shows the supplied loading view each time WebView asks for a progress view; without one, the
     * platform default is returned.
     */
    @Override
    public View getVideoLoadingProgressView() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
            return this.loadingView;
        } else {
            return super.getVideoLoadingProgressView();
        }
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Pairs with getVideoLoadingProgressView: the loading view disappears once the native
        // player is ready.
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }
    
    /**
     * Returning false reports the error as unhandled, which makes MediaPlayer call onCompletion,
     * so a failing video also leaves full screen.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
    
    /**
     * Returns true when the back press was used to leave full screen, and false when the caller
     * should handle it.
     */
    public boolean onBackPressed() {
        if (this.isVideoFullscreen) {
            onHideCustomView();
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Receives true after the custom view is shown and false after it is hidden.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }
}
