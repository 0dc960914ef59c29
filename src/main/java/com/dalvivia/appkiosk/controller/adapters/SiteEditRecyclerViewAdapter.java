/*
 * Shows a category's sites in a recycler view for choosing which are visible and in what order.
 * With V the visible count, rows outside edit mode are a header separator, site rows 1 to V, a
 * second separator at V+1 when V is not 0, then the remaining sites; edit mode keeps only the
 * header and rows 1 to V, and rows can be dragged. Counts and visibility are read from
 * MagazinesManager on each call, so getItemCount, getItemViewType and onBindViewHolder all derive
 * one layout from V. Toggles go through onCheckedChangeSelected, which updates the manager, moves
 * the row across the separator and calls the optional callback.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.GeneratorColor;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.RoundedCornersTransform;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

public class SiteEditRecyclerViewAdapter extends RecyclerView.Adapter<SiteEditRecyclerViewAdapter.ViewHolderBase> {

    final LayoutInflater mInflater;

    /**
     * When true, getItemCount drops the second separator and the hidden sites; change it only
     * through setEditMode so that the removal and insertion notices stay in step.
     */
    boolean onEditMode = false;

    /**
     * Read once at construction; decides whether site rows show the tablet subscribe button in
     * place of the checkbox.
     */
    private boolean isTablet;
    private final String objectCategoryId;
    private float radius;

    /**
     * Colors and sizes are resolved once in the constructor so that binds do not look them up
     * again.
     */
    private final int COLOR_SELECT_TITLE;
    private final int COLOR_NOT_SELECT_TITLE;
    private final int COLOR_SELECT_SUBTITLE;
    private final int COLOR_NOT_SELECT_SUBTITLE;
    private final int VIEW_CONTENT_HEITH;
    private final int VIEW_IMG_CONTENT_HEITH;
    private final int MARGIN_BUTTON_RIGHT;

    /**
     * Optional and may be null; called after each visibility toggle.
     */
    protected SimpleCompletionBlock callback;

    public SiteEditRecyclerViewAdapter(Context context, String objectCategoryId, SimpleCompletionBlock callback) {
        this.isTablet = HelperUtils.isTablet();
        mInflater = LayoutInflater.from(context);
        this.objectCategoryId = objectCategoryId;
        radius = context.getResources().getDimension(R.dimen.radius);

        COLOR_SELECT_TITLE = ContextCompat.getColor(context, R.color.alpha_select_title);
        COLOR_NOT_SELECT_TITLE = ContextCompat.getColor(context, R.color.alpha_not_select_title);
        COLOR_SELECT_SUBTITLE = ContextCompat.getColor(context, R.color.alpha_select_subtitle);
        COLOR_NOT_SELECT_SUBTITLE = ContextCompat.getColor(context, R.color.alpha_not_select_subtitle);
        VIEW_CONTENT_HEITH= context.getResources().getDimensionPixelSize(R.dimen.view_content_heith);
        VIEW_IMG_CONTENT_HEITH = context.getResources().getDimensionPixelSize(R.dimen.view_img_content_heith);
        MARGIN_BUTTON_RIGHT = context.getResources().getDimensionPixelSize(R.dimen.margin_button_right);

        this.callback = callback;
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {

        // getItemViewType yields SEPARATOR or SITE, and these are the two types given a layout
        // here.
        return viewType == ViewType.SEPARATOR
                ?
                new ViewHolderSeparator(mInflater.inflate(R.layout.item_edit_separator, parent, false))
                :
                viewType == ViewType.SITE
                        ?
                        new ViewHolderSite(mInflater.inflate(R.layout.item_site_edit, parent, false))
                        :
                        null;
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        int visibleSiteCount = (int) MagazinesManager.getInstance().getVisibleSitesCount(objectCategoryId);
        if (getItemViewType(position) == ViewType.SEPARATOR) {
            holder.bindView(position);
        } else {

            // Rows up to V come right after the header, so the site index is position minus 1;
            // rows past V also skip the second separator, except when V is 0 and there is none.
            // Example: with V=3, position 2 reads site 1 and position 5 reads site 3, with
            // position 4 being the separator.
            int delta = visibleSiteCount == 0 ? 1 : 2;

            delta = visibleSiteCount < position ? delta : 1;

            SiteObject siteObject = MagazinesManager.getInstance().getSites(getCategoryId()).get(position - delta);
            holder.bindView(siteObject, position);
        }
    }

    @Override
    public int getItemCount() {
        // Header plus the visible sites only; for example, 3 visible sites give 4 rows.
        if (onEditMode) {
            return (int) MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId()) + 1;
        } else {
            // Every site plus one or two separators; for example, 5 sites with 3 visible give 7
            // rows, and with none visible there is no second separator.
            int separatorCount = MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId()) == 0 ? 1 : 2;
            return (int) (MagazinesManager.getInstance().getSitesCount(getCategoryId()) + separatorCount);
        }
    }


    public String getCategoryId() {
        return objectCategoryId;
    }

    /**
     * Row type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    class ViewType {
        static final int SITE = 0;
        static final int SEPARATOR = 1;
        static final int EXPAND = 2;
        static final int CATEGORY_NAME = 3;
    }

    @Override
    public int getItemViewType(int position) {
        int categoryCountVisible = (int) MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId());
        // Position 0 is the header; position V+1 is the second separator only when V is not 0.
        // Example: V=3 gives separators at 0 and 4, while V=0 gives one only at 0. In edit mode
        // the rows end at V, so the second separator never appears.
        return position < 1 || (position == (categoryCountVisible + 1) && categoryCountVisible != 0) ? ViewType.SEPARATOR : ViewType.SITE;
    }

    /**
     * countVisible is read before the change, so it counts the sites that were visible before it.
     * The last visible site cannot be unchecked: with one left, unchecking shows a snackbar and
     * rebinds the row instead, which sets the checkbox back from the site's still-visible state.
     */
    protected void onCheckedChangeSelected(View view, boolean checked, String siteId, int position) {
        int countVisible = (int) MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId());

        boolean canDelete = countVisible > 1;

        if (canDelete) {
            MagazinesManager.getInstance().changeVisibleAndPosition(getCategoryId(), siteId, checked);
            changeOfState(position, countVisible);
        } else {
            if (checked) {
                MagazinesManager.getInstance().changeVisibleAndPosition(getCategoryId(), siteId, true);
                // The first visible site also brings in the separator after it, so every row is
                // rebound then.
                if (countVisible == 0) notifyDataSetChanged(); else changeOfState(position, countVisible);
            } else {
                Snackbar.make(view, R.string.one_site_category, Snackbar.LENGTH_SHORT).show();
                notifyItemChanged(position);
            }
        }

        // The header text depends on whether any site is visible, so the header is rebound after
        // every toggle.
        notifyItemChanged(0);
        if (!checked) {
            // The guard repeats canDelete because a refused uncheck leaves the site visible, and
            // its feed must then stay.
            if (countVisible > 1) {
                try {
                    FeedDataManager.getInstance().deleteFeed(objectCategoryId, siteId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after every toggle, including a refused one.
        if (callback != null) {
            callback.onComplete();
        }

    }

    /**
     * Neither setEditMode nor onItemMove calls this, so the category reaches updServer only when
     * the caller invokes it.
     */
    public void reorderServer() {
        MagazinesManager.getInstance().updServer(getCategoryId());
    }

    /**
     * Moves the toggled row to V+1, where V is the count before the toggle, and rebinds every row
     * between the old and new spots so that the positions captured by their click listeners stay
     * current. Example: with V=3, unchecking position 2 moves it to 4 and rebinds rows 2 to 4,
     * which leaves the separator at 3; checking position 6 moves it to 4 and rebinds rows 4 to 6.
     */
    void changeOfState(int position, int countVisible) {
        notifyItemMoved(position, countVisible + 1);

        int begin = Math.min(position, countVisible + 1);
        int itemCount = Math.abs(position - (countVisible + 1)) + 1;
        notifyItemRangeChanged(begin, itemCount);
    }


    /**
     * Positions are shifted by 1 for the header only. This fits edit mode, where no second
     * separator lies among the rows. The manager is updated first, then the row moves on screen.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        SiteObject siteObjectFrom = MagazinesManager.getInstance().getSites(getCategoryId()).get(fromPosition - 1);
        SiteObject siteObjectTo = MagazinesManager.getInstance().getSites(getCategoryId()).get(toPosition - 1);
        MagazinesManager.getInstance().itemMove(siteObjectFrom, siteObjectTo);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setEditMode(boolean isEditMode) {
        // start and count are computed before the flag flips. Entering edit mode therefore removes
        // the separator and hidden rows from V+1 onward, and leaving it inserts them again.
        int start = (int) MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId()) + 1;
        int count = getItemCount();
        this.onEditMode = isEditMode;
        if (onEditMode) {
            // Example: 5 sites with 3 visible give start 4 and count 7, so entering edit mode
            // removes 3 rows and leaving it inserts 3.
            notifyItemRangeRemoved(start, count - start);
        } else {
            notifyItemRangeInserted(start, getItemCount() - start);
        }
        // Drags happen between beginItemMove and commitItemMove, so setEditMode(true) must come
        // before onItemMove calls, and setEditMode(false) closes them.
        if (onEditMode) {
            MagazinesManager.getInstance().beginItemMove();
        } else {
            MagazinesManager.getInstance().commitItemMove();
        }
    }

    /**
     * Callers send this before onCheckedChangeSelected, so the event goes out even if the change
     * then throws.
     */
    protected void checkedSendAnalitics(String source, boolean checked) {
        if (checked) {
            Analytics.getInstance().sendEvent("Edit category site"
                , source
                , "ADD_SITES_CATEGORIES");
        } else {
            Analytics.getInstance().sendEvent("Edit category site"
                , source
                , "REMOVE_SITE_CATEGORY");
        }
    }

    /**
     * Position 0 is the header, whose top divider is hidden and whose text depends on the visible
     * count; any other position is the second separator.
     */
    class ViewHolderSeparator extends ViewHolderBase {
        private TextView tvTitleSeparator;
        private View topDivider;

        ViewHolderSeparator(View itemView) {
            super(itemView);
            tvTitleSeparator = (TextView) itemView.findViewById(R.id.textview_title_separator);
            topDivider = itemView.findViewById(R.id.divider_top);
        }

        @Override
        public void bindView(int position) {
            if (position == 0) {
                topDivider.setVisibility(View.INVISIBLE);
                tvTitleSeparator.setText( textFirstSeparator(itemView.getContext()));
            } else {
                topDivider.setVisibility(View.VISIBLE);
                tvTitleSeparator.setText(itemView.getContext().getString(R.string.other_site_separator));
            }
        }
    }

    /**
     * Empty bindView overloads let onBindViewHolder call either form on any holder; each subclass
     * fills in only the one it uses.
     */
    class ViewHolderBase extends RecyclerView.ViewHolder {
        ViewHolderBase(View itemView) {
            super(itemView);
        }

        @Nullable
        public View getItemView(){
            return itemView;
        }

        public void bindView(CategoryObject item) {

        }

        public void bindView(int position) {

        }

        public void bindView(boolean explandFlag) {

        }

        public void bindView(SiteObject siteObject, int position) {

        }
    }

    public class ViewHolderSite extends ViewHolderBase {
        private TextView textViewSourceName;
        private TextView textViewCategoryName;
        private ImageView imageViewLogo;
        private CheckBox checkBoxVisible;
        private View vLayoutUserSite;
        private TextView textOneLetter;

        private View vConteiner;
        private View vChkBoxConteiner;
        private View chkBattonVisleSite;

        private ImageView btnLogoTbl;
        private TextView btnTextTbl;

        ViewHolderSite(View itemView) {
            super(itemView);
            textViewSourceName = (TextView) itemView.findViewById(R.id.text_view_source_name);
            textViewCategoryName = (TextView) itemView.findViewById(R.id.text_view_categoty_name);
            imageViewLogo = (ImageView) itemView.findViewById(R.id.image_view_site_logo);
            checkBoxVisible = (CheckBox) itemView.findViewById(R.id.check_box_visible_site);
            vLayoutUserSite = itemView.findViewById(R.id.rl_user_logo);
            textOneLetter = (TextView) itemView.findViewById(R.id.text_one_letter);

            vConteiner = itemView.findViewById(R.id.v_content_conteiner);
            vChkBoxConteiner = itemView.findViewById(R.id.check_box_conteiner);
            chkBattonVisleSite = itemView.findViewById(R.id.check_batton_visible_site);

            btnLogoTbl = (ImageView) itemView.findViewById(R.id.btn_logo_tbl);
            btnTextTbl = (TextView) itemView.findViewById(R.id.btn_text_tbl);


            // On tablets the checkbox is hidden but still holds the checked state and the site id
            // tag; the tablet button shows that state and forwards taps to the row.
            if (isTablet) {
                checkBoxVisible.setVisibility(View.GONE);
                chkBattonVisleSite.setVisibility(View.VISIBLE);
                ViewCustomizator.create(vConteiner)
                    .setLayoutHeight(VIEW_CONTENT_HEITH);
                ViewCustomizator.create(imageViewLogo)
                    .setLayoutWidth(VIEW_IMG_CONTENT_HEITH)
                    .setLayoutHeight(VIEW_IMG_CONTENT_HEITH);
                ViewCustomizator.create(vLayoutUserSite)
                    .setLayoutWidth(VIEW_IMG_CONTENT_HEITH)
                    .setLayoutHeight(VIEW_IMG_CONTENT_HEITH);
                ViewCustomizator.create(vChkBoxConteiner)
                    .setLayoutWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setRightMargin(MARGIN_BUTTON_RIGHT);
            }
        }

        @Override
        public void bindView(SiteObject siteObject, int position) {

            // A site whose category is not found shows an empty category name.
            CategoryObject category = CategoriesDataManager.getInstance().getCategory(siteObject.getCategoryId());
            String tittle = category != null ? category.getName() : "";
            textViewCategoryName.setText(tittle);
            final String siteSource= siteObject.getSource();
            if (!TextUtils.isEmpty(siteSource)) {
                textViewSourceName.setText(siteObject.getSource());
            } else {
                textViewSourceName.setText("");
            }
            if (siteObject.isNative()) {

                vLayoutUserSite.setVisibility(View.GONE);

                Glide.with(itemView.getContext()).load(siteObject.getImageUrl()).
                        transform(new RoundedCornersTransform(itemView.getContext(), radius)).into(imageViewLogo);

            } else {

                vLayoutUserSite.setVisibility(View.VISIBLE);

                // The tile letter is the source's first character, left blank when the source is
                // empty.
                if (!TextUtils.isEmpty(siteSource)) {
                    textOneLetter.setText(String.valueOf(siteSource.charAt(0)).toUpperCase());
                } else {
                    textOneLetter.setText("");
                }
                vLayoutUserSite.setBackgroundResource(GeneratorColor.getBgColor(siteObject.getBackgroundColor()));
            }
            // The checked state comes from isItemSiteChecked, which subclasses may override, and
            // it sets both text colors and the tablet button.
            checkBoxVisible.setChecked(isItemSiteChecked(siteObject));

            if (checkBoxVisible.isChecked()) {
                textViewCategoryName.setTextColor(COLOR_SELECT_SUBTITLE);
                textViewSourceName.setTextColor(COLOR_SELECT_TITLE);
                setActiveBtnTablet(true);
            } else {
                textViewCategoryName.setTextColor(COLOR_NOT_SELECT_SUBTITLE);
                textViewSourceName.setTextColor(COLOR_NOT_SELECT_TITLE);
                setActiveBtnTablet(false);
            }
            // The site id travels in the checkbox tag and is read back by both listeners.
            checkBoxVisible.setTag(siteObject.getId());
            // The checkbox has toggled itself by now, so isChecked is the new state, and the
            // parent view anchors a possible snackbar. position is the one captured at bind, which
            // changeOfState keeps current by rebinding moved rows.
            checkBoxVisible.setOnClickListener(v -> {
                try {
                    checkedSendAnalitics(siteSource, checkBoxVisible.isChecked());
                    View parent = (View) v.getParent();
                    String id = (String) v.getTag();
                    onCheckedChangeSelected(parent, checkBoxVisible.isChecked(), id, position);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            });

            chkBattonVisleSite.setOnClickListener(v -> itemView.performClick());

            // A row tap flips the checkbox by hand, then follows the same path as a checkbox tap.
            itemView.setOnClickListener(v -> {
                try {
                    boolean checked =!checkBoxVisible.isChecked();
                    checkedSendAnalitics(siteSource, checked);
                    checkBoxVisible.setChecked(checked);
                    String id= (String) checkBoxVisible.getTag();
                    onCheckedChangeSelected(v, checked, id, position);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            });
        }

        /**
         * Called on every bind, whether or not the device is a tablet.
         */
        private void setActiveBtnTablet(boolean checked) {

            if (checked) {

                btnLogoTbl.setImageResource(R.drawable.ic_done_tablet);
                btnTextTbl.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                btnTextTbl.setText(getContext().getString(R.string.subscribed));

            } else {

                btnLogoTbl.setImageResource(R.drawable.ic_add);
                btnTextTbl.setTextColor(ContextCompat.getColor(getContext(), R.color.btn_site_visible_text));
                btnTextTbl.setText(getContext().getString(R.string.subscrib));
            }
        }

        private Context getContext() {
            return itemView.getContext();
        }

        public boolean isChecked() {
            return checkBoxVisible.isChecked();

        }
    }

    /**
     * Here a row is checked exactly when its site is visible.
     */
    protected boolean isItemSiteChecked(SiteObject siteObject) {
         return siteObject.isVisible();
    }

    /**
     * Header text: one prompt while any site is visible and another when none is.
     */
    @NonNull
    private String textFirstSeparator(Context context) {
        return MagazinesManager.getInstance().getVisibleSitesCount(getCategoryId()) > 0
                ?
                context.getString(R.string.select_site_separator)
                :
                context.getString(R.string.select_favorite_separator);
    }

}
