/*
 * Feeds a list of photos to a view pager, building one PhotoFragment per photo from its value and
 * its description, with the description's HTML turned into plain text. The adapter holds the
 * caller's list itself rather than a copy, so later changes to that list show once the pager is
 * notified.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalvivia.appkiosk.controller.fragments.PhotoFragment;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.utils.StringUtils;

import java.util.List;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    private List<PhotoObject> photos;
    private String catId;
    private String feedId;

    public PhotoPagerAdapter(FragmentManager fm,List<PhotoObject> photos) {
        super(fm);
        this.photos=photos;
    }

    @Override
    public Fragment getItem(int position) {
        PhotoObject photoObj = this.photos.get(position);
        return PhotoFragment.instantiate(photoObj.getValue(), StringUtils.fromHtml(photoObj.getDescription()).toString());
    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on each data change, rather
        // than keeping fragments for positions it already holds.
        return POSITION_NONE;
    }

}
