/*
 * Shows categories from the manager's ExceptSC queries as an editable list: a separator at row 0,
 * the visible categories, a second separator, the remaining categories, and a footer. Row counts,
 * types and data indexes are recomputed from CategoriesDataManager on every call, so the list
 * follows whatever the manager currently reports. Ticking a checkbox changes that category's
 * visibility in the manager and moves its row across the second separator, but the last visible
 * category cannot be unticked. setEditMode cuts the list down to row 0 and the visible categories
 * for reordering through onItemMove, and opens or commits a move session in the manager.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.Analytics;

public class CategoryEditRecyclerViewAdapter extends RecyclerView.Adapter<CategoryEditRecyclerViewAdapter.ViewHolderBase> {
    /**
     * Icon opacity for a ticked row; unticked rows use ALPHA_NOT_SELECT so their icons are drawn
     * at half opacity.
     */
    private static final float ALPHA_SELECT = 1;
    private static final float ALPHA_NOT_SELECT = 0.5f;
    /**
     * In normal mode the row count is the categories plus both separators plus the footer; in edit
     * mode only the first separator stays, hence COUNT_SEPARATORS - 1 in getItemCount.
     */
    private static final int COUNT_SEPARATORS = 2; // 2 разделителя "Отображать на главной", "Прочие"
    /**
     * Control event interface implementation.
     * <p>
     * Callback for the event select category.
     */
    private SelectionHandler selectionHandler;

    /**
     * Read by getItemCount and getItemViewType; when true only row 0 and the visible categories
     * exist, and there is no footer.
     */
    private boolean onEditMode = false;
    private final LayoutInflater mInflater;

    /**
     * Resolved once in the constructor so binding a row needs no resource lookups.
     */
    private final int COLOR_SELECT_TITLE;
    private final int COLOR_NOT_SELECT_TITLE;
    private final int COLOR_SELECT_SUBTITLE;
    private final int COLOR_NOT_SELECT_SUBTITLE;

    public CategoryEditRecyclerViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        COLOR_SELECT_TITLE = ContextCompat.getColor(context, R.color.alpha_select_title);
        COLOR_NOT_SELECT_TITLE = ContextCompat.getColor(context, R.color.alpha_not_select_title);
        COLOR_SELECT_SUBTITLE = ContextCompat.getColor(context, R.color.alpha_select_subtitle);
        COLOR_NOT_SELECT_SUBTITLE = ContextCompat.getColor(context, R.color.alpha_not_select_subtitle);
    }

    @Override
    public ViewHolderBase onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Each of the three ViewType values gets its own layout and holder class.
        return viewType == ViewType.SEPARATOR ? new ViewHolderSeparator(mInflater.inflate(R.layout.item_edit_separator, parent, false)) :
                viewType == ViewType.CATEGORY ? new ViewHolderCategory(mInflater.inflate(R.layout.item_category_edit, parent, false)) :
                        viewType == ViewType.FOOTER ? new ViewHolderFooter(mInflater.inflate(R.layout.item_footer, parent, false)) : null;
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        View rootView = holder.getItemView();
        switch (getItemViewType(position)) {
            case ViewType.CATEGORY:
                int visCount = (int) CategoriesDataManager.getInstance().getVisibleCategoriesExceptSCCount();
                // Rows 1..V hold the visible categories and skip one separator; rows after the
                // second separator at V + 1 skip two. Example: V = 3, row 5 gives index 5 - 2 = 3,
                // the fourth entry of getCategoriesExceptSCVisibleFirst.
                int offset = (visCount < position) ? COUNT_SEPARATORS : COUNT_SEPARATORS - 1; // отничается элемент "разделитель"

                CategoryObject categoryObject = CategoriesDataManager.getInstance().getCategoriesExceptSCVisibleFirst().get(position - offset);
                holder.bindView(categoryObject, position);
                if (rootView != null) {
                    // The category id is stored as the row tag; the click listener reads it back
                    // and does nothing if there is no handler or no tag.
                    rootView.setTag(categoryObject.getId());
                    rootView.setOnClickListener(v -> {
                        Object tag = v.getTag();
                        if (selectionHandler == null || tag == null) return;
                        selectionHandler.onSelectCategory((String) tag);
                    });
                }
                break;
            case ViewType.SEPARATOR:
                holder.bindView(position);
                break;
            case ViewType.FOOTER:
                holder.bindView(position);
                break;
        }
    }

    /**
     * Example with V = 3 visible out of N = 10: normal mode gives 10 + 2 + 1 = 13 rows, edit mode
     * gives 3 + 1 = 4.
     */
    @Override
    public int getItemCount() {
        // 1 это footer "Рекомендовать разработчикам"
        return onEditMode ? (int) CategoriesDataManager.getInstance().getVisibleCategoriesExceptSCCount() + COUNT_SEPARATORS - 1 :
                (int) CategoriesDataManager.getInstance().getCategoriesExceptSCCount() + COUNT_SEPARATORS + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int categoryCountVisible = (int) CategoriesDataManager.getInstance().getVisibleCategoriesExceptSCCount();
        int categoriesAllCount = (int) CategoriesDataManager.getInstance().getCategoriesExceptSCCount() + COUNT_SEPARATORS;
        // Rows 0 and V + 1 are separators, and row N + 2 is the footer in normal mode. Every other
        // row is a category. In edit mode the list ends at row V, so neither the second separator
        // nor the footer is ever reached.
        return (position < 1 || position == categoryCountVisible + 1) ? ViewType.SEPARATOR :
                onEditMode || position != categoriesAllCount ? ViewType.CATEGORY : ViewType.FOOTER;
    }

    public void onItemMove(int fromPosition, int toPosition) {
        // Rows 1..V line up with indexes 0..V-1 of the visible list, which is why 1 is subtracted.
        // This matches the edit-mode layout, where the first separator sits directly above the
        // visible categories.
        CategoryObject fromObject = CategoriesDataManager.getInstance().getVisibleExceptSCCategories().get(fromPosition - 1);
        CategoryObject toObject = CategoriesDataManager.getInstance().getVisibleExceptSCCategories().get(toPosition - 1);
        CategoriesDataManager.getInstance().itemMove(fromObject, toObject);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setEditMode(boolean editMode) {
        int startPosition = (int) CategoriesDataManager.getInstance().getVisibleCategoriesExceptSCCount() + 1;
        // This must be read before onEditMode changes, because getItemCount depends on it.
        // Example: with V = 3 and 10 categories, entering edit mode removes 9 rows from position
        // 4: the separator, 7 other categories and the footer, and leaving it inserts them again.
        int countAll = getItemCount();
        onEditMode = editMode;
        if (onEditMode) notifyItemRangeRemoved(startPosition, countAll - startPosition);
        else notifyItemRangeInserted(startPosition, getItemCount() - startPosition);
        // The manager's move session starts on entering edit mode and is committed on leaving it,
        // after the row changes have been announced.
        if (onEditMode) CategoriesDataManager.getInstance().beginItemMove();
        else CategoriesDataManager.getInstance().commitItemMove();
    }

    private void checkedSendAnalytics(String catName, boolean visible){
        // The action is ADD_CATEGORY when the box became ticked and REMOVE_CATEGORY otherwise, and
        // the category name is the label.
        Analytics.getInstance().sendEvent("Edit category", catName, visible ? "ADD_CATEGORY" : "REMOVE_CATEGORY");
    }

    public void reorderServer() {
        CategoriesDataManager.getInstance().updServer();
    }

    /**
     * Change the selected checkbox.
     *
     * @param catId identifier categories
     * @param changedState the state of the checkbox, true - the checkbox is selected.
     * @param position item position in adapter
     */
    private void onCheckedChangeSelected(final View parent, final boolean changedState, final String catId, int position) {
        //если количество видимых категорий больше одной
        int count = (int) CategoriesDataManager.getInstance().getVisibleCategoriesExceptSCCount();
        // count is read before the change, so it includes the category being unticked. With two or
        // more visible, any change goes through. With one or none, only ticking goes through.
        if (count > 1) {
            //то можно редактировать и записать состояние в бд
            CategoriesDataManager.getInstance().changeVisibleAndPosition(catId, changedState);
            changeOfState(position, count);
        }
        //иначе если добавляем видимые категорию
        else if (changedState) {
            //то можно редактировать и записать состояние в бд
            CategoriesDataManager.getInstance().changeVisibleAndPosition(catId, true);
            changeOfState(position, count);
        }
        //но если убираем
        else {
            //тогда выводим сообщение и не записываем состояние в бд
            Snackbar.make(parent, R.string.one_category, Snackbar.LENGTH_SHORT).show();
            // Nothing is written, and rebinding sets the checkbox back from the category's stored
            // isVisible, undoing the untick on screen.
            notifyItemChanged(position);
        }
    }

    private void changeOfState(int position, int count) {
        //обновляем изменение
        int positionTo = count + 1;
        notifyItemMoved(position, positionTo);
        //обновляем позиции
        int positionStart = Math.min(position, positionTo);
        // Every row between the two positions shifts, and each bound checkbox listener captured
        // its row position, so the whole span is rebound. For a move from 7 to 4 that is 4 rows
        // starting at row 4.
        notifyItemRangeChanged(positionStart, Math.abs(position - positionTo) + 1);
    }

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private class ViewType {
        static final int SEPARATOR = 1;
        static final int CATEGORY = 0;
        static final int FOOTER = 2;
    }

    public void setSelectionHandler(SelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    /**
     * Control event interface implementation.
     * <p>
     * Callback for the event select category.
     */
    public interface SelectionHandler {
        /**
         * Handler for the category select event.
         *
         * @param catId category identifier
         */
        void onSelectCategory(String catId);
    }

    /**
     * Common holder so the adapter can call bindView without casting; both overloads do nothing
     * unless a subclass overrides them.
     */
    class ViewHolderBase extends RecyclerView.ViewHolder {
        ViewHolderBase(View itemView) {
            super(itemView);
        }

        @Nullable
        public View getItemView(){
            return itemView;
        }

        public void bindView(int position) {
        }

        public void bindView(CategoryObject categoryObject, int position) {
        }
    }

    private class ViewHolderSeparator extends CategoryEditRecyclerViewAdapter.ViewHolderBase {
        private TextView tvTitleSeparator;

        ViewHolderSeparator(View itemView) {
            super(itemView);
            tvTitleSeparator = itemView.findViewById(R.id.textview_title_separator);
        }

        @Override
        public void bindView(int position) {
            // Row 0 uses the select_category_separator string, and the only other separator row,
            // at V + 1, uses other_category_separator.
            String title = position == 0 ? itemView.getContext().getString(R.string.select_category_separator) :
                            itemView.getContext().getString(R.string.other_category_separator);
            tvTitleSeparator.setText(title);
        }
    }

    private class ViewHolderFooter extends CategoryEditRecyclerViewAdapter.ViewHolderBase {
        ViewHolderFooter(View itemView) {
            super(itemView);
        }

        @Override
        public void bindView(int position) {
            // The footer layout is bound with no data; this only calls the empty base method.
            super.bindView(position);
        }
    }

    public class ViewHolderCategory extends CategoryEditRecyclerViewAdapter.ViewHolderBase {
        private CheckBox checkBox;
        private View checkBoxSelectorView;
        private ImageView iconImageView;
        private TextView titleTextView;
        private TextView counterTextView;

        ViewHolderCategory(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check_box_visible);
            checkBoxSelectorView = itemView.findViewById(R.id.check_box_selector);
            iconImageView = itemView.findViewById(R.id.image_view_picto);
            titleTextView = itemView.findViewById(R.id.text_view_title);
            counterTextView = itemView.findViewById(R.id.text_view_counter);
        }

        @Override
        public void bindView(CategoryObject categoryObject, int position) {
            //changing the state of check box
            checkBox.setChecked(categoryObject.isVisible());
            //setup icon
            Glide.with(itemView.getContext()).load(categoryObject.getPictoUrl()).into(iconImageView);
            // setting text for title
            titleTextView.setText(categoryObject.getName());
            //setting text for counter
            String catCounterFormat = String.format("%s / %s", MagazinesManager.getInstance().getVisibleSitesCount(categoryObject.getId()), MagazinesManager.getInstance().getSitesCount(categoryObject.getId()));
            counterTextView.setText(catCounterFormat);
            //color settings for select item
            if (checkBox.isChecked()) {
                counterTextView.setTextColor(COLOR_SELECT_SUBTITLE);
                titleTextView.setTextColor(COLOR_SELECT_TITLE);
                iconImageView.setAlpha(ALPHA_SELECT);
            } else {
                counterTextView.setTextColor(COLOR_NOT_SELECT_SUBTITLE);
                titleTextView.setTextColor(COLOR_NOT_SELECT_TITLE);
                iconImageView.setAlpha(ALPHA_NOT_SELECT);
            }
            // checkbox settings
            checkBox.setTag(categoryObject.getId());
            // When onClick runs, the CheckBox has already toggled, so isChecked is the requested
            // new state. Analytics is sent first, even when onCheckedChangeSelected then refuses
            // to hide the last category. position is the row captured at bind time.
            checkBox.setOnClickListener(v -> {
                View parent = (View) v.getParent();
                String tag = (String) v.getTag();
                checkedSendAnalytics(categoryObject.getName(), checkBox.isChecked());
                onCheckedChangeSelected(parent, checkBox.isChecked(), tag, position);
            });
            // Taps on the selector view are forwarded to the checkbox, so both run the same
            // listener.
            checkBoxSelectorView.setOnClickListener(v -> checkBox.performClick());
        }

        public boolean isChecked() {
            return checkBox.isChecked();
        }
    }
}
