/*
 * Builds the library screen: a tab strip bound to a ViewPager of three child fragments titled
 * Audios, Favorites and Movies, plus toolbar buttons that ask the host activity to open the
 * navigation drawer or show the settings screen. onAttach must run first and the host must
 * implement HomeActivityInterface, because both button handlers call through mListener. Selecting
 * any tab calls notifyDataSetChanged, and since the adapter reports every item as POSITION_NONE,
 * the pager treats every page as changed each time. The LibraryViewModel comes from the activity
 * scope, so it is the same instance the settings and movie detail screens get.
 */
package com.RK.voiceover.library.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.RK.voiceover.R;
import com.RK.voiceover.library.viewmodels.LibraryViewModel;
import com.RK.voiceover.voInterface.HomeActivityInterface;
import com.google.android.material.tabs.TabLayout;

@SuppressWarnings("ALL")
public class Library extends Fragment {

    /**
     * Set in onAttach from the host activity and used by both toolbar click handlers to switch
     * screens or open the drawer.
     */
    private HomeActivityInterface mListener;
    public static final String TAG = "Library";

    private LibraryViewModel mLibraryViewModel;

    public Library() {
    }

    public static Library newInstance() {
        return new Library();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.vo_fragment_library, container, false);
        // Scoped to the activity rather than this fragment, so sibling screens in the same
        // activity share this view model.
        mLibraryViewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);

        final ViewPager viewPager = (ViewPager) rootLayout.findViewById(R.id.viewpager);
        // The child fragment manager makes the page fragments children of this one, so they are
        // tied to this fragment's lifecycle.
        viewPager.setAdapter(new LibraryFragmentPagerAdapter(getChildFragmentManager()));

        // Menu
        rootLayout.findViewById(R.id.openNavDrawer).setOnClickListener(v -> mListener.openNavigationDrawer());
        rootLayout.findViewById(R.id.library_settings).setOnClickListener(v -> {
            mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY_SETTINGS");
        });

        // Tab
        final TabLayout tabLayout = rootLayout.findViewById(R.id.sliding_tabs);
        // Attach tab to ViewPager
        tabLayout.setupWithViewPager(viewPager);

        // Refresh the pages whenever a tab is selected
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) { }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            @Override
            public void onPageSelected(int position) {
                final PagerAdapter pagerAdapter = viewPager.getAdapter();
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });

        return rootLayout;
    }

    public class LibraryFragmentPagerAdapter extends FragmentPagerAdapter {

        LibraryFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions follow getCount, so only 0, 1 and 2 are requested; the default branch
            // serves position 2.
            switch (position) {
                case 0:
                    return new AudioLibrary();
                case 1:
                    return new FavoriteLibrary();
                default:
                    return new MovieLibrary();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles label the tabs through setupWithViewPager; a position outside 0 to 2
            // gets null.
            switch (position) {
                case 0:
                    return "Audios";
                case 1:
                    return "Favorites";
                case 2:
                    return "Movies";
            }
            return null;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as no longer present is what lets notifyDataSetChanged in
            // onPageSelected rebuild the pages rather than keep them as they are.
            return POSITION_NONE;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement HomeActivityInterface fails fast here, before any click
        // handler can use mListener.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }
}
