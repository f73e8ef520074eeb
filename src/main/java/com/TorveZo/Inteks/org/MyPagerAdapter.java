/*
 * Supplies the six pages of the main view pager, in order: cleanup, tasks, apps, frozen, backup
 * and settings. The position constants tie together titles, fragments and title resource lookups.
 * The order must therefore stay the same in getPageTitle, getAllTitleResId and getPagenumber.
 * Fragments are created on first request and reused afterwards.
 */
package com.TorveZo.Inteks.org;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends FragmentPagerAdapter {
    static final int PAGE_COUNT = 6;
    static final int cleanup = 0;
    static final int tasks = 1;
    static final int apps = 2;
    static final int frozen = 3;
    static final int backup = 4;
    static final int settings = 5;
    /**
     * Holds fragments by page position; getCount limits requests to positions 0 to 5.
     */
    Fragment[] fragmente = new Fragment[10];
    private final myViewPagerAct myViewPagerAct;

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An unknown position leaves the title null.
        String tabLabel = null;
        switch (position) {
            case cleanup:
                tabLabel = myViewPagerAct.getString(R.string.tab_title_cleanup);
                break;
            case tasks:
                tabLabel = myViewPagerAct.getString(R.string.tab_title_tasks);
                break;
            case apps:
                tabLabel = myViewPagerAct.getString(R.string.tab_title_apps);
                break;
            case frozen:
                tabLabel = myViewPagerAct.getString(R.string.tab_title_frozen);
                break;
            case backup:
                tabLabel = myViewPagerAct.getString(R.string.tab_title_backup);
                break;
            case settings:
                tabLabel = myViewPagerAct.getString(R.string.tab_title_settings);
                break;
        }
        return tabLabel;
    }

    
    /**
     * Page titles are read from the activity passed here.
     */
    public MyPagerAdapter(myViewPagerAct myViewPagerAct, FragmentManager fm) {
		super(fm);
		 this.myViewPagerAct = myViewPagerAct;
	}

    @Override
    public Fragment getItem(int position) {
        // The settings page gets a SettingsFragment. Every other page gets its own CleanupFragment
        // instance, kept for later calls.
        if (fragmente[position] == null) {
            if (position == settings) {
                fragmente[position] = new SettingsFragment();
            } else {
                fragmente[position] = new CleanupFragment();
            }
        }
        return fragmente[position];
    }
    
	/**
	 * List index equals page position, so element i is the title resource of page i.
	 */
	public List<Integer> getAllTitleResId() {
		List<Integer> result = new ArrayList<Integer>();
		result.add(R.string.tab_title_cleanup);
		result.add(R.string.tab_title_tasks);
		result.add(R.string.tab_title_apps);
		result.add(R.string.tab_title_frozen);
		result.add(R.string.tab_title_backup);
		result.add(R.string.tab_title_settings);
		return result;
	}

    /**
     * Reverse of the title lookup; an unknown resource id gives 0, the cleanup page.
     */
    int getPagenumber(int ResTitle) {
        int pos = 0;
        if (ResTitle == R.string.tab_title_cleanup) {
            pos = cleanup;
        } else if (ResTitle == R.string.tab_title_tasks) {
            pos = tasks;
        } else if (ResTitle == R.string.tab_title_apps) {
            pos = apps;
        } else if (ResTitle == R.string.tab_title_frozen) {
            pos = frozen;
        } else if (ResTitle == R.string.tab_title_backup) {
            pos = backup;
        } else if (ResTitle == R.string.tab_title_settings) {
            pos = settings;
        }
        return pos;
    }
}
