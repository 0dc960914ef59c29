/*
 * Builds the rows of a RecyclerView for choosing which sites belong to one category: a header row,
 * the sites already in that category, a separator row, and then, for every other category, a name
 * row, its sites and sometimes an expand row. getItemCount and getItemViewType both walk the
 * categories in the insertion order of mapExpand, using calculateCategoryCount to size each block.
 * getItemViewType also stores the found category key and the row's offset in keyFound and
 * specificPosition, which onBindViewHolder reads right after, so the two must run for the same
 * position in that order. Checking a site inserts it into this category through MagazinesManager,
 * and unchecking removes it and its feed.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SiteEditSCRecyclerViewAdapter extends SiteEditRecyclerViewAdapter {

    /**
     * A collapsed category with fewer than this many sites shows them all with no expand row; at
     * this many or more it shows exactly this many plus an expand row.
     */
    private static final int COUNT_VISIBLE_SITE = 10;
    /**
     * Maps each other category id to whether its block is expanded; the LinkedHashMap keeps the
     * order of getCategoriesExceptSC, which fixes the order of the category blocks.
     */
    private Map<String, Boolean> mapExpand;
    /**
     * Category id of the block that the last getItemViewType call landed in; it is shared by every
     * row and is overwritten on each call.
     */
    private String keyFound;
    /**
     * Offset of the last looked-up row inside its category block, where 0 is the name row and site
     * rows start at 1.
     */
    private int specificPosition;

    public SiteEditSCRecyclerViewAdapter(Context context, String objectCategoryId, SimpleCompletionBlock callback) {
        super(context, objectCategoryId, callback);
        mapExpand = new LinkedHashMap<>();
        keyFound = "";
        specificPosition = 0;
        final List<CategoryObject> categoryObjects =
                CategoriesDataManager.getInstance().getCategoriesExceptSC();
        // Every category starts collapsed, and the set of categories is fixed here, so categories
        // added later get no block.
        for (CategoryObject object : categoryObjects) {
            mapExpand.put(object.getId(), false);
        }
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for a type other than these four, though getItemViewType only produces
        // these four.
        return viewType == ViewType.SEPARATOR ? new ViewHolderSeparator(mInflater.inflate(R.layout.item_edit_separator, parent, false)) :
                viewType == ViewType.SITE ? new ViewHolderSite(mInflater.inflate(R.layout.item_site_edit, parent, false)) :
                        viewType == ViewType.EXPAND ? new ViewHolderExpand(mInflater.inflate(R.layout.item_expand_edit_site, parent, false)) :
                                viewType == ViewType.CATEGORY_NAME ? new ViewHolderCategoreName(mInflater.inflate(R.layout.item_separator_category, parent, false)) :
                                        null;
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        // keyFound and specificPosition are set as a side effect of getItemViewType, so the type
        // of this row is taken first and they hold what it left there.
        int viewType = getItemViewType(position);
        // Only the CATEGORY_NAME case uses this lookup, but it runs for every row.
        CategoryObject categoryObject = CategoriesDataManager.getInstance().getCategory(keyFound);
        switch (viewType) {
            case ViewType.SITE:
                // Rows 1..size are the sites already in this category, so position 1 maps to index
                // 0.
                final List<SiteObject> siteObjects = MagazinesManager.getInstance().getVisibleSites(getCategoryId());
                int location = position - 1;
                //if current site for catalog
                if (!siteObjects.isEmpty() && location < siteObjects.size()) {
                    holder.bindView(siteObjects.get(location), position);
                    //if other site
                } else {
                    // specificPosition starts at 1 for the first site row after the name row,
                    // hence the minus one.
                    SiteObject siteObject = MagazinesManager.getInstance()
                            .getSitesOnEditShowcase(keyFound).get(specificPosition -1);
                    holder.bindView(siteObject, position);
                }
                break;

            case ViewType.SEPARATOR:
                holder.bindView(position);
                break;

            case ViewType.EXPAND:
                final View rootView = holder.getItemView();
                if (rootView != null) {
                    // The category id is stored on the view because keyFound will have moved on by
                    // the time the click happens.
                    rootView.setTag(keyFound);
                    rootView.setOnClickListener(v -> {
                        String categoryId = (String) v.getTag();
                        // Toggling changes this block's row count, so the whole list is refreshed
                        // rather than one row.
                        mapExpand.put(categoryId, !mapExpand.get(categoryId));
                        notifyDataSetChanged();
                    });
                }
                holder.bindView(mapExpand.get(keyFound).booleanValue());
                break;

            case ViewType.CATEGORY_NAME:
                holder.bindView(categoryObject);
                break;
        }
    }

    @Override
    public int getItemCount() {
        int total;
        // In edit mode only the header and the sites already in this category are shown.
        if (onEditMode) {
            total = (int) MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId()) + 1;
        } else {
            int countSites = 0;
            int countExpandElement = 0;
            final int countNamesCategoryElement = mapExpand.size();
            final int countSelectedSite = (int) MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId());
            // The header is always counted; the separator after the selected block is counted only
            // when that block has sites.
            final int countSeparator = countSelectedSite == 0 ? 1 : 2;//header and separator selected - other sites
            for (String key : mapExpand.keySet()) {
                final CalculateCategory calculate = calculateCategoryCount(key);
                countSites += calculate.count;
                countExpandElement += calculate.expanderVisible ? 1 : 0;
            }
            // Example: 3 selected sites, one category with 12 collapsed sites and one with 4 gives
            // 14 sites, 1 expand row, 2 name rows, 3 selected and 2 separators, 22 rows in all.
            total = countSites + countExpandElement + countNamesCategoryElement + countSelectedSite + countSeparator;
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = ViewType.SEPARATOR;
        if (position >= 1) {
            List<SiteObject> siteObjects = MagazinesManager.getInstance().getVisibleSites(getCategoryId());
            int location = position - 1;
            if (!siteObjects.isEmpty() && location < siteObjects.size()) {
                viewType = ViewType.SITE;
            } else if (!siteObjects.isEmpty() && location == siteObjects.size()) {
                viewType = ViewType.SEPARATOR;
            } else {
                final int size = siteObjects.size();
                final int countSelectedBlock = size + (siteObjects.isEmpty() ? 0 : 1);
                // count is the first position after the header, the selected sites and their
                // separator; with 3 selected sites it is 5.
                int count = countSelectedBlock + 1;
                CalculateCategory category = null;
                for (String key : mapExpand.keySet()) {
                    final CalculateCategory calculateCategory = calculateCategoryCount(key);
                    count += calculateCategory.totalCount();
                    // count is now one past this block's last row, so the first block whose end
                    // exceeds the position holds it.
                    if (position < count) {
                        category = calculateCategory;
                        keyFound = key;
                        break;
                    }
                }
                assert category != null;
                // Example: with count starting at 5 and a first block of 12 rows, count becomes
                // 17, and position 5 gives 5 - (17 - 12) = 0, the name row, while position 16
                // gives 11, the expand row.
                final int positionInCategory = position - (count - category.totalCount());
                specificPosition = positionInCategory;
                if (positionInCategory == 0) {
                    viewType = ViewType.CATEGORY_NAME;
                } else if (positionInCategory == category.totalCount() - 1 && category.expanderVisible) {
                    viewType = ViewType.EXPAND;
                } else {
                    viewType = ViewType.SITE;
                }
            }
        }
        return viewType;
    }

    /**
     * Overridden with an empty body, so calls to it do nothing in this adapter.
     */
    @Override
    protected void checkedSendAnalitics(String source, boolean isSet) {
    }

    private CalculateCategory calculateCategoryCount(String id) {
        final long countAll = MagazinesManager.getInstance().getSitesOnEditShowcaseCount(id);
        // An expanded block always shows every site and the expand row so it can be collapsed
        // again; a collapsed block of exactly COUNT_VISIBLE_SITE sites still gets an expand row.
        return mapExpand.get(id) ? new CalculateCategory((int) countAll, true) :
                countAll < COUNT_VISIBLE_SITE ? new CalculateCategory((int) countAll, false) :
                        new CalculateCategory(COUNT_VISIBLE_SITE, true);
    }

    @Override
    protected boolean isItemSiteChecked(SiteObject siteObject) {
        // A site shows as checked when its own category id is this adapter's category.
        return TextUtils.equals(siteObject.getCategoryId(), getCategoryId());
    }

    @Override
    protected void onCheckedChangeSelected(View view, boolean isChecked, String siteId, int position) {

        try {
            final List<SiteObject> siteObjects = MagazinesManager.getInstance().getVisibleSites(getCategoryId());
            if (isChecked) { //need insert to catalog
                String thisCategoryId = "";
                final int size = siteObjects.size();
                final int countSelectedBlock = size + (siteObjects.isEmpty() ? 0 : 1);
                // The same walk as getItemViewType, so a checked row in another category's block
                // is turned back into its category id and offset.
                int count = countSelectedBlock + 1;
                CalculateCategory category = null;
                for (String key : mapExpand.keySet()) {
                    final CalculateCategory calculateCategory = calculateCategoryCount(key);
                    count += calculateCategory.totalCount();
                    if (position < count) {
                        category = calculateCategory;
                        thisCategoryId = key;
                        break;
                    }
                }
                assert category != null;
                final int positionInCategory = position - (count - category.totalCount());
                try {
                    final SiteObject siteObject = MagazinesManager.getInstance()
                            .getSitesOnEditShowcase(thisCategoryId).get(positionInCategory -1);
                    MagazinesManager.getInstance().insertInShowcase(siteObject, getCategoryId());
                } catch (Exception ignored) {}
                // size is the count read before the insert (siteObjects is live). The first pick
                // also brings in the separator after the selected block, so every row is rebound then.
                if (size == 0) notifyDataSetChanged(); else changeOfState(position, size);
            } else { //need remove to catalog - only position current site, cuz user only change current state
                // Unchecking only acts on rows of the selected block, positions 1..size.
                int location = position - 1;
                if (!siteObjects.isEmpty() && location < siteObjects.size()) {
                    final SiteObject siteObject = siteObjects.get(location);
                    MagazinesManager.getInstance().removeShowcase(siteObject);
                    notifyItemRemoved(position);
                    // Rows after the removed one shift up, so they are rebound along with it.
                    notifyItemRangeChanged(position, getItemCount());
                    try {
                        FeedDataManager.getInstance().deleteFeed(getCategoryId(), siteId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //check if forcibly remove top item
            notifyItemChanged(0);

            // Any exception thrown above this point is caught by the outer handler and the
            // callback is not called.
            if (callback != null) {
                callback.onComplete();
            }

        } catch (Exception ignored) { }
    }

    /**
     * Row counts for one category block under the current expand state.
     */
    private class CalculateCategory {
        public int count;
        boolean expanderVisible;

        CalculateCategory(int count, boolean expanderVisible) {
            this.count = count;
            this.expanderVisible = expanderVisible;
        }

        int totalCount() {
            // The last +1 is the category name row, so a collapsed block of 12 sites takes 10 + 1
            // + 1 = 12 rows.
            return count + (expanderVisible ? 1 : 0) + 1;
        }
    }

    private class ViewHolderExpand extends ViewHolderBase {

        private TextView textViewExpand;
        private ImageView imageViewExpand;

        ViewHolderExpand(View itemView) {
            super(itemView);
            textViewExpand = itemView.findViewById(R.id.text_view_expand);
            imageViewExpand = itemView.findViewById(R.id.image_view_expand);
        }

        /**
         * true means the block is expanded: the R.string.trun_site text and an up arrow are shown,
         * otherwise R.string.expand_site and a down arrow.
         */
        @Override
        public void bindView(boolean check) {
            if (check) { //mean expand and show all site
                textViewExpand.setText(itemView.getResources().getString(R.string.trun_site));
                imageViewExpand.setImageResource(R.drawable.ic_arrow_up_ex);
            } else {
                textViewExpand.setText(itemView.getResources().getString(R.string.expand_site));
                imageViewExpand.setImageResource(R.drawable.ic_arrow_down_ex);
            }
        }
    }

    private class ViewHolderCategoreName extends ViewHolderBase {

        private TextView textViewName;
        private ImageView imageViewLogo;

        ViewHolderCategoreName(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.text_view_categoty_name);
            imageViewLogo = itemView.findViewById(R.id.image_view_category_logo);
        }

        /**
         * The name is set at once, and Glide loads the picture from getPictoUrl into the logo
         * view.
         */
        @Override
        public void bindView(CategoryObject category) {
            textViewName.setText(category.getName());

            Glide.with(itemView.getContext())
                    .load(category.getPictoUrl())
                    .into(imageViewLogo);
        }
    }
}
