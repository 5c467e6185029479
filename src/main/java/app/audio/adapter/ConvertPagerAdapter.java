package app.audio.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages behind the trim screen's tabs: trim, GIF and music. The pager itself is hidden, so each
 * page is an empty fragment; only the count and titles feed the TabLayout.
 */
public class ConvertPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"Trim", "GIF", "Music"};

    public ConvertPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
