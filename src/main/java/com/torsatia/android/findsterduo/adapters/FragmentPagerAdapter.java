package com.torsatia.android.findsterduo.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torsatia.android.findsterduo.fragment.BaseFragment;

import java.util.List;

/**
 * Pages from a fixed list of fragments; getItem hands back the list's own instances. Each
 * instance has its own item id, so a new adapter with new fragments on the same pager shows the
 * new ones rather than the fragments the manager still holds for those positions.
 */
public class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final List<BaseFragment> fragments;

    public FragmentPagerAdapter(List<BaseFragment> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public List<BaseFragment> getAll() {
        return fragments;
    }
}
