/*
 * Serves a caller-supplied list of fragments to a view pager, records the page currently shown,
 * and removes pages on request. getItemPosition always returns POSITION_NONE, so each
 * notifyDataSetChanged makes the pager rebuild every page and the pages after a removed one shift
 * down.
 */
package com.telrator;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class MyPagerAdapter extends FragmentStatePagerAdapter
{
    public Fragment mCurrentFragment;
    /**
     * Stores the list passed in, so changes the caller makes show in the pager after a
     * notifyDataSetChanged.
     */
    public final ArrayList<Fragment> mFragments;

    public MyPagerAdapter(FragmentManager supportFragmentManager, ArrayList<Fragment> fragments) {
        super(supportFragmentManager);
        mFragments=fragments;
    }
    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            mCurrentFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }
    @Override
    public int getCount() {
        return mFragments.size();
    }

    boolean canDelete()
    {
        return mFragments.size()>0;
    }
    /**
     * Only emptiness is checked, so an out-of-range position makes ArrayList.remove throw
     * IndexOutOfBoundsException.
     */
    public void deletePage(int position)
    {
        if (canDelete()) {
            mFragments.remove(position);
            this.notifyDataSetChanged();
        }
    }
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
