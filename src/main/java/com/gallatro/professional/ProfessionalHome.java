package com.gallatro.professional;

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
 * Hosts the two professional tabs. The page indices CHANNELS and ACCOUNT must match the cases in
 * getItem and getPageTitle.
 */
public class ProfessionalHome extends Fragment {

    public static final int CHANNELS = 0;
    public static final int ACCOUNT = 1;
    /**
     * The pager is static so goToAccountInfo can be called without an instance. It acts on the
     * most recently created view, and is let go when that view is destroyed.
     */
    private static ViewPager mViewPager;
    private static SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.professional_main_view,
                container, false);

        setUpViewPager(rootView);
        setUpTabs(rootView);
        Bundle extras = getArguments();
        if (extras != null) {
            // The optional "fragmentToShow" argument picks the starting page and defaults to 0
            // (channels). This runs after the tabs are linked, so the tab indicator follows.
            int firstPosition = extras.getInt("fragmentToShow", CHANNELS);
            mViewPager.setCurrentItem(firstPosition);
        }

        return rootView;
    }

    /**
     * Preparar el viewpager y sus vistas
     *
     * @param rootView
     *            vista padre
     */
    private void setUpViewPager(View rootView) {
        // ViewPager y SectionsPagerAdapter
        // The pages belong to this fragment's child manager, which framework fragments have from
        // API 17; before that they stay in the activity's manager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? getChildFragmentManager() : getFragmentManager());
        // Se prepara el viewpager, y se le asigna un adaptador.
        mViewPager = (ViewPager) rootView
                .findViewById(R.id.professional_main_view_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

    }

    /**
     * Establece los tabs de la aplicación.
     *
     *
     * @param rootView
     *            vista padre
     */
    private void setUpTabs(View rootView) {
        // SETUP TABS
        TabLayout tabLayout = (TabLayout) rootView
                .findViewById(R.id.professional_main_view_tabs);
        // Se vincula el layout
        tabLayout.setupWithViewPager(mViewPager);

        // In fixed mode both tabs share the width equally instead of scrolling.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    @Override
    public void onDestroyView() {
        mViewPager = null;
        mSectionsPagerAdapter = null;
        super.onDestroyView();
    }

    /**
     * Requires onCreateView to have run, since mViewPager is only assigned there.
     */
    public static void goToAccountInfo() {
        mViewPager.setCurrentItem(ACCOUNT);
    }

    /**
     * Fragments lifecycle adapter
     *
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Se basa en el position, para escoger el fragment que debe
            // mostrar.

            Fragment fragment = null;
            switch (position) {
                case CHANNELS:
                    fragment = new ProfessionalChannelsHome();
                    break;
                case ACCOUNT:
                    fragment = new ProfessionalAccountHome();
                    break;
                // Any position outside the two pages falls back to the channels page.
                default:
                    fragment = new ProfessionalChannelsHome();
            }

            return fragment;
        }

        /**
         * Must equal the number of pages handled in getItem.
         */
        @Override
        public int getCount() {
            // Total of pages
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;

            // Positions outside the two pages get a null title.
            switch (position) {
                case CHANNELS:
                    title = getString(R.string.professional_tab_channels);
                    break;
                case ACCOUNT:
                    title = getString(R.string.professional_tab_info);
                    break;
            }

            return title;
        }

    }

}
