/*
 * Shows a feed's photos in a swiping ViewPager, with a caption under the current photo that can
 * expand from two lines to the full text. onCreate loads the feed, builds the pager and opens it
 * at the photo given in the intent. Each page change updates the "n of m" title and rebuilds the
 * caption through cfgTextComment, which posts controlerCommentSmall once the small TextView has a
 * layout. Tapping the photo toggles the toolbar and the small caption, and a downward swipe fades
 * the screen out. The menu saves or shares the photo of the current page.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.swipe.SwipeBackActivity;
import com.dalvivia.appkiosk.controller.activities.swipe.SwipeBackLayout;
import com.dalvivia.appkiosk.controller.adapters.PhotoPagerAdapter;
import com.dalvivia.appkiosk.controller.fragments.PhotoFragment;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.StringUtils;

import io.realm.Realm;

import java.util.List;

/**
 * Presents a photo to user and a description text if any exist. Provides
 * a way to view next and prev feed photos using view pager.
 */
public class PhotoActivity extends SwipeBackActivity {
    /**
     * Intent extra keys written by instantiate and read in onCreate. PHOTO_VALUE_EXTRA is also the
     * key read from each PhotoFragment's arguments when saving or sharing.
     */
    public static final String FEED_ID_EXTRA = "kFeedId";
    public static final String CATEGORY_ID_EXTRA = "kCatId";
    public static final String PHOTO_VALUE_EXTRA = "kPhotoValue";

    /**
     * Three arguments: the kept text, the ellipsis and the label, with the label in its own font
     * color. For example "A long capti", "..." and "more".
     */
    public static final String FONT_COLOR = "%s%s <font color='#808080'>%s</font>";
    /**
     * Number of lines the small caption may show before its last line is replaced by text,
     * ellipsis and label.
     */
    public static final int MAX_LINES = 2;

    private View mRootLayout;
    private ViewPager mViewPager;
    private PhotoPagerAdapter mAdapter;

    private TextView mCommentSmallTextView, mCommentFullTextView;
    private View mSvCommentFull;
    /**
     * mIsShowingActionBar tracks the toolbar state that onClickPhoto toggles. mIsEmptyText is set
     * by cfgTextComment for the current photo and read by checkVisibleText.
     */
    private boolean mIsShowingActionBar = true, mIsEmptyText, mIsTablet = HelperUtils.isTablet();
    private String mCategoryId;
    private String mFeedId;

    public static Intent instantiate(Context context, String category_id, String feed_id, String photo_value) {
        Analytics.getInstance().sendScreen("photo screen");
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra(CATEGORY_ID_EXTRA, category_id);
        intent.putExtra(FEED_ID_EXTRA, feed_id);
        intent.putExtra(PHOTO_VALUE_EXTRA, photo_value);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setupNavigationBar();
        mCategoryId = getIntent().getStringExtra(CATEGORY_ID_EXTRA);
        mFeedId = getIntent().getStringExtra(FEED_ID_EXTRA);
        String photo_value = getIntent().getStringExtra(PHOTO_VALUE_EXTRA);

        setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);

        mRootLayout = findViewById(R.id.layout_root);
        mViewPager = findViewById(R.id.view_pager);

        mCommentSmallTextView = findViewById(R.id.tv_text_comment_min);
        mSvCommentFull = findViewById(R.id.sv_comment_full);
        mCommentFullTextView = findViewById(R.id.tv_text_comment_full);

        if (mViewPager != null) {
            FeedObject feed = FeedDataManager.getInstance().getFeed(mCategoryId, mFeedId);
            if (feed != null && !feed.getImageUrls().isEmpty()) {
                Realm realm = Realm.getDefaultInstance();
                // The photos are copied out of Realm before the instance is closed, so the
                // adapter's list stays usable after close.
                List<PhotoObject> photos = realm.copyFromRealm(feed.getImageUrls());
                realm.close();
                mAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), photos);
                mViewPager.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                mViewPager.setPageTransformer(true, new DepthPageTransformer());
                mViewPager.addOnPageChangeListener(createPageChangeListener());
                // The pair gives the start page index and its PhotoObject. The index drives the
                // pager and the title, and the object drives the first caption.
                Pair<Integer, PhotoObject> dataPair = FeedDataManager.getInstance().getFeedPhotoValuePosition(mCategoryId, mFeedId, photo_value);
                mViewPager.setCurrentItem(dataPair.first);
                setTiteleCurentPosition(dataPair.first);
                configTablet();
                cfgTextComment(dataPair.second);
            }
        }
    }

    @Nullable
    private PhotoObject getPhotoByPosition(int position) {
        FeedDataManager feedDataInstance = FeedDataManager.getInstance();
        if (feedDataInstance != null) {
            FeedObject feedObject = feedDataInstance.getFeed(mCategoryId, mFeedId);
            if (feedObject != null) {
                List<PhotoObject> photos = feedObject.getImageUrls();
                if (photos != null) {
                    return photos.get(position);
                }
            }
        }
        return null;
    }

    public void configTablet() {
        if (mIsTablet) {
            HelperUtils.configuresViewMargin(this, mCommentFullTextView);
            HelperUtils.configuresViewMargin(this, mCommentSmallTextView);

            int size = getResources().getDimensionPixelSize(R.dimen.favorite_text_sub_title_size);
            mCommentFullTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            mCommentSmallTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private void cfgTextComment(PhotoObject photoObject) {
        // A null photo also counts as empty text, so checkVisibleText hides the caption and the
        // code below never dereferences it.
        mIsEmptyText = photoObject == null || TextUtils.isEmpty(photoObject.getDescription());
        // The full comment open for the previous photo is closed.
        if (mSvCommentFull.getVisibility() == View.VISIBLE) {
            setEnablePullToBack(true);
            mSvCommentFull.setVisibility(View.GONE);
        }

        if (!checkVisibleText()) {
            if (mIsShowingActionBar && mSvCommentFull.getVisibility() != View.VISIBLE) mCommentSmallTextView.setVisibility(View.VISIBLE);
            // The small view gets plain text with each "<br>" turned into a space, so the line
            // count measures one flowing text. The full view gets the HTML rendering.
            String description = photoObject.getDescription().replace("<br>", " ");
            mCommentSmallTextView.setText(description);
            mCommentFullTextView.setText(StringUtils.fromHtml(photoObject.getDescription()));
            // Deferred with post so the TextView has a layout when the ellipsis is measured.
            // setLabelAfterEllipsis does nothing while getLayout() is null.
            mCommentSmallTextView.post(() -> {
                controlerCommentSmall(description);
            });
        }
    }

    private void controlerCommentSmall(String txtComment) {
        // A true value means the text fits, so tapping the small caption must not open the full
        // view. FeedDataManager may then change that decision for this text.
        boolean offClick = setLabelAfterEllipsis(mCommentSmallTextView, getString(R.string.more), MAX_LINES);
        offClick = FeedDataManager.getInstance().isEllipsisTextPhoto(txtComment, offClick);

        // Tapping the full caption collapses it back to the small one and re-enables the
        // swipe-down-to-close gesture.
        mCommentFullTextView.setOnClickListener(v -> {
            setEnablePullToBack(true);
            beginDelayedTransition();
            mCommentSmallTextView.setVisibility(View.VISIBLE);
            mSvCommentFull.setVisibility(View.GONE);
        });

        boolean finalOffClick = offClick;
        mCommentSmallTextView.setOnClickListener(v -> {
            if (!finalOffClick) {
                // The swipe-back gesture is turned off while the full caption is open, so
                // scrolling the long text does not drag the screen away.
                setEnablePullToBack(false);
                beginDelayedTransition();
                mSvCommentFull.setVisibility(View.VISIBLE);
                mCommentSmallTextView.setVisibility(View.GONE);
            }
        });
    }

    @Nullable
    Spanned getSpanned(String newText, String elipsize, String lableWithTag) {
        return StringUtils.fromHtml(String.format(FONT_COLOR, newText, elipsize, lableWithTag));
    }

    @SuppressWarnings("SameParameterValue")
    private boolean setLabelAfterEllipsis(TextView v, String strLabel, int maxLines) {
        boolean hasEllipsis = false;
        if (v != null && v.getLayout() != null) {
            if (v.getLayout().getEllipsisCount(maxLines - 1) == 0) {
                hasEllipsis = true;
            } else {
                int start = v.getLayout().getLineStart(0);
                int end = getEllipsizedTextLength(v);
                String substring = v.getText().toString().substring(start, end);

                int widthDisplay = getTextWidth(substring, v.getTextSize());
                String elipsize = "...";
                String newText = substring;
                int originWidth = getTextWidth(newText + elipsize + strLabel, v.getTextSize());
                while (originWidth > widthDisplay) {
                    newText = newText.substring(0, newText.length() - 1).trim();
                    originWidth = getTextWidth(newText + elipsize + strLabel, v.getTextSize());
                }
                v.setText(getSpanned(newText, elipsize, strLabel));
            }
        }
        return hasEllipsis;
    }

    /**
     * Rebuilds how the view breaks its text to get the length of what is visible. Each line but
     * the last takes as many characters as breakText fits in the view width. It breaks after the
     * last newline, else after the last space, else mid-word. If the rest fits, it is appended
     * whole and the loop stops. Any remaining text is ellipsized at the end to one line width. The
     * returned length counts that last line as TextUtils.ellipsize returns it, including any
     * ellipsis it adds.
     */
    private int getEllipsizedTextLength(TextView v) {
        String text = v.getText().toString();

        int totalViewLines = v.getLineCount();
        int viewWidth = v.getWidth();

        int lineCount = 0;
        int textLength = text.length();
        int lastStart = 0;
        TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        TextPaint paint = v.getPaint();

        StringBuilder textLines = new StringBuilder();

        while (lineCount < totalViewLines - 1) {
            int charCount = paint.breakText(text, lastStart, textLength, true, viewWidth, null);

            if (charCount >= textLength - lastStart) {
                textLines.append(text.substring(lastStart));
                break;
            } else {
                // Searches backward from the last character that fits, so a newline inside the
                // fitting span ends the line there.
                int lastSpace = text.lastIndexOf('\n', charCount + lastStart - 1);

                if (lastSpace >= 0 && lastSpace < charCount + lastStart) {
                    textLines.append(text.substring(lastStart, lastSpace + 1));
                    lastStart = lastSpace + 1;
                } else {
                    lastSpace = text.lastIndexOf(' ', charCount + lastStart - 1);
                    if (lastSpace >= lastStart) {
                        textLines.append(text.substring(lastStart, lastSpace + 1));
                        lastStart = lastSpace + 1;
                    } else {
                        textLines.append(text.substring(lastStart, lastStart + charCount));
                        lastStart += charCount;
                    }
                }
            }
            lineCount++;
        }
        if (lastStart < textLength) {
            CharSequence lastLine = text.subSequence(lastStart, textLength);
            textLines.append(TextUtils.ellipsize(lastLine, paint, viewWidth, ellipsize));
        }

        return textLines.toString().length();
    }

    private int getTextWidth(String text, float textSize) {
        // Measures with a new Paint that has only the text size set, so the width ignores the
        // view's typeface. The bounds width is rounded up.
        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), rect);
        return (int) Math.ceil(rect.width());
    }

    private void setEnablePullToBack(boolean enable) {
        getSwipeBackLayout().setEnablePullToBack(enable);
    }

    private class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        /**
         * Position is the page's offset from the center, in page widths. For example, a page at
         * 0.5 gets alpha 0.5, is shifted back by half its width so it stays in place, and is
         * scaled to 0.75 + 0.25 * 0.5 = 0.875.
         */
        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) {
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);
                // Counteract the default swipe
                view.setTranslationX(pageWidth * -position);
                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else {
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    @NonNull
    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The title updates on every page, but the caption updates only when the photo is
                // found. A null lookup leaves the previous caption in place.
                setTiteleCurentPosition(position);
                PhotoObject photoObject = getPhotoByPosition(position);
                if (photoObject != null) {
                    cfgTextComment(photoObject);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private void setTiteleCurentPosition(int position) {
        // Position is zero-based, so page index 2 of 10 gives "3 <of_photo text> 10".
        String title = String.format("%s %s %s",
                (position + 1),
                getString(R.string.of_photo),
                mAdapter.getCount());
        setTitle(title);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // Fades the whole screen as the swipe-back drag progresses. For example, 0.3 of the screen
        // gives alpha 0.7.
        mRootLayout.setAlpha(1 - fractionScreen);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_show, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_save: {
                // The adapter is asked for the object at the current page, and the code acts only
                // when it is a PhotoFragment, reading the photo value from the arguments it was
                // built with.
                Object obj = mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if (obj instanceof PhotoFragment) {
                    Bundle bundle = ((PhotoFragment) obj).getArguments();
                    String photoValue = bundle.getString(PHOTO_VALUE_EXTRA);
                    onDownloadFile(photoValue);
                    Analytics.getInstance().sendEvent("photo screen", "PRESS_PHOTO_DOWNLOAD");
                }
                break;
            }
            case R.id.item_share: {
                Object objShare = mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if (objShare instanceof PhotoFragment) {
                    Bundle bundle = ((PhotoFragment) objShare).getArguments();
                    String photoValue = bundle.getString(PHOTO_VALUE_EXTRA);
                    String photoDescr = bundle.getString(PhotoFragment.PHOTO_TEXT_EXTRA);
                    sharePhoto(photoValue, photoDescr);
                    Analytics.getInstance().sendEvent("photo screen", "PRESS_PHOTO_SHARE");
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void sharePhoto(final String path, String photoDescr) {
        Intent shareIntent = new Intent();
        shareIntent.setType("image/*");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_mail_theme)
                + String.format("\"%s\"", getString(R.string.app_name)));

        // The shared text is the description, a blank line and then the photo path, or just the
        // path when there is no description.
        photoDescr = photoDescr != null && !photoDescr.isEmpty() ? String.format("%s\n\n %s", photoDescr, path) : String.format("%s", path);
        shareIntent.putExtra(Intent.EXTRA_TEXT, photoDescr);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
    }

    private void onDownloadFile(String photoValue) {
        RxPermissions.getInstance(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(
                        granted -> {
                            // The permission result is posted to the main looper, because the
                            // Snackbar and the DownloadManager request are built from views and
                            // the activity's context.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (granted) {
                                    // The photo value is used as the download URI. Every save goes
                                    // to the public Downloads folder under the name "image.jpg",
                                    // with a notification shown when it completes.
                                    DownloadManager.Request r = new DownloadManager.Request(Uri.parse(photoValue));
                                    r.setTitle("downloading file");
                                    r.allowScanningByMediaScanner();
                                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "image.jpg");
                                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                    dm.enqueue(r);
                                    Snackbar.make(findViewById(android.R.id.content), R.string.saving_file, Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), "Not permissions", Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                        , Throwable::printStackTrace
                );
    }

    /**
     * Toggles the toolbar and the small caption together. When showing them again,
     * checkVisibleText hides the caption once more if the current photo has no description.
     */
    public void onClickPhoto(View view) {
        if (mIsShowingActionBar) {
            hideActionBar();
            beginDelayedTransition();
            mCommentSmallTextView.setVisibility(View.GONE);
        } else {
            showActionBar();
            beginDelayedTransition();
            mCommentSmallTextView.setVisibility(View.VISIBLE);
            checkVisibleText();
        }
        mIsShowingActionBar = !mIsShowingActionBar;
    }

    private void hideActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null && ab.isShowing()) {
            if (getToolbar() != null) {
                // The toolbar slides up over 150 ms and the action bar is hidden only when the
                // animation ends. Without a toolbar, it is hidden at once.
                getToolbar().animate().translationY(-112)
                        .setInterpolator(new LinearInterpolator())
                        .setDuration(150)
                        .withEndAction(ab::hide).start();
            } else {
                ab.hide();
            }
        }
    }

    private void beginDelayedTransition() {
        // TransitionManager needs API 19, so on older versions the visibility changes apply
        // without a fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(
                    (ViewGroup) findViewById(android.R.id.content),
                    new Fade());
        }
    }

    private void showActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null && !ab.isShowing()) {
            // The action bar is shown before the toolbar slides back to 0, so the slide is visible
            // rather than happening on a hidden bar.
            ab.show();
            if (getToolbar() != null) {
                getToolbar().animate().translationY(0)
                        .setInterpolator(new LinearInterpolator())
                        .setDuration(150)
                        .start();
            }
        }
    }

    /**
     * Returns true and hides the small caption when the current photo has no description. Callers
     * skip filling the caption in that case.
     */
    private boolean checkVisibleText() {
        if (mIsEmptyText) {
            mCommentSmallTextView.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

}
