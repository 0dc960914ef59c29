/*
 * Pages through a Realm result set of categories with one CategoryFragment per entry, titled with
 * the category name. The page count falls to zero whenever the results are missing, not loaded or
 * invalid.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.dalvivia.appkiosk.controller.fragments.CategoryFragment;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.utils.MyLog;

import io.realm.RealmResults;

public class CategoryTabsAdapter extends FragmentStatePagerAdapter {

    private RealmResults<CategoryObject> mVisibleCategories;

    public CategoryTabsAdapter(FragmentManager fm, RealmResults<CategoryObject> visibleCategories) {
        super(fm);
        mVisibleCategories = visibleCategories;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager only asks for positions below getCount, which is zero unless the results are
        // loaded and valid, so get(position) is reached only in that case. The same holds for
        // getPageTitle.
        return CategoryFragment.instantiate(mVisibleCategories.get(position).getId());
    }

    @Override
    public int getCount() {
        // When the results are null, not yet loaded or invalid, there are no pages.
        return (mVisibleCategories == null || !mVisibleCategories.isLoaded() || !mVisibleCategories.isValid()) ? 0 : mVisibleCategories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mVisibleCategories.get(position).getName();
    }

    @Override
    public int getItemPosition(Object object) {
        // all fragments / tabs are re-created on notifyDataSetChanged()
        return POSITION_NONE;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // A NullPointerException from the superclass is logged and swallowed instead of ending the
        // pager update with a crash.
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            MyLog.e("CategoryTabsAdapter", "Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
