/*
 * Builds a full-screen guide pager in code: a ViewPager showing the drawables in mRes, a row of
 * dot indicators and an explore image, all added as children of this RelativeLayout. Because the
 * dots and the image are added after the pager, they are drawn on top of it. Each page selection
 * rebuilds the dots, enabling only the current one. On the last page, the dots are cleared and the
 * image is shown instead. Tapping that image calls SplashListener.onLastSplash, which tells the
 * host that the guide has finished.
 */
package com.belritra.u2b.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belritra.u2b.R;
import com.kcode.lib.utils.PixelUtils;

import java.lang.ref.WeakReference;

public class SplashView extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager mViewPager;
    private ImageView mIvUse;
    private LinearLayout mIndicator;
    private SplashListener listener;

    /**
     * Dot size and spacing in pixels, computed once in init from 10dp.
     */
    private int mIndicatorWidth;

    /**
     * Page count and order come from this array; its last index is the page that shows the explore
     * image instead of dots.
     */
    private int[] mRes = {R.drawable.guard_01, R.drawable.guard_02, R.drawable.guard_03, R.drawable.guard_04};

    public SplashView(Context context) {
        super(context);
        init();
    }

    public SplashView(Context context, AttributeSet attrs) {
        // the three-argument constructor already runs init()
        this(context, attrs, 0);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        mViewPager = new ViewPager(getContext());
        mIndicator = new LinearLayout(getContext());
        mIvUse = new ImageView(getContext());

        // A full-width strip 30dp high, sitting 15dp above the bottom edge. The same params object
        // is also given to the explore image, so both occupy that spot.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, PixelUtils.dp2px(getContext(), 30f));
        layoutParams.setMargins(0, 0, 0, PixelUtils.dp2px(getContext(), 15f));
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        mIndicator.setHorizontalGravity(Gravity.NO_GRAVITY);
        mIndicator.setGravity(Gravity.CENTER);
        mIndicator.setLayoutParams(layoutParams);

        mIvUse.setImageResource(R.drawable.explore);
        mIvUse.setLayoutParams(layoutParams);
        mIvUse.setOnClickListener(this);

        mViewPager.setAdapter(new SplashAdapter(this, mRes));
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);

        mIndicatorWidth = PixelUtils.dp2px(getContext(), 10f);

        addView(mViewPager);
        addView(mIndicator);
        addView(mIvUse);

        // Draws the page-0 state directly instead of waiting for a selection callback.
        initIndicator();
    }

    public void initIndicator() {
        setIndicator(0);
    }

    /**
     * Rebuilds the indicator from scratch on every call. With four pages, position 1 yields four
     * dots with the second enabled. Position 3 (mRes.length - 1) leaves the row empty and makes
     * the explore image visible.
     */
    private void setIndicator(int position) {
        if (mIndicator.getChildCount() != 0) {
            mIndicator.removeAllViews();
        }
        if (position == mRes.length - 1) {
            mIvUse.setVisibility(VISIBLE);
        } else {
            mIvUse.setVisibility(GONE);
            for (int i = 0; i < mRes.length; i++) {
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mIndicatorWidth, mIndicatorWidth);
                // Each dot has a left margin equal to its own width, so four 10dp dots span 80dp,
                // centred by the row's gravity.
                lp.setMargins(mIndicatorWidth, 0, 0, 0);
                imageView.setLayoutParams(lp);
                // The enabled flag selects the state in this selector drawable, which is how the
                // current page's dot is marked.
                imageView.setBackgroundResource(R.drawable.guide_dot_bg_selector);
                if (position == i) {
                    imageView.setEnabled(true);
                } else {
                    imageView.setEnabled(false);
                }
                mIndicator.addView(imageView);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mViewPager.setCurrentItem(position);
        setIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // A tap with no listener set does nothing.
        if (listener != null) {
            listener.onLastSplash();
        }
    }

    public void setListener(SplashListener listener) {
        this.listener = listener;
    }

    public SplashListener getListener() {
        return listener;
    }

    public interface SplashListener {
        void onLastSplash();
    }


    /**
     * A static nested class that holds the SplashView only through a WeakReference, so the adapter
     * does not keep the view strongly reachable.
     */
    private static class SplashAdapter extends PagerAdapter {
        private WeakReference<SplashView> mRef;
        private int[] res;

        public SplashAdapter(final SplashView view, int[] res) {
            mRef = new WeakReference<>(view);
            this.res = res;
        }

        @Override
        public int getCount() {
            return res.length;
        }

        @Override
        public Object instantiateItem(@NonNull View container, int position) {
            // Each page is a new ImageView stretched to fill the pager, and FIT_XY ignores the
            // aspect ratio. The view itself is returned as the page key, which is why
            // isViewFromObject compares identity.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(res[position]);
            ((ViewPager) container).addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view the pager has dropped; this pairs with the addView in
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }
}
