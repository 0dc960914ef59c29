/*
 * Overflow menu panel for the web screen, shown in a PopupWindow anchored to a given view.
 * onFinishInflate binds the header buttons and menu items, routes all their clicks to this view
 * and restores three checkbox states from shared preferences. onClick forwards each click to the
 * registered Callback and closes the popup for most items. The setter methods swap icons for the
 * navigation, reload, bookmark and checkbox states. showOwerflowMenu builds the popup, with repeat
 * opens held back by a static timestamp shared by all instances.
 */
package com.dalvivia.appkiosk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

public class OverflowWebView extends RelativeLayout implements View.OnClickListener {

    /**
     * Minimum gap in milliseconds between two popup opens.
     */
    private static final long INTERVAL = 500;
    private static final boolean IS_TABLET = HelperUtils.isTablet();
    /**
     * Earliest time in milliseconds at which the next popup may open; it is static, so the limit
     * spans all instances.
     */
    private static long limitToClickPopupMenu = Long.MIN_VALUE;
    private RelativeLayout buttonLeft;
    private RelativeLayout buttonRight;
    private RelativeLayout buttonBookmark;

    /**
     * These mirror the arrow states set by setButtonLeftEnabled and setButtonRightEnabled, so
     * clicks on a disabled arrow are ignored.
     */
    private boolean onButtonLeftEnabled;
    private boolean onButtonRightEnabled;
    private RelativeLayout buttonReload;
    private RelativeLayout itemKiosk;
    private RelativeLayout itemBookmark;
    private RelativeLayout itemTextFormat;
    private RelativeLayout itemCopyLink;
    private RelativeLayout itemShare;
    private RelativeLayout itemFullSite;
    private RelativeLayout itemNotImage;
    private RelativeLayout itemNotAnimate;
    private RelativeLayout itemOpenWeb;

    private Callback callback;
    /**
     * The popup showing this view, set by showOwerflowMenu and dismissed by closePopup.
     */
    private PopupWindow popupWindow;
    private View viewSeparator;

    public OverflowWebView(Context context) {
        super(context);
    }

    public OverflowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverflowWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;

    }

    @Override
    protected void onFinishInflate() {
        // View binding and preference reads run only outside the layout editor.
        if (!isInEditMode()) {

            buttonLeft = (RelativeLayout) findViewById(R.id.header_button_left);
            buttonRight = (RelativeLayout) findViewById(R.id.header_button_right);
            buttonBookmark = (RelativeLayout) findViewById(R.id.header_button_bookmark);
            buttonReload = (RelativeLayout) findViewById(R.id.header_button_reload);

            itemKiosk = (RelativeLayout) findViewById(R.id.item_kiosk);
            itemBookmark = (RelativeLayout) findViewById(R.id.item_bookmark);
            itemTextFormat = (RelativeLayout) findViewById(R.id.item_format_text);
            itemCopyLink = (RelativeLayout) findViewById(R.id.item_copy_link);
            itemShare = (RelativeLayout) findViewById(R.id.item_share);
            itemFullSite = (RelativeLayout) findViewById(R.id.item_full_site);
            itemNotImage = (RelativeLayout) findViewById(R.id.item_without_image);
            itemNotAnimate = (RelativeLayout) findViewById(R.id.item_without_animation);
            itemOpenWeb = (RelativeLayout) findViewById(R.id.item_open_web);
            viewSeparator = findViewById(R.id.view_separator);


            // Every button and item uses this view as its click listener, so onClick dispatches by
            // view id.
            buttonLeft.setOnClickListener(this);
            buttonRight.setOnClickListener(this);
            buttonBookmark.setOnClickListener(this);
            buttonReload.setOnClickListener(this);

            itemKiosk.setOnClickListener(this);
            itemBookmark.setOnClickListener(this);
            itemTextFormat.setOnClickListener(this);
            itemCopyLink.setOnClickListener(this);
            itemShare.setOnClickListener(this);
            itemFullSite.setOnClickListener(this);
            itemNotImage.setOnClickListener(this);
            itemNotAnimate.setOnClickListener(this);
            itemOpenWeb.setOnClickListener(this);

            // Indexes into R.array.sliding_menu_checkbox_state_preferences
            setItemFullSite(getDefaultCheckBox(0));
            setItemNotImage(getDefaultCheckBox(1));
            setItemNotAnimate(getDefaultCheckBox(2));

        }
        super.onFinishInflate();
    }

    /**
     * Also records the state so onClick ignores presses while the arrow is disabled.
     */
    public void setButtonLeftEnabled(boolean enabled) {
        setElementItemEnabled(enabled, buttonLeft, R.id.button_left, R.drawable.ic_arrow_left_active, R.drawable.ic_arrow_left_disabled);
        onButtonLeftEnabled = enabled;

    }

    /**
     * Looks up the ImageView idIv inside parent and shows drawableActyve or drawableDeActyve,
     * depending on active.
     */
    private void setElementItemEnabled(boolean active, View parent, int idIv, int drawableActyve, int drawableDeActyve) {
        ImageView chb = (ImageView) parent.findViewById(idIv);
        if (active)
            setImageResource(drawableActyve, chb);
        else
            setImageResource(drawableDeActyve, chb);
    }

    private void setImageResource(int drawable, ImageView chb) {
        // From Lollipop on, the themed getDrawable overload is used; earlier versions use the one
        // without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            chb.setImageDrawable(getResources().getDrawable(drawable, getContext().getTheme()));
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            chb.setImageDrawable(getResources().getDrawable(drawable));

    }

    public void setButtonRightEnabled(boolean enabled) {
        setElementItemEnabled(enabled, buttonRight, R.id.button_right, R.drawable.ic_arrow_right_active, R.drawable.ic_arrow_right_disabled);
        onButtonRightEnabled =enabled;
    }

    /**
     * Both states use the same drawable, so the reload icon looks the same whether enabled or not.
     */
    public void setButtonReloadEnabled(boolean enabled) {
        setElementItemEnabled(enabled, buttonReload, R.id.button_reload, R.drawable.ic_update_kebab_menu, R.drawable.ic_update_kebab_menu);
    }

    /**
     * Changes only the image's enabled state and leaves its drawable as is, for example a
     * state-list drawable set by setButtonBookmarkSelectot.
     */
    public void setButtonBookmarkEnabled(boolean enabled) {
        View imageBookmark = buttonBookmark.findViewById(R.id.button_bookmark);
        imageBookmark.setEnabled(enabled);

    }

    /**
     * Always passes active as true, so only idDrawableSelector is applied and the 0 inactive id is
     * never read.
     */
    public void setButtonBookmarkSelectot(int idDrawableSelector)
    {
        setElementItemEnabled(true, buttonBookmark, R.id.button_bookmark, idDrawableSelector, 0);

    }

    public void setButtonBookmarkAdded(boolean enabled)
    {
        setElementItemEnabled(enabled, buttonBookmark, R.id.button_bookmark, R.drawable.ic_bookmark_added_site, R.drawable.ic_bookmark_not_added_site);

    }

    public void setItemFullSite(boolean fullSite)
    {
        setElementItemEnabled(fullSite, itemFullSite, R.id.chb_full_site, R.drawable.check_on, R.drawable.check_off);

    }

    public void setItemNotImage(boolean notImg)
    {
        setElementItemEnabled(notImg, itemNotImage, R.id.chb_without_image, R.drawable.check_on, R.drawable.check_off);

    }

    public void setItemNotAnimate(boolean notAnim)
    {
        setElementItemEnabled(notAnim, itemNotAnimate, R.id.chb_without_animation, R.drawable.check_on, R.drawable.check_off);

    }

    private boolean getDefaultCheckBox(int position) {

        // Reads from the "Kiosk" preferences file; a key that was never saved reads as false,
        // which means unchecked.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
        String[] sharedPreferencesTitles = getResources().getStringArray(R.array.sliding_menu_checkbox_state_preferences);
        return sharedPreferences.getBoolean(sharedPreferencesTitles[position], false);

    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            // The bookmark button keeps the popup open, and reload and the menu items always close
            // it. The arrows act and close the popup only while enabled.
            switch (v.getId())
            {
                case R.id.header_button_bookmark:
                    callback.onClickHeaderBookmarkItem(v);
                    break;

                case R.id.header_button_left:
                    if(onButtonLeftEnabled) {
                        callback.onClickHeaderLeftkItem(v);
                         closePopup();
                    }
                    break;

                case R.id.header_button_reload:
                    callback.onClickHeaderReloadItem(v);
                    closePopup();
                    break;


                case R.id.header_button_right:
                    if(onButtonRightEnabled) {
                        callback.onClickHeaderRightItem(v);
                       closePopup();
                    }

                    break;
                // Every id not listed above, including all menu items, goes to onClickItemMenu.
                default:
                    callback.onClickItemMenu(v);
                    closePopup();
                    break;
            }
        }
    }

    /**
     * Does nothing before a popup has been set; any exception from dismiss is printed, not thrown.
     */
    public void closePopup() {
        try {
            if (popupWindow != null)
                popupWindow.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOwerflowMenu(View pop, AppCompatActivity webViewActivity) {

        // Opens are ignored within INTERVAL of the last successful one, so an open at t ms blocks
        // further opens until t + 500 ms.
        if (System.currentTimeMillis() > limitToClickPopupMenu) {
            try {

                // On API 18 and below, zero-size layout params are set before measuring.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    setLayoutParams(new ViewGroup.LayoutParams(0, 0));

                // Zero measure specs are UNSPECIFIED, so the view takes its wanted size before the
                // wrap_content popup is built.
                measure(0, 0);

                // The last argument makes the popup focusable, so it takes focus from the current
                // window while shown.
                PopupWindow mDropdown = new PopupWindow(
                        this,
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        true);

                // Tablets get a fixed width from the dimension resources instead of wrap_content.
                if(IS_TABLET) {
                    int width = webViewActivity.getResources().getDimensionPixelSize(R.dimen.width_tablet_webview_owerflow);
                    mDropdown.setWidth(width);
                }

                Drawable background = webViewActivity.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame);
                int top = webViewActivity.getResources().getDimensionPixelSize(R.dimen.top_webview_owerflow);

                mDropdown.setBackgroundDrawable(background);
                setPopupWindow(mDropdown);
                // Shown below pop, 5 px to the right and top_webview_owerflow pixels down.
                mDropdown.showAsDropDown(pop, 5, top);

                // The timestamp moves forward only after a successful show; if an exception
                // occurs, the next click may try again at once.
                limitToClickPopupMenu = System.currentTimeMillis() + INTERVAL;
            } catch (Exception e) {
                return;
            }
        }
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * Trims the menu: hides both arrows, the kiosk, bookmark and text-format items and the three
     * checkbox items, and shows the open-web item and the separator. Copy link, share and the
     * bookmark and reload buttons keep their visibility.
     */
    public void adaptVkYoutube()
    {
        buttonLeft.setVisibility(GONE);
        buttonRight.setVisibility(GONE);
        itemKiosk.setVisibility(GONE);
        itemBookmark.setVisibility(GONE);
        itemTextFormat.setVisibility(GONE);
        itemFullSite.setVisibility(GONE);
        itemNotAnimate.setVisibility(GONE);
        itemNotImage.setVisibility(GONE);
        itemOpenWeb.setVisibility(View.VISIBLE);
        viewSeparator.setVisibility(View.VISIBLE);
    }


    /**
     * Each method receives the clicked view.
     */
    public interface Callback {
        void onClickHeaderLeftkItem(View item);

        void onClickHeaderRightItem(View item);

        void onClickHeaderBookmarkItem(View item);

        void onClickHeaderReloadItem(View item);

        void onClickItemMenu(View item);
    }

}
