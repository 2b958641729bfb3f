package com.gallatro.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallatro.wipet.R;

/**
 * Class used to manage the main settings tabs.
 *
 */

public class SettingsHome extends Fragment {

    /**
     * Tab indices shared by getItem, getPageTitle and goToAccountInfo. They must stay below
     * getCount.
     */
    public static final int PROFILE = 0;
    public static final int PRIVACY = 1;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections.
     */
    private static SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private static ViewPager mViewPager;

    public SettingsHome() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_main_view, container, false);

        setUpViewPager(rootView);
        setUpTabs(rootView);

        return rootView;
    }

    /**
     * The adapter and pager are static and replaced on every onCreateView, so goToAccountInfo acts
     * on the most recently created pager; onDestroyView lets them go.
     */
    private void setUpViewPager(View rootView){
        // Create the adapter that will return a fragment for each of the tabs.
        // The pages belong to this fragment's child manager, which framework fragments have from
        // API 17; before that they stay in the activity's manager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? getChildFragmentManager() : getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.settings_main_view_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    private void setUpTabs(View rootView){
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.settings_main_view_tabs);
        // Must run after setUpViewPager: it needs mViewPager, and it takes the tab titles from
        // getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
        // Fixed mode gives both tabs equal width.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            switch (position){
                case PROFILE:
                    AccountSettings fragmentProfile = new AccountSettings();
                    fragment = fragmentProfile;
                    break;
                case PRIVACY:
                    PrivacySettingsHome fragmentPrivacy = new PrivacySettingsHome();
                    fragment = fragmentPrivacy;
                    break;
                // Any position other than the two known ones falls back to the account tab.
                default:
                    AccountSettings fragmentDefault = new AccountSettings();
                    fragment = fragmentDefault;
                    break;
            }
            return fragment;
        }

        /**
         * Must match the number of tab constants; raising it without new cases repeats the account
         * tab.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than PROFILE and PRIVACY get a null title.
            String string = null;
            switch (position) {
                case PROFILE:
                    string = getString(R.string.settings_tab_profile);
                    break;
                case PRIVACY:
                    string = getString(R.string.settings_tab_privacy);
                    break;
            }
            return string;
        }
    }

    @Override
    public void onDestroyView() {
        mViewPager = null;
        mSectionsPagerAdapter = null;
        super.onDestroyView();
    }

    /**
     * Precondition: the view is created, otherwise mViewPager is null.
     */
    public static void goToAccountInfo(){
        mViewPager.setCurrentItem(PROFILE);
    }

}
