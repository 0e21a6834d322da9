/*
 * Builds a three-page tabbed library. A ViewPager is filled by a FragmentPagerAdapter with audio,
 * recording and video list fragments, and those pages label a TabLayout. The pages are nested
 * through the child fragment manager. Each page selection calls notifyDataSetChanged, and because
 * the adapter reports every item as positionless, the pager rebuilds its pages at that point. A
 * settings button passes a tag to the host activity's ProgressListener.
 */
package app.audio;

import com.RK.voiceover.R;
import app.viewmodel.LibraryViewModel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.FragmentPagerAdapter;

import app.callbacks.ProgressListener;

public class LibraryTabsFragment extends Fragment {
    private ProgressListener listener;
    private LibraryViewModel viewModel;

    /**
     * Page order is fixed: 0 audio, 1 recordings titled "Favorites", 2 video. getItem,
     * getPageTitle and getCount must stay in step.
     */
    public class LibraryPagerAdapter extends FragmentPagerAdapter
    {
        LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int pos) {
            switch(pos) {
                case 0: return new AudioLibraryFragment();
                case 1: return new RecordingListFragment();
                case 2: return new VideoLibraryFragment();
                // Not reached through the pager, because getCount limits positions to 0..2.
                default: return new VideoLibraryFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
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
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE. After notifyDataSetChanged the pager treats every
            // page as removed and builds it again, which is how the onPageSelected listener below
            // refreshes the pages.
            return -2;
        }
    }

    private void onSettingsClick(View view) {
        listener.setName("FRAGMENT_TAG_LIBRARY_SETTINGS");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ProgressListener; attaching to any other context
        // throws.
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_tabs, container, false);
        // Scoped to the activity, so fragments of that activity share this LibraryViewModel
        // instance.
        viewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
        ViewPager viewPager = view.findViewById(R.id.PagedFragments);
        viewPager.setAdapter(new LibraryPagerAdapter(getChildFragmentManager()));
        view.findViewById(R.id.settingsButton).setOnClickListener(this::onSettingsClick);
        TabLayout tabLayout = view.findViewById(R.id.TabStrip);
        // setupWithViewPager makes one tab per page and takes each label from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                PagerAdapter adapter = viewPager.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return view;
    }
}
