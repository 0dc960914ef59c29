/*
 * Lists categories as checkboxes in a dialog: row 0 is the showcase category, row 1 is a header,
 * and rows from 2 on are the categories from getCategoriesExceptSC. Ticks are kept in a map from
 * category id to Boolean that the caller passes in, and this adapter writes into it, so the caller
 * sees each change. The map is seeded from every category's isShowcase flag. After each tick the
 * callback is told whether any entry is still true.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;

import java.util.HashMap;
import java.util.List;

public class DialogNewSourceRecyclerAdapter extends RecyclerView.Adapter<DialogNewSourceRecyclerAdapter.ViewHolderBase> {
    private final LayoutInflater mInflater;

    private HashMap<String, Boolean> mapSelected;
    private CompletionBlock<Boolean> notSelectedCallback;

    public DialogNewSourceRecyclerAdapter(Context context, HashMap<String, Boolean> selectedCats, CompletionBlock<Boolean> notSelectedCallback) {
        mInflater = LayoutInflater.from(context);
        mapSelected = selectedCats;
        this.notSelectedCallback = notSelectedCallback;
        // Seeding overwrites any values the caller's map already held for these ids with the
        // isShowcase flags.
        initMapSelected();
    }

    /**
     * Init the dictionary of the select items.
     */
    private void initMapSelected() {
        List<CategoryObject> objects = CategoriesDataManager.getInstance().getCategories();
        for (CategoryObject item : objects) {
            mapSelected.put(item.getId(), item.isShowcase());
        }
    }

    @Override
    public ViewHolderBase onCreateViewHolder(final ViewGroup parent, @DialogNewSourceRecyclerAdapter.ViewType final int viewType) {
        ViewHolderBase vh;
        switch (viewType) {
            case VIEW_TYPE_MYSHOWCASE:
                vh = new ViewHolderCategoty(mInflater.inflate(R.layout.item_dialog_showcase, parent, false));
                break;
            case VIEW_TYPE_CATEGORY:
                vh = new ViewHolderCategoty(mInflater.inflate(R.layout.item_dialog_category, parent, false));
                break;
            case VIEW_TYPE_HEADER:
                vh = new ViewHolderHeader(mInflater.inflate(R.layout.item_dialog_title, parent, false));
                break;
            default:
                // Unknown view types get a holder around an empty Space rather than null.
                vh = new ViewHolderBase(new Space(parent.getContext()));
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        @ViewType int typeView = getItemViewType(position);
        switch (typeView) {
            case VIEW_TYPE_MYSHOWCASE:
                CategoryObject object = CategoriesDataManager.getInstance().getShowcase();
                holder.setup(object);
                break;
            case VIEW_TYPE_CATEGORY:
                // Rows 0 and 1 are the showcase and header, so category rows use index position -
                // 2; row 2 shows entry 0.
                object = CategoriesDataManager.getInstance().getCategoriesExceptSC().get(position - 2);
                holder.setup(object);
                break;
            case VIEW_TYPE_HEADER:
                holder.setup();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One row per category counted by getCategoriesExceptSCCount plus the two fixed rows; e.g.
        // 8 gives 10 rows.
        return (int) CategoriesDataManager.getInstance().getCategoriesExceptSCCount() + 2;
    }

    @Override
    public @ViewType
    int getItemViewType(int position) {
        @ViewType int typeView = VIEW_TYPE_CATEGORY;
        // Only rows 0 and 1 are special; every later row is a category row.
        if (position == 0) {
            typeView = VIEW_TYPE_MYSHOWCASE;
        } else if (position == 1)
            typeView = VIEW_TYPE_HEADER;
        return typeView;
    }

    /**
     * Handling events for selecting an item.
     *
     * @param id category id
     * @param checked true, if checkbox is selected in item
     */
    private void onSelectItemCategory(String id, boolean checked) {
        // update item in map
        mapSelected.put(id, checked);
        // send updates
        if (notSelectedCallback != null) {
            // true if at least one category is selected
            boolean result = false;
            // The whole map is scanned, not just rows on screen, so seeded entries such as the
            // showcase also count. Example: after unticking the only true entry, the result is
            // false.
            for (Boolean b : mapSelected.values()) {
                result = result || b;
            }
            notSelectedCallback.onComplete(result);
        }
    }

    /**
     * Limits ints annotated with ViewType to the three constants below, for lint checks.
     */
    @IntDef({VIEW_TYPE_MYSHOWCASE, VIEW_TYPE_CATEGORY, VIEW_TYPE_HEADER})
    private @interface ViewType {
    }

    private final static int VIEW_TYPE_MYSHOWCASE = 0;
    private final static int VIEW_TYPE_CATEGORY = 1;
    private final static int VIEW_TYPE_HEADER = 2;

    class ViewHolderBase extends RecyclerView.ViewHolder {
        protected CheckBox checkBox;
        View viewClickable;

        ViewHolderBase(View itemView) {
            super(itemView);
            // Both holder kinds look these views up by fixed ids, but only ViewHolderCategoty uses
            // them.
            checkBox = itemView.findViewById(R.id.check_box_item);
            viewClickable = itemView.findViewById(R.id.view_clickable);
        }

        public void setup(CategoryObject object) {
        }

        public void setup() {
        }
    }

    private class ViewHolderHeader extends ViewHolderBase {

        ViewHolderHeader(View itemView) {
            super(itemView);
        }
    }

    /**
     * Serves both the showcase row and the category rows, which differ only in layout.
     */
    private class ViewHolderCategoty extends ViewHolderBase {
        ViewHolderCategoty(View itemView) {
            super(itemView);
        }

        @Override
        public void setup(CategoryObject object) {
            // сбрасываем галочку
            if (object != null) {
                checkBox.setText(object.getName());
                // Taps on the clickable area are forwarded to the checkbox, so both run the same
                // listener.
                viewClickable.setOnClickListener(view -> {
                    checkBox.performClick();
                });
                // The tick comes from the map, not from the view, so a recycled holder shows the
                // state for its new category.
                checkBox.setChecked(mapSelected.get(object.getId()));
                checkBox.setTag(object.getId());
                // isChecked is read after the CheckBox has toggled itself, so the map receives the
                // new state.
                checkBox.setOnClickListener(view -> onSelectItemCategory((String) view.getTag(), checkBox.isChecked()));
            }
        }
    }
}
