package com.valdanor.foundation.basekit.slider;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.widget.DotIndicatorDrawable;
import com.valdanor.pinduoduo.widget.ViewPagerHelper;

import java.util.List;
import java.util.Map;

/**
 * Banner carousel. The dot indicator is drawn as the background ImageView's drawable, and the view
 * is sized to the indicator's bounds.
 */
public class SliderBannerView extends FrameLayout {

    public SlideViewPager viewPager;
    public SlidePagerAdapter adapter;
    public DotIndicatorDrawable indicator;
    public ImageView bannerBackground;

    private FragmentManager fragmentManager;

    public SliderBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SliderBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_slider, this, true);

        viewPager = findViewById(R.id.view_pager);
        ViewPagerHelper.setup(viewPager);

        adapter = new SlidePagerAdapter(context, viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        bannerBackground = findViewById(R.id.iv_background);

        indicator = new DotIndicatorDrawable(getContext());
        indicator.setRadius(3 * ScreenUtil.getDisplayDensity());
        indicator.setSpacing(6 * ScreenUtil.getDisplayDensity());
        bannerBackground.setImageDrawable(indicator);
        // Whenever the indicator's bounds change, the ImageView is resized to exactly that width
        // and height.
        indicator.setBoundsListener(new DotIndicatorDrawable.OnBoundsChangedListener() {
            @Override
            public void onBoundsChanged(Rect rect) {
                ViewGroup.LayoutParams params = bannerBackground.getLayoutParams();
                params.width = rect.width();
                params.height = rect.height();
                bannerBackground.setLayoutParams(params);
            }
        });
        // No dots until setSlideItems supplies banners.
        indicator.setCount(0);
        indicator.setUnselectedColor(SafeFormatUtils.safeParseColor("#B3FFFFFF"));
        indicator.setSelectedColor(SafeFormatUtils.safeParseColor("#FFFFFFFF"));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setSelectedPosition(position);
            }
        });
    }

    public void startSlide() {
        PLog.i("SliderBannerView", "startSlide");
        viewPager.scheduleNextSlide();
    }

    public void stopSlide() {
        PLog.i("SliderBannerView", "stopSlide");
        viewPager.cancelScheduledSlide();
    }

    /**
     * A null or empty list is ignored and the previous banners stay. setFragmentManager must come
     * first, because its value is handed to the adapter here for banner popups.
     */
    public void setSlideItems(List<BannerInfo> bannerInfoList) {
        if (SafeCollections.size(bannerInfoList) == 0) {
            PLog.e("SliderBannerView", "banners list size is 0");
            return;
        }
        adapter.setFragmentManager(fragmentManager);
        adapter.setBanners(bannerInfoList);

        indicator.setCount(SafeCollections.size(bannerInfoList));

        // 300 means two or more banners. With 0 or 1 banner the count equals the banner count.
        int count = adapter.getCount();

        // 当前 viewPager.position 是否在 真的 banner 位置和横跨的十条里面
        if (count == 300) {
            // Moves forward to size*10 + realPosition so there are pages to swipe back into. E.g.
            // 3 banners, current 1: realPosition 1, target 31.
            int currentItemPosition = viewPager.getCurrentItem();
            int realPosition = adapter.getRealPosition(currentItemPosition);
            int bannerPosition = SafeCollections.size(bannerInfoList) * 10 + realPosition;
            if ((currentItemPosition < bannerPosition) || (currentItemPosition - bannerPosition > SafeCollections.size(bannerInfoList) * 10)) {
                viewPager.setCurrentItem(bannerPosition);
            }
        }
    }


    public void onPageVisibilityChanged(boolean isVisiblePage) {
        PLog.i("SliderBannerView", "onPageVisibilityChange: " + isVisiblePage);
        if (isVisiblePage) {
            startSlide();
        } else {
            stopSlide();
        }
    }

    public void setPageContext(Map<String, String> pageContext) {
        if (adapter != null) {
            adapter.setPageContext(pageContext);
        }
    }

    /**
     * Only takes effect on the next setSlideItems call, which passes it to the adapter.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setBannerContainer(SlidePagerAdapter.VisibilityChecker checker) {
        if (adapter != null) {
            adapter.setVisibilityChecker(checker);
        }
    }
}
