/*
 * Inflates the onboarding layout into the container and pages through the given pages with a
 * ViewPager. The adapter keeps its own copy of the list and builds each page view on demand,
 * binding its colour, images and texts. The done button reads the listener when it is tapped, so
 * setOnDoneListener may be called after construction.
 */
package onboarding;

import com.RK.voiceover.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the given container with onboarding pages that the user swipes through, and a done
 * button that calls the done listener.
 */
public class OnboardingView {

    /** Called when the user leaves the onboarding with the done button. */
    public interface OnDoneListener {
        void onDone();
    }

    private OnDoneListener onDoneListener;

    public OnboardingView(ViewGroup container, List<OnboardingPage> pages, Context context) {
        // With attachToRoot true, the layout is added to the container at once and inflate returns
        // the container itself, which the lookups below then search.
        View root = LayoutInflater.from(context).inflate(R.layout.onboarding_view, container, true);
        ViewPager pager = root.findViewById(R.id.onboarding_pager);
        // Because of the copy, later changes to the caller's list never reach the pager, whose
        // count must stay fixed unless notifyDataSetChanged is called.
        pager.setAdapter(new PageAdapter(new ArrayList<>(pages)));
        root.findViewById(R.id.onboarding_done).setOnClickListener(v -> {
            // With no listener set, a tap on done does nothing.
            if (onDoneListener != null) {
                onDoneListener.onDone();
            }
        });
    }

    public void setOnDoneListener(OnDoneListener listener) {
        onDoneListener = listener;
    }

    /** One onboarding_page view per page. */
    private static class PageAdapter extends PagerAdapter {
        private final List<OnboardingPage> pages;

        PageAdapter(List<OnboardingPage> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            OnboardingPage page = pages.get(position);
            // attachToRoot is false because the view is added explicitly below; PagerAdapter
            // expects instantiateItem to add the view to the container before returning it.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.onboarding_page, container, false);
            view.setBackgroundColor(page.backgroundColor);
            ((ImageView) view.findViewById(R.id.onboarding_icon)).setImageResource(page.iconRes);
            ((ImageView) view.findViewById(R.id.onboarding_image)).setImageResource(page.imageRes);
            ((TextView) view.findViewById(R.id.onboarding_title)).setText(page.title);
            ((TextView) view.findViewById(R.id.onboarding_description)).setText(page.description);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Undoes the addView from instantiateItem when the pager drops a page outside its
            // offscreen range.
            container.removeView((View) object);
        }
    }
}
