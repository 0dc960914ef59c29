/*
 * Shows one full-screen photo whose address comes from the fragment arguments, choosing a GIF view
 * or a zoomable TouchImageView by the address ending. Glide loads the image, and the progress bar
 * is hidden when the load ends, on success or failure. Taps on the still image are passed to the
 * hosting PhotoActivity. Touches on it switch the activity's swipe-back gesture off and, after a
 * short delay, back on only while the image is unzoomed.
 */
package com.dalvivia.appkiosk.controller.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.PhotoActivity;
import com.dalvivia.appkiosk.controller.activities.swipe.SwipeBackLayout;
import com.dalvivia.appkiosk.view.TouchImageView;

public class PhotoFragment extends Fragment {

    public static final String PHOTO_VALUE_EXTRA = "kPhotoValue";
    public static final String PHOTO_TEXT_EXTRA = "kTextValue";

    /**
     * Shared by onCreateView and the Glide callbacks; assigned in onCreateView before any load
     * starts.
     */
    private ProgressBar progressBar;

    public static PhotoFragment instantiate(String photoValue, String photoDescription) {
        PhotoFragment fragment = new PhotoFragment();

        Bundle args = new Bundle();
        args.putString(PHOTO_VALUE_EXTRA, photoValue);
        args.putString(PHOTO_TEXT_EXTRA, photoDescription);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_photo, container, false);

        final TouchImageView ivPhoto = (TouchImageView) rootView.findViewById(R.id.image_view_photo);
        final ImageView ivPhotoGif = (ImageView) rootView.findViewById(R.id.image_view_photo_gif);
        progressBar  = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        String photoValue = getArguments().getString(PHOTO_VALUE_EXTRA);

        // Without a photo value nothing is loaded and no click or touch listener is attached.
        if (photoValue != null) {
            initPhoto(ivPhoto, ivPhotoGif, photoValue);
            fixScrollingConflict(ivPhoto);

            ivPhoto.setOnClickListener(this::onClickPhoto);
        }

        return rootView;
    }


    public void initPhoto(TouchImageView ivPhoto, ImageView ivPhotoGif, String photoValue) {
        // Only the exact endings '.gif' and '.GIF' count: 'pic.GIF' takes this branch, while
        // 'pic.Gif' or 'pic.gif?x=1' is loaded as a bitmap.
        if (photoValue.endsWith(".gif") || photoValue.endsWith(".GIF")) {
            ivPhotoGif.setVisibility(View.VISIBLE);
            ivPhoto.setVisibility(View.GONE);
            // GIFs are never disk-cached; the request listener hides the progress bar once the
            // load finishes.
            Glide.with(getContext())
                    .load(photoValue)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(createRequestListener())
                    .into(ivPhotoGif);
        } else {
            ivPhoto.setVisibility(View.VISIBLE);
            ivPhotoGif.setVisibility(View.GONE);
            // The bitmap goes to a custom target so the zoom can be reset after it is set.
            Glide.with(this)
                    .load(photoValue)
                    .asBitmap()
                    .into(createSimpleTarget(ivPhoto));
        }
    }

    @NonNull
    private RequestListener<String, GifDrawable> createRequestListener() {
        // Both callbacks return false, which leaves Glide to put the result or error drawable into
        // the target itself.
        return new RequestListener<String, GifDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    /**
     * Taps are forwarded only when the host is a PhotoActivity; in any other activity they do
     * nothing.
     */
    private void onClickPhoto(View view) {
        FragmentActivity acty = getActivity();
        if (acty instanceof PhotoActivity) {
            PhotoActivity photoActivity = (PhotoActivity) acty;
            photoActivity.onClickPhoto(view);
        }
    }

    /**
     * Each touch disables pull-to-back at once and checks again 100 ms later, so panning a zoomed
     * photo does not start the swipe.
     */
    private void fixScrollingConflict(TouchImageView ivPhoto) {
        ivPhoto.setOnTouchImageViewListener(() -> {
            PhotoActivity acty = (PhotoActivity) getActivity();
            if (acty != null) {
                SwipeBackLayout swipeBackLayout = acty.getSwipeBackLayout();

                swipeBackLayout.setEnablePullToBack(false);
                // Example: after a pinch to zoom 2.0 the delayed check finds 2 != 1 and leaves the
                // swipe off; once back at 1, the next touch turns it on again.
                swipeBackLayout.postDelayed(() -> swipeBackLayout.setEnablePullToBack(ivPhoto.getCurrentZoom() == 1), 100);
            }
        });
    }

    @NonNull
    private SimpleTarget<Bitmap> createSimpleTarget(TouchImageView ivPhoto) {
        return new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // The fade is begun before the bitmap is set so the swap is animated, and the zoom
                // is reset to 1 so the delayed swipe-back check treats the new image as unzoomed.
                if (progressBar != null && ivPhoto != null) {
                    animation();
                    ivPhoto.setImageBitmap(resource);
                    ivPhoto.setZoom(1);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // A photo that cannot be loaded leaves the view blank, but the bar stops.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            void animation() {
                // Transitions exist only from KitKat on, so older devices swap the image without a
                // fade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition((ViewGroup) ivPhoto.getParent(), new Fade());
                }
            }
        };
    }
}
