/*
 * Shows the user's favorite sites as a grid grouped by category, between a header row and a footer
 * row, and lets the user toggle which sites are selected. At construction, initAdapterModel fills
 * two maps: site counts per category and a selection flag per site. All row positions are worked
 * out from those counts, in category order. While binding, each category object and site list is
 * looked up live by category id. After every toggle, onSiteClick counts the selected sites and
 * reports a StepFavorite code through the completion block; reaching three selected sites gives
 * STEP_FORWARD.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.RoundedCornersTransform;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FavoriteSiteAdapter extends RecyclerView.Adapter<FavoriteSiteAdapter.ViewHolderBase> {

    /**
     * Evaluated once, when the class is initialised, so every holder of every adapter instance
     * uses the same tablet-or-phone decision.
     */
    private static final boolean IS_TABLET = HelperUtils.isTablet();

    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder gives any value other than the
     * first three the footer layout.
     */
    private final class ViewType {
        final static int HEADER_TYPE = 1;
        final static int CATEGORY_TYPE = 2;
        final static int SITE_TYPE = 3;
        final static int FOOTER_TYPE = 4;
    }
    /**
     * Codes passed to the completion block after each toggle; they depend only on how many sites
     * are selected, not on which ones.
     */
    public final class StepFavorite {
        public final static int STEP_MISS = 1;
        public final static int STEP_FORWARD = 2;
        public final static int STEP_REMAINS_CHOOSE_1 = 3;
        public final static int STEP_REMAINS_CHOOSE_2 = 4;

        private StepFavorite() {}
    }

    private CompletionBlock<Integer> completionBlock;

    private LayoutInflater mInflater;
    /**
     * Category id to number of favorite sites, in the order the categories were returned;
     * categories with no favorites are left out. Every row position is derived from this insertion
     * order, so the order must stay stable.
     */
    private LinkedHashMap<String, Integer> favoriteCountByCategory;
    /**
     * Site id to selected flag; every favorite site starts unselected. A site id listed under two
     * categories shares one entry.
     */
    private Map<String, Boolean> selectedSites;
    /**
     * Number of selected sites at which STEP_FORWARD is reported.
     */
    private static final int COUNT_FAVORITE_SOURCE = 3;
    private final float radius;
    private final float radius_tablet;
    private final int padding_item_site_tablet;


    public FavoriteSiteAdapter(Context context, CompletionBlock<Integer> completionBlock) {
        this.completionBlock = completionBlock;
        this.mInflater = LayoutInflater.from(context);
        this.radius = context.getResources().getDimensionPixelSize(R.dimen.radius);
        this.radius_tablet = context.getResources().getDimensionPixelSize(R.dimen.radius_tablet);

        this.favoriteCountByCategory = new LinkedHashMap<>();
        this.selectedSites = new HashMap<>();

        this.padding_item_site_tablet = context.getResources().getDimensionPixelSize(R.dimen.padding_item_site_tablet);

        initAdapterModel();
    }


    /**
     * Runs once, from the constructor, so later changes to the managers' favorites do not change
     * the row counts, while onBindViewHolder still reads the site lists live.
     */
    private void initAdapterModel() {
        List<CategoryObject> categoryObjects = CategoriesDataManager.getInstance().getCategoriesExceptSC();
        MagazinesManager manager = MagazinesManager.getInstance();

        for (CategoryObject item : categoryObjects) {
            List<SiteObject> sitesFavorite = manager.getFavoriteSites(item.getId());

            if (! sitesFavorite.isEmpty()) {
                favoriteCountByCategory.put(item.getId(), sitesFavorite.size());

                for (SiteObject object : sitesFavorite) {
                    selectedSites.put(object.getId(), false);
                }

            }
        }

    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        return (viewType == ViewType.HEADER_TYPE) ?
                new ViewHolderHeader(mInflater.inflate(R.layout.item_favorite_header, parent, false)) :
                (viewType == ViewType.CATEGORY_TYPE ?
                        new ViewHolderCategory(mInflater.inflate(R.layout.item_favorite_category, parent, false)) :
                            (viewType == ViewType.SITE_TYPE) ?
                                    new ViewHolderSite(mInflater.inflate(R.layout.item_favorite_site, parent, false)) :
                                        new ViewHolderBase(mInflater.inflate(R.layout.item_favorite_footer, parent, false)));
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {

        int viewType = getItemViewType(position);

        // Header and footer layouts have no data to bind.
        if (viewType == ViewType.HEADER_TYPE || viewType == ViewType.FOOTER_TYPE) {
            return;
        }


        // upper: position of the category row, target: position of its last site row
        int target = 0, upper = 0;
        // Uses the same arithmetic as getItemViewType. With counts A=2 and B=3, A gets upper 1 and
        // target 3, and B gets upper 4 and target 7, so position 6 stops the loop at B.
        String currentCatId = "";
        for (String catId : favoriteCountByCategory.keySet()) {
            upper = target + 1;
            currentCatId = catId;
            target = upper + favoriteCountByCategory.get(catId);
            if (position <= target) {
                break;
            }
        }

        if (viewType == ViewType.CATEGORY_TYPE) {
            CategoryObject object = CategoriesDataManager.getInstance().getCategory(currentCatId);
            if (object == null) return;
            holder.setup(object);
        }

        if (viewType == ViewType.SITE_TYPE) {
            // Offset inside the category's site list: position 6 with upper 4 gives 6 - 4 - 1 = 1,
            // the second site of B.
            SiteObject object = MagazinesManager.getInstance().getFavoriteSites(currentCatId).get(position - upper - 1);
            holder.setup(object, position);
        }
    }


    @Override
    public int getItemCount() {
        int elementCount = 0;
        for (int count : favoriteCountByCategory.values()) {
            elementCount += count;
        }

        // Each category adds its own row plus its sites, and there is one header and one footer:
        // counts 2 and 3 give 5 + 2 + 2 = 9 rows. With no favorites, the list holds only the
        // header and the footer.
        return elementCount + favoriteCountByCategory.size() + 2;
    }



    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ViewType.HEADER_TYPE;
        }

        // The footer check runs before the category loop, so the last row is never classed as a
        // site.
        if (position == getItemCount()-1) {
            return ViewType.FOOTER_TYPE;
        }

        int target = 0, upper = 0;

        // upper is moved to the previous category's last site row and then incremented, giving the
        // row of the next category: for counts 2 and 3, the categories land on rows 1 and 4.
        for (String catId : favoriteCountByCategory.keySet()) {
            upper++;
            if (position == upper) {
                return ViewType.CATEGORY_TYPE;
            }

            target = upper + favoriteCountByCategory.get(catId);
            if (position <= target) {
                break;
            }
            upper = target;
        }
        // Any position that is not a category row within the range of a category is treated as a
        // site row.
        return ViewType.SITE_TYPE;
    }

    /**
     *
     * @param spanCount max
     * @param position index of item
     * @return 1 if SITE_TYPE, other spanCount
     */
    public int getSpanSize(int spanCount, int position) {
        // Meant for a grid span lookup: each site fills one cell, while header, category and
        // footer rows span the full width.
        return (getItemViewType(position) == ViewType.SITE_TYPE) ? 1 : spanCount;
    }

    @NonNull
    public List<String> getSelectedSite() {
        // The order of the result follows HashMap iteration, not the order shown on screen.
        List<String> result = new ArrayList<>();

        for (String key : selectedSites.keySet()) {
            if (selectedSites.get(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * siteId receives the site id stored in the item's tag, so it keys selectedSites.
     */
    private void onSiteClick(String siteId, int position) {
        // Flips the flag and redraws only this row; the count below is then taken over all sites.
        selectedSites.put(siteId, !selectedSites.get(siteId));
        notifyItemChanged(position);

        int count = 0;

        for (Boolean item : selectedSites.values()) {
            if (item) ++count;
        }
        if (completionBlock != null) {
            // Maps the selected count to a step: 0 gives STEP_MISS, 1 gives STEP_REMAINS_CHOOSE_1,
            // 2 gives STEP_REMAINS_CHOOSE_2 and 3 gives STEP_FORWARD; with more than three
            // selected, nothing is reported.
            if (count == 0) {
                completionBlock.onComplete(StepFavorite.STEP_MISS);
            } else if (count < 2) {
                completionBlock.onComplete(StepFavorite.STEP_REMAINS_CHOOSE_1);
            } else if (count < COUNT_FAVORITE_SOURCE) {
                completionBlock.onComplete(StepFavorite.STEP_REMAINS_CHOOSE_2);
            } else if (count == COUNT_FAVORITE_SOURCE) {
                completionBlock.onComplete(StepFavorite.STEP_FORWARD);
            }
        }

    }



    /**
     * Also serves as the footer holder; its empty setup overloads let onBindViewHolder call setup
     * on any holder type.
     */
    class ViewHolderBase extends RecyclerView.ViewHolder {

        ViewHolderBase(View itemView) {
            super(itemView);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        //--- MARK: - Binding
        public void setup(@NonNull SiteObject siteObject, int position){}

        public void setup(@NonNull CategoryObject categoryObject) {}

    }

    private class ViewHolderHeader extends ViewHolderBase {
        ViewHolderHeader(View itemView) {
            super(itemView);



            // On tablets, text sizes and margins are read as pixel dimensions, so the sizes are
            // applied with COMPLEX_UNIT_PX.
            if (IS_TABLET) {
                TextView textTitle = (TextView) itemView.findViewById(R.id.textView);
                TextView textSubTitle1 = (TextView) itemView.findViewById(R.id.textView9);
                TextView textSubTitle2 = (TextView) itemView.findViewById(R.id.textView10);

                int dT = getContext().getResources().getDimensionPixelSize(R.dimen.favorite_text_title_size);
                int dSt = getContext().getResources().getDimensionPixelSize(R.dimen.favorite_text_sub_title_size);
                int dTopT = getContext().getResources().getDimensionPixelSize(R.dimen.favorite_text_title_mar_top);
                int dTopSt = getContext().getResources().getDimensionPixelSize(R.dimen.favorite_text_subtitle_mar_top);

                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dT);
                textSubTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dSt);
                textSubTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dSt);

                ViewCustomizator.create(textTitle).setTopMargin(dTopT);
                ViewCustomizator.create(textSubTitle1).setTopMargin(dTopSt);
            }
        }
    }

    private final class ViewHolderCategory extends ViewHolderBase {
        private TextView categoryName;
        private ImageView imageViewLogo;

        ViewHolderCategory(View itemView) {
            super(itemView);

            categoryName = (TextView) itemView.findViewById(R.id.text_view_cat_name);
            imageViewLogo = (ImageView) itemView.findViewById(R.id.image_view_logo);
        }

        @Override
        public void setup(@NonNull CategoryObject categoryObject) {
            categoryName.setText(categoryObject.getName());
            Glide.with(itemView.getContext()).load(categoryObject.getWhitePictoUrl()).into(imageViewLogo);
        }
    }



    private final class ViewHolderSite extends ViewHolderBase {
        private CheckBox checkBoxSelected;
        private ImageView imageViewLogo;
        private View viewSelected;

        ViewHolderSite(View itemView) {
            super(itemView);

            checkBoxSelected = (CheckBox) itemView.findViewById(R.id.check_box_selected);
            imageViewLogo = (ImageView) itemView.findViewById(R.id.logo_image_view);
            viewSelected = itemView.findViewById(R.id.view_selected);

            cfgIsTablet(itemView);
        }

        private void cfgIsTablet(View itemView) {
            if (IS_TABLET) {
                imageViewLogo.setBackgroundResource(R.drawable.bg_radius_tablet_site);
                itemView.setPadding(padding_item_site_tablet, padding_item_site_tablet, padding_item_site_tablet, padding_item_site_tablet);
            }
        }

        @Override
        public void setup(@NonNull SiteObject siteObject, int position) {

            // Background and checkbox are set from the map on every bind, because a recycled
            // holder still shows the previous site's state.
            if (selectedSites.get(siteObject.getId())) {
                viewSelected.setBackgroundResource(IS_TABLET ? R.drawable.bg_radius_tablet_selected : R.drawable.bg_radius_selected);
                checkBoxSelected.setChecked(true);
            } else {
                viewSelected.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), android.R.color.transparent));
                checkBoxSelected.setChecked(false);
            }

            initPhoto(siteObject);

            // The site id travels in the view tag, and the bound position is captured for
            // notifyItemChanged in onSiteClick.
            itemView.setTag(siteObject.getId());
            itemView.setOnClickListener(v -> FavoriteSiteAdapter.this.onSiteClick((String) v.getTag(), position));
            // The checkbox routes through the same toggle, so the map stays the source of truth
            // and the next bind sets the checked state from it.
            checkBoxSelected.setOnClickListener(v -> {
                FavoriteSiteAdapter.this.onSiteClick((String) itemView.getTag(), position);
            });
        }

        void initPhoto(@NonNull SiteObject siteObject) {
            // The corner radius is chosen per device class, and the logo is loaded without Glide's
            // fade animation.
            RoundedCornersTransform transform =
                new RoundedCornersTransform(itemView.getContext(), IS_TABLET ? radius_tablet : radius);
                Glide.with(itemView.getContext()).load(siteObject.getImageUrl())
                .transform(transform).dontAnimate()
                .into(imageViewLogo);
        }
    }



}
