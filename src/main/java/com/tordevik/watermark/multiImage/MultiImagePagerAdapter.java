/*
 * Supplies ViewPager pages directly from a caller-owned list of sticker page fragments. The count,
 * positions and items are read from that list on every call, so list changes appear after
 * notifyDataSetChanged.
 */
package com.tordevik.watermark.multiImage;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class MultiImagePagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<StickerPageFragment> pages;

    public MultiImagePagerAdapter(FragmentManager fm, int behavior, ArrayList<StickerPageFragment> pages) {
        super(fm, behavior);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * Fragments no longer in the list report POSITION_NONE, so the pager removes their pages.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = pages.indexOf (object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }
}
