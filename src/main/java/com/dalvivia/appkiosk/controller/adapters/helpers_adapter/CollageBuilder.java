/*
 * Loads one feed item's photos into a fixed grid of eighteen image slots and six separator views,
 * laid out as one of fifteen collage shapes. A caller passes the views and a collage type to
 * create, then calls invoke with the photo list, and invoke switches to one private builder per
 * shape. Each builder checks the photo count, starts one Glide load per photo into a chosen slot
 * and tags that slot with the photo's value. It then sets every slot and separator to VISIBLE or
 * GONE. Photos that share a group of slots load at the size of the group's shortest photo, and
 * createPlaceholder supplies a background-colored drawable of that size.
 */
package com.dalvivia.appkiosk.controller.adapters.helpers_adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;

import java.util.Collections;
import java.util.List;

/**
 * Holds the two view arrays and the type, all fixed at creation, and keeps no other state, so
 * invoke can run again with a new list. Each run rewrites the visibility of every slot and
 * separator, so nothing from an earlier layout stays shown. Slot indices are used in groups of
 * three (0-2, 3-5 and so on up to 15-17), and each layout fills a group from its first index while
 * hiding the slots it does not use.
 */
public class CollageBuilder {
    /**
     * Needs at least eighteen non-null entries, because every builder that gets past its count
     * check calls setVisibility on indices 0 to 17. With a shorter array the builder throws
     * ArrayIndexOutOfBoundsException partway through, after its Glide loads have already started.
     */
    private ImageView[] ivPhotos;
    /**
     * Matched against the FeedObject collage constants in invoke. A value equal to none of them
     * makes every invoke return false without touching any view, and the type cannot change
     * afterwards, so a different shape needs a new create call.
     */
    private int collageType;
    /**
     * Needs at least six non-null entries, because every layout that runs sets indices 0 to 5 to
     * VISIBLE or GONE. Separator 0 is shown by every layout. How many more show is fixed per
     * layout and does not always equal the number of filled slot groups: the three photo triangle
     * fills two groups yet shows separators 0, 1 and 2.
     */
    private View[] viewLiners;

    /**
     * Keeps references to the caller's arrays rather than copies, so replacing an element in
     * either array after creation changes which view later loads reach. Nothing checks lengths or
     * nulls here, so a bad array only fails once invoke reaches the bad index.
     */
    private CollageBuilder(ImageView[] ivPhotos, View[] viewLiners, int collageType) {
        this.ivPhotos = ivPhotos;
        this.collageType = collageType;
        this.viewLiners = viewLiners;
    }

    /**
     * Forwards to the private constructor, which is the only way code outside the class gets an
     * instance. Each call returns a new builder, and builders share nothing except the views the
     * caller passes in.
     */
    public static CollageBuilder create(ImageView[] ivPhotos, View[] viewLiners, int collageType) {
        return new CollageBuilder(ivPhotos, viewLiners, collageType);
    }

    /**
     * Returns null when width or height is zero or negative (for example width 640 and height 0),
     * so a photo with no known size gets no sized placeholder. Otherwise it returns a
     * SizeColorDrawable filled with the app background color whose intrinsic size equals the given
     * width and height. The method is static and public, so it needs only a Context and works
     * without a builder.
     */
    @Nullable
    public static Drawable createPlaceholder(Context context, int width, int height) {
        Drawable placeholder = null;
        if (width > 0 && height > 0) {
            // ContextCompat.getColor resolves the color resource on every platform version and
            // uses the context's theme where the platform supports themed colors.
            int colorBg = ContextCompat.getColor(context, R.color.background_app);
            placeholder = new SizeColorDrawable(colorBg, width, height);
        }
        return placeholder;
    }

    /**
     * Runs the builder chosen by collageType and returns its result: true once the views are
     * filled, false for an unknown type or a list shorter than the layout needs. In those false
     * cases no load starts and no view changes, because each builder with a count check runs it
     * first. A null list throws NullPointerException in any builder. Photos beyond what a layout
     * needs are ignored, except in the two and three photo line layouts, which still measure them.
     */
    public boolean invoke(Context context, List<PhotoObject> photosUrl) {
        switch (collageType) {
            case FeedObject.TYPE_COLLAGE_1:
                return builderCollage1(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_2_LINE:
                return builderCollage2Line(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_3_LINE:
                return builderCollage3Line(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_3_TRIANGLE:
                return builderCollage3Triangle(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_4_PYRAMID:
                return builderCollage4Pyramid(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_5_PYRAMID:
                return builderCollage5Pyramid(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_5_TRIANGLE:
                return builderCollage5Triangle(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_6_RECTANGLE:
                return builderCollage6Rectangle(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_6_DIAMOND:
                return builderCollage6Diamond(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_7_TRIANGLE:
                return builderCollage7Triangle(context, photosUrl);
            // This constant is handled by builderCollage8Diamond, the only builder that places
            // exactly eight photos.
            case FeedObject.TYPE_COLLAGE_8_TRIANGLE:
                return builderCollage8Diamond(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_9_RECTANGLE:
                return builderCollage9Rectangle(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_9_TRIANGLE:
                return builderCollage9Triangle(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_9_PYRAMID:
                return builderCollage9Pyramid(context, photosUrl);
            case FeedObject.TYPE_COLLAGE_10_DIAMOND:
                return builderCollage10Diamond(context, photosUrl);
            // No builder matches, so no view is touched and the caller gets false. That is the
            // same result as a list that is too short, so the return value alone cannot tell the
            // two cases apart.
            default:
                return false;
        }
    }

    /**
     * Shows one photo in slot 0 with separator 0. There is no count check, so the list must hold
     * at least one photo: an empty list makes get(0) throw IndexOutOfBoundsException. Extra photos
     * are ignored, and the method returns true whenever it completes.
     */
    private boolean builderCollage1(Context context, List<PhotoObject> photosUrl) {
        // The placeholder and the override both take the photo's own stored size. An 800 by 600
        // photo gives an 800 by 600 background box, which the image decoded at 800 by 600 then
        // replaces. If either stored dimension is zero or negative, createPlaceholder returns null
        // instead of a box.
        Glide.with(context).load(photosUrl.get(0).getValue())
                .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                .into(ivPhotos[0]);
        // The tag stores the photo's value on the view itself, so code holding the ImageView can
        // use getTag to read which photo it was given. Each builder tags only the slots it loads,
        // so the tags of hidden slots keep whatever they held before.
        ivPhotos[0].setTag(photosUrl.get(0).getValue());
        ivPhotos[0].setVisibility(View.VISIBLE);
        // Slots 1 to 17 are set to GONE, which removes them from layout, rather than INVISIBLE,
        // which would keep their space. Writing every slot makes the result independent of what an
        // earlier call left visible.
        ivPhotos[1].setVisibility(View.GONE);
        ivPhotos[2].setVisibility(View.GONE);
        ivPhotos[3].setVisibility(View.GONE);
        ivPhotos[4].setVisibility(View.GONE);
        ivPhotos[5].setVisibility(View.GONE);
        ivPhotos[6].setVisibility(View.GONE);
        ivPhotos[7].setVisibility(View.GONE);
        ivPhotos[8].setVisibility(View.GONE);
        ivPhotos[9].setVisibility(View.GONE);
        ivPhotos[10].setVisibility(View.GONE);
        ivPhotos[11].setVisibility(View.GONE);
        ivPhotos[12].setVisibility(View.GONE);
        ivPhotos[13].setVisibility(View.GONE);
        ivPhotos[14].setVisibility(View.GONE);
        ivPhotos[15].setVisibility(View.GONE);
        ivPhotos[16].setVisibility(View.GONE);
        ivPhotos[17].setVisibility(View.GONE);
        // With a single photo only separator 0 shows; separators 1 to 5 are hidden in the same way
        // as the unused slots.
        viewLiners[0].setVisibility(View.VISIBLE);
        viewLiners[1].setVisibility(View.GONE);
        viewLiners[2].setVisibility(View.GONE);
        viewLiners[3].setVisibility(View.GONE);
        viewLiners[4].setVisibility(View.GONE);
        viewLiners[5].setVisibility(View.GONE);
        return true;
    }

    /**
     * Two photos in slots 0 and 1 at one shared size, with separator 0 shown. Returns false
     * without touching any view when the list holds fewer than two photos.
     */
    private boolean builderCollage2Line(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 2) {
            // The shortest photo is searched across the whole list, not only the two shown, so a
            // later photo can set the size. With heights 600, 500 and 300, both shown photos load
            // at the third photo's width and height. Comparing boxed heights with compareTo orders
            // them without the int overflow that subtracting could hit.
            PhotoObject minEntity = Collections.min(photosUrl,
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            // The width also comes from the shortest photo rather than from each photo. With a
            // list of only photo 0 at 1000 by 600 and photo 1 at 400 by 500, both slots load and
            // show placeholders at 400 by 500.
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[1]);
            ivPhotos[1].setTag(photosUrl.get(1).getValue());
            // Slots 0 and 1 are shown and 2 to 17 are GONE. This visibility pass runs right after
            // the loads are started and does not wait for them to finish.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.VISIBLE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.GONE);
            ivPhotos[4].setVisibility(View.GONE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.GONE);
            ivPhotos[7].setVisibility(View.GONE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.GONE);
            viewLiners[2].setVisibility(View.GONE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Three photos in slots 0 to 2 at one shared size, with separator 0 shown. Returns false
     * before any load when fewer than three photos are given.
     */
    private boolean builderCollage3Line(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 3) {
            // As in the two photo line, the minimum covers every photo in the list. Heights 400,
            // 250 and 300 give all three slots photo 1's size. Adding a fourth photo of height 100
            // switches all three slots to that fourth photo's width and height, even though it is
            // never shown.
            PhotoObject minEntity = Collections.min(photosUrl,
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[1]);
            ivPhotos[1].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[2]);
            ivPhotos[2].setTag(photosUrl.get(2).getValue());
            // Slots 0 to 2 form the first group of three, so this layout fills that one group
            // completely and hides groups two to six.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.VISIBLE);
            ivPhotos[2].setVisibility(View.VISIBLE);
            ivPhotos[3].setVisibility(View.GONE);
            ivPhotos[4].setVisibility(View.GONE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.GONE);
            ivPhotos[7].setVisibility(View.GONE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.GONE);
            viewLiners[2].setVisibility(View.GONE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Photo 0 sits alone in slot 0 at its own size, and photos 1 and 2 share slots 3 and 4 at one
     * size, with separators 0 to 2 shown. Needs three photos; otherwise it returns false with no
     * view changed.
     */
    private boolean builderCollage3Triangle(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 3) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            // subList(1, 3) spans indices 1 and 2 only (the end index is exclusive), so the single
            // top photo never affects the pair. With photo 0 at height 100 and photos 1 and 2 at
            // heights 300 and 450, the pair is still sized from photo 1.
            PhotoObject minEntity = Collections.min(photosUrl.subList(1, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            // Slots 1, 2 and 5 are set GONE so the first group shows one image and the second
            // shows two; slots 6 to 17 are hidden as well.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.GONE);
            ivPhotos[7].setVisibility(View.GONE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Photo 0 sits alone in slot 0 at its own size, and photos 1 to 3 fill slots 3 to 5 at one
     * shared size, with separators 0 and 1 shown. Needs four photos; with three or fewer it
     * returns false before any load.
     */
    private boolean builderCollage4Pyramid(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 4) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            // The minimum over photos 1, 2 and 3 compares height only, so when heights tie, the
            // width comes from whichever tied photo Collections.min returns. For heights 200, 350
            // and 200, with widths 500 and 300 for the two short photos, the shared height is 200
            // and the width is either 500 or 300.
            PhotoObject minEntity = Collections.min(photosUrl.subList(1, 4),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[5]);
            ivPhotos[5].setTag(photosUrl.get(3).getValue());
            // Slots 1 and 2 stay GONE, so the first group holds one image while the second group
            // is full.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.VISIBLE);
            ivPhotos[6].setVisibility(View.GONE);
            ivPhotos[7].setVisibility(View.GONE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.GONE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Two photos in slots 0 and 1 sit over three in slots 3 to 5, with separators 0 and 1 shown.
     * Each row takes its own shortest photo's size, so the two rows can load at different sizes.
     * Needs five photos.
     */
    private boolean builderCollage5Pyramid(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 5) {
            // Row one covers photos 0 and 1 only. Heights 500 and 480 with widths 700 and 640 make
            // both load at 640 by 480, whatever heights photos 2 to 4 have.
            PhotoObject minEntityLine1 = Collections.min(photosUrl.subList(0, 2),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[1]);
            ivPhotos[1].setTag(photosUrl.get(1).getValue());
            // Row two's minimum runs over subList(2, 5), which holds photos 2, 3 and 4 for slots
            // 3, 4 and 5. Slot 2 is left GONE, so row one shows two images.
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(2, 5),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(2).getValue());
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[5]);
            ivPhotos[5].setTag(photosUrl.get(4).getValue());
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.VISIBLE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.VISIBLE);
            ivPhotos[6].setVisibility(View.GONE);
            ivPhotos[7].setVisibility(View.GONE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.GONE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Rows of one, two and two. Photo 0 sits in slot 0 at its own size, photos 1 and 2 go to slots
     * 3 and 4, and photos 3 and 4 go to slots 6 and 7, with separators 0 to 2 shown. Needs five
     * photos.
     */
    private boolean builderCollage5Triangle(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 5) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            // Each pair is sized apart from the other. If photos 1 and 2 have heights 300 and 200,
            // slots 3 and 4 both load at photo 2's width and height, whatever photos 3 and 4 hold.
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(1, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            // subList(3, 5) holds photos 3 and 4 for slots 6 and 7. Slots 5 and 8 stay GONE, so
            // each of these two groups shows two images.
            PhotoObject minEntityLine3 = Collections.min(photosUrl.subList(3, 5),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(4).getValue());
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Two full rows: photos 0 to 2 in slots 0 to 2 and photos 3 to 5 in slots 3 to 5. Each row
     * takes its own shortest photo's size, and separators 0 and 1 show. Needs six photos.
     */
    private boolean builderCollage6Rectangle(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 6) {
            // Heights 300, 280 and 320 for photos 0 to 2 pick photo 1, so all three slots in row
            // one decode at photo 1's width and a height of 280.
            PhotoObject minEntityLine1 = Collections.min(photosUrl.subList(0, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[1]);
            ivPhotos[1].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[2]);
            ivPhotos[2].setTag(photosUrl.get(2).getValue());
            // Row two applies the same rule to photos 3 to 5 only, so a short photo in row one
            // never shrinks row two.
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(3, 6),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(4).getValue());
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[5]);
            ivPhotos[5].setTag(photosUrl.get(5).getValue());
            // The first two groups are full and groups three to six are GONE.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.VISIBLE);
            ivPhotos[2].setVisibility(View.VISIBLE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.VISIBLE);
            ivPhotos[6].setVisibility(View.GONE);
            ivPhotos[7].setVisibility(View.GONE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.GONE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Single, pair, pair, single. Photo 0 in slot 0 and photo 5 in slot 9 keep their own sizes,
     * while photos 1 and 2 share slots 3 and 4 and photos 3 and 4 share slots 6 and 7. Needs six
     * photos; separators 0 to 4 show.
     */
    private boolean builderCollage6Diamond(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 6) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            // The first pair, photos 1 and 2, is sized by the shorter of the two.
            PhotoObject minEntityLine1 = Collections.min(photosUrl.subList(1, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            // The second pair is photos 3 and 4. Photo 5, like photo 0, is in no minimum, so it
            // never changes a pair's size.
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(3, 5),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(4).getValue());
            // Photo 5 goes alone to slot 9, the first slot of the fourth group, at its own size. A
            // 900 by 300 photo gives a 900 by 300 placeholder and override.
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(5).getWidth(), photosUrl.get(5).getHeight()))
                    .override(photosUrl.get(5).getWidth(), photosUrl.get(5).getHeight())
                    .into(ivPhotos[9]);
            ivPhotos[9].setTag(photosUrl.get(5).getValue());
            // Only separator 5 is GONE here. The hidden slots are 1, 2, 5, 8 and 10 to 17.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.VISIBLE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.VISIBLE);
            viewLiners[4].setVisibility(View.VISIBLE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Photo 0 sits alone in slot 0, followed by three pairs: photos 1-2 in slots 3-4, 3-4 in slots
     * 6-7 and 5-6 in slots 9-10. Each pair is sized by its shorter member. Needs seven photos;
     * separators 0 to 4 show.
     */
    private boolean builderCollage7Triangle(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 7) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            // Each pair's minimum looks only at its two photos. With photos 1 and 2 at 640 by 400
            // and 480 by 360, slots 3 and 4 both load at 480 by 360.
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(1, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            PhotoObject minEntityLine3 = Collections.min(photosUrl.subList(3, 5),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(4).getValue());
            // subList(5, 7) holds photos 5 and 6. Index 6 is valid because the count check
            // guarantees seven photos.
            PhotoObject minEntityLine4 = Collections.min(photosUrl.subList(5, 7),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[9]);
            ivPhotos[9].setTag(photosUrl.get(5).getValue());
            Glide.with(context).load(photosUrl.get(6).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[10]);
            ivPhotos[10].setTag(photosUrl.get(6).getValue());
            // Slots 0, 3, 4, 6, 7, 9 and 10 are visible. The unfilled slots in those groups (1, 2,
            // 5, 8 and 11) are set GONE along with the rest.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.VISIBLE);
            ivPhotos[10].setVisibility(View.VISIBLE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.VISIBLE);
            viewLiners[4].setVisibility(View.VISIBLE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Uses the seven photo triangle's placement and adds photo 7 alone at its own size in slot 12,
     * with separators 0 to 4 shown. invoke calls it for TYPE_COLLAGE_8_TRIANGLE. Needs eight
     * photos.
     */
    private boolean builderCollage8Diamond(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 8) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(1, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            PhotoObject minEntityLine3 = Collections.min(photosUrl.subList(3, 5),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(4).getValue());
            // The third pair is photos 5 and 6 for slots 9 and 10.
            PhotoObject minEntityLine4 = Collections.min(photosUrl.subList(5, 7),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[9]);
            ivPhotos[9].setTag(photosUrl.get(5).getValue());
            Glide.with(context).load(photosUrl.get(6).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[10]);
            ivPhotos[10].setTag(photosUrl.get(6).getValue());
            // Photo 7 is outside every minimum and keeps its own size. A 1200 by 900 last photo
            // loads at 1200 by 900 even when the pairs above load smaller.
            Glide.with(context).load(photosUrl.get(7).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(7).getWidth(), photosUrl.get(7).getHeight()))
                    .override(photosUrl.get(7).getWidth(), photosUrl.get(7).getHeight())
                    .into(ivPhotos[12]);
            ivPhotos[12].setTag(photosUrl.get(7).getValue());
            // Eight slots are visible: 0, 3, 4, 6, 7, 9, 10 and 12. Separator 5 stays GONE.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.VISIBLE);
            ivPhotos[10].setVisibility(View.VISIBLE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.VISIBLE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.VISIBLE);
            viewLiners[4].setVisibility(View.VISIBLE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Three full rows of three in slots 0 to 8, each row at its own shortest photo's size, with
     * separators 0 to 2 shown. Needs nine photos.
     */
    private boolean builderCollage9Rectangle(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 9) {
            // Heights 240, 260 and 250 pick photo 0, so photos 0 to 2 all load at photo 0's width
            // and a height of 240.
            PhotoObject minEntityLine1 = Collections.min(photosUrl.subList(0, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[1]);
            ivPhotos[1].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine1.getWidth(), minEntityLine1.getHeight()))
                    .override(minEntityLine1.getWidth(), minEntityLine1.getHeight())
                    .into(ivPhotos[2]);
            ivPhotos[2].setTag(photosUrl.get(2).getValue());
            // Row two covers photos 3 to 5, measured apart from row one.
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(3, 6),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(4).getValue());
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[5]);
            ivPhotos[5].setTag(photosUrl.get(5).getValue());
            // Row three covers photos 6 to 8 for slots 6 to 8, so the three rows together fill
            // groups one to three completely.
            PhotoObject minEntityLine3 = Collections.min(photosUrl.subList(6, 9),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(6).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(6).getValue());
            Glide.with(context).load(photosUrl.get(7).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(7).getValue());
            Glide.with(context).load(photosUrl.get(8).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[8]);
            ivPhotos[8].setTag(photosUrl.get(8).getValue());
            // Slots 0 to 8 are visible and slots 9 to 17 are GONE.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.VISIBLE);
            ivPhotos[2].setVisibility(View.VISIBLE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.VISIBLE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.VISIBLE);
            ivPhotos[9].setVisibility(View.GONE);
            ivPhotos[10].setVisibility(View.GONE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.GONE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Photo 0 sits alone in slot 0, followed by four pairs: photos 1-2 in slots 3-4, 3-4 in 6-7,
     * 5-6 in 9-10 and 7-8 in 12-13. Each pair is sized by its shorter photo. Needs nine photos.
     */
    private boolean builderCollage9Triangle(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 9) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            PhotoObject minEntityLine2 = Collections.min(photosUrl.subList(1, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine2.getWidth(), minEntityLine2.getHeight()))
                    .override(minEntityLine2.getWidth(), minEntityLine2.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            PhotoObject minEntityLine3 = Collections.min(photosUrl.subList(3, 5),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(4).getValue());
            PhotoObject minEntityLine4 = Collections.min(photosUrl.subList(5, 7),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[9]);
            ivPhotos[9].setTag(photosUrl.get(5).getValue());
            Glide.with(context).load(photosUrl.get(6).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[10]);
            ivPhotos[10].setTag(photosUrl.get(6).getValue());
            // The fourth pair, photos 7 and 8, is the last read of the list. Index 8 is valid
            // because the count check guarantees nine photos.
            PhotoObject minEntityLine5 = Collections.min(photosUrl.subList(7, 9),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(7).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine5.getWidth(), minEntityLine5.getHeight()))
                    .override(minEntityLine5.getWidth(), minEntityLine5.getHeight())
                    .into(ivPhotos[12]);
            ivPhotos[12].setTag(photosUrl.get(7).getValue());
            Glide.with(context).load(photosUrl.get(8).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine5.getWidth(), minEntityLine5.getHeight()))
                    .override(minEntityLine5.getWidth(), minEntityLine5.getHeight())
                    .into(ivPhotos[13]);
            ivPhotos[13].setTag(photosUrl.get(8).getValue());
            // All six separators show here. The hidden slots are 1, 2, 5, 8, 11 and 14 to 17.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.VISIBLE);
            ivPhotos[10].setVisibility(View.VISIBLE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.VISIBLE);
            ivPhotos[13].setVisibility(View.VISIBLE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.VISIBLE);
            viewLiners[4].setVisibility(View.VISIBLE);
            viewLiners[5].setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Photo 0 alone in slot 0 at its own size. Photos 1-3 go into slots 3-5 and photos 4-6 into
     * slots 6-8, and photos 7-9 into slots 9-11, each group sized by its shortest photo.
     */
    private boolean builderCollage9Pyramid(Context context, List<PhotoObject> photosUrl) {
        // this layout fills ten slots, so photo index 9 must exist
        if (photosUrl.size() >= 10) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            // For example, heights 350, 300 and 420 for photos 1 to 3 make slots 3, 4 and 5 all
            // load at photo 2's width and a height of 300.
            PhotoObject minEntity = Collections.min(photosUrl.subList(1, 4),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[5]);
            ivPhotos[5].setTag(photosUrl.get(3).getValue());
            // Photos 4 to 6 are measured on their own, so the row in slots 6 to 8 can differ in
            // size from the row in slots 3 to 5.
            PhotoObject minEntityLine3 = Collections.min(photosUrl.subList(4, 7),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(4).getValue());
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(5).getValue());
            Glide.with(context).load(photosUrl.get(6).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[8]);
            ivPhotos[8].setTag(photosUrl.get(6).getValue());
            // The minimum is taken over photos 7, 8 and 9 (subList's end index is exclusive). For
            // example, if they have heights 500, 400 and 100, all three load at photo 9's width and
            // height.
            PhotoObject minEntityLine4 = Collections.min(photosUrl.subList(7, 10),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(7).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[9]);
            ivPhotos[9].setTag(photosUrl.get(7).getValue());
            Glide.with(context).load(photosUrl.get(8).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[10]);
            ivPhotos[10].setTag(photosUrl.get(8).getValue());
            Glide.with(context).load(photosUrl.get(9).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[11]);
            ivPhotos[11].setTag(photosUrl.get(9).getValue());
            // Slots 0 and 3 to 11 are visible. Separators 0 to 3 show, and separators 4 and 5 are
            // GONE.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.VISIBLE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.VISIBLE);
            ivPhotos[9].setVisibility(View.VISIBLE);
            ivPhotos[10].setVisibility(View.VISIBLE);
            ivPhotos[11].setVisibility(View.VISIBLE);
            ivPhotos[12].setVisibility(View.GONE);
            ivPhotos[13].setVisibility(View.GONE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.GONE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.VISIBLE);
            viewLiners[4].setVisibility(View.GONE);
            viewLiners[5].setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Photo 0 sits alone in slot 0, four pairs fill slots 3-4, 6-7, 9-10 and 12-13, and photo 9
     * sits alone in slot 15. Needs ten photos, otherwise it returns false before any load; all six
     * separators show.
     */
    private boolean builderCollage10Diamond(Context context, List<PhotoObject> photosUrl) {
        if (photosUrl.size() >= 10) {
            Glide.with(context).load(photosUrl.get(0).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight()))
                    .override(photosUrl.get(0).getWidth(), photosUrl.get(0).getHeight())
                    .into(ivPhotos[0]);
            ivPhotos[0].setTag(photosUrl.get(0).getValue());
            // The first pair, photos 1 and 2, shares the size of its shorter member.
            PhotoObject minEntity = Collections.min(photosUrl.subList(1, 3),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(1).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[3]);
            ivPhotos[3].setTag(photosUrl.get(1).getValue());
            Glide.with(context).load(photosUrl.get(2).getValue())
                    .placeholder(createPlaceholder(context, minEntity.getWidth(), minEntity.getHeight()))
                    .override(minEntity.getWidth(), minEntity.getHeight())
                    .into(ivPhotos[4]);
            ivPhotos[4].setTag(photosUrl.get(2).getValue());
            PhotoObject minEntityLine3 = Collections.min(photosUrl.subList(3, 5),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(3).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[6]);
            ivPhotos[6].setTag(photosUrl.get(3).getValue());
            Glide.with(context).load(photosUrl.get(4).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine3.getWidth(), minEntityLine3.getHeight()))
                    .override(minEntityLine3.getWidth(), minEntityLine3.getHeight())
                    .into(ivPhotos[7]);
            ivPhotos[7].setTag(photosUrl.get(4).getValue());
            PhotoObject minEntityLine4 = Collections.min(photosUrl.subList(5, 7),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(5).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[9]);
            ivPhotos[9].setTag(photosUrl.get(5).getValue());
            Glide.with(context).load(photosUrl.get(6).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine4.getWidth(), minEntityLine4.getHeight()))
                    .override(minEntityLine4.getWidth(), minEntityLine4.getHeight())
                    .into(ivPhotos[10]);
            ivPhotos[10].setTag(photosUrl.get(6).getValue());
            // The fourth pair, photos 7 and 8, goes into slots 12 and 13.
            PhotoObject minEntityLine5 = Collections.min(photosUrl.subList(7, 9),
                    (p1, p2) -> Integer.valueOf(p1.getHeight()).compareTo(p2.getHeight()));
            Glide.with(context).load(photosUrl.get(7).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine5.getWidth(), minEntityLine5.getHeight()))
                    .override(minEntityLine5.getWidth(), minEntityLine5.getHeight())
                    .into(ivPhotos[12]);
            ivPhotos[12].setTag(photosUrl.get(7).getValue());
            Glide.with(context).load(photosUrl.get(8).getValue())
                    .placeholder(createPlaceholder(context, minEntityLine5.getWidth(), minEntityLine5.getHeight()))
                    .override(minEntityLine5.getWidth(), minEntityLine5.getHeight())
                    .into(ivPhotos[13]);
            ivPhotos[13].setTag(photosUrl.get(8).getValue());
            // Photo 9 is in no minimum and keeps its own size. A 720 by 480 photo gives a 720 by
            // 480 placeholder and override.
            Glide.with(context).load(photosUrl.get(9).getValue())
                    .placeholder(createPlaceholder(context, photosUrl.get(9).getWidth(), photosUrl.get(9).getHeight()))
                    .override(photosUrl.get(9).getWidth(), photosUrl.get(9).getHeight())
                    .into(ivPhotos[15]);
            ivPhotos[15].setTag(photosUrl.get(9).getValue());
            // Ten slots are visible: 0, 3, 4, 6, 7, 9, 10, 12, 13 and 15. Slots 1, 2, 5, 8, 11,
            // 14, 16 and 17 are GONE.
            ivPhotos[0].setVisibility(View.VISIBLE);
            ivPhotos[1].setVisibility(View.GONE);
            ivPhotos[2].setVisibility(View.GONE);
            ivPhotos[3].setVisibility(View.VISIBLE);
            ivPhotos[4].setVisibility(View.VISIBLE);
            ivPhotos[5].setVisibility(View.GONE);
            ivPhotos[6].setVisibility(View.VISIBLE);
            ivPhotos[7].setVisibility(View.VISIBLE);
            ivPhotos[8].setVisibility(View.GONE);
            ivPhotos[9].setVisibility(View.VISIBLE);
            ivPhotos[10].setVisibility(View.VISIBLE);
            ivPhotos[11].setVisibility(View.GONE);
            ivPhotos[12].setVisibility(View.VISIBLE);
            ivPhotos[13].setVisibility(View.VISIBLE);
            ivPhotos[14].setVisibility(View.GONE);
            ivPhotos[15].setVisibility(View.VISIBLE);
            ivPhotos[16].setVisibility(View.GONE);
            ivPhotos[17].setVisibility(View.GONE);
            viewLiners[0].setVisibility(View.VISIBLE);
            viewLiners[1].setVisibility(View.VISIBLE);
            viewLiners[2].setVisibility(View.VISIBLE);
            viewLiners[3].setVisibility(View.VISIBLE);
            viewLiners[4].setVisibility(View.VISIBLE);
            viewLiners[5].setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    // Solid color placeholder that reports a fixed intrinsic size
    private static class SizeColorDrawable extends ColorDrawable {
        /**
         * These values are stored only to be reported back. createPlaceholder passes only positive
         * values, since it returns null otherwise.
         */
        private int width;
        private int height;

        /**
         * super(color) sets the solid fill. Drawing is left to ColorDrawable, which fills whatever
         * bounds the view gives it; the two fields change only the reported size.
         */
        SizeColorDrawable(int color, int width, int height) {
            super(color);
            this.width = width;
            this.height = height;
        }

        /**
         * Drawable's default intrinsic size is -1, meaning none, and ColorDrawable keeps that
         * default. Returning the photo's height lets a view that sizes itself from its drawable
         * reserve the space before the image loads.
         */
        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        /**
         * A 640 by 480 photo yields 640 here and 480 from getIntrinsicHeight.
         */
        @Override
        public int getIntrinsicWidth() {
            return width;
        }
    }
}
