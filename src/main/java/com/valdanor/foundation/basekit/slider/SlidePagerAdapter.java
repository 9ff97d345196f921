package com.valdanor.foundation.basekit.slider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.PopupResponse;
import com.valdanor.foundation.SignResponse;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.AuthUtils;
import com.valdanor.foundation.basekit.utils.JumpOutUtils;
import com.valdanor.foundation.uikit.dialog.NewToastDialog;
import com.valdanor.foundation.uikit.transform.BottomCropTransform;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.glide.GlideUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repeats the banner list over 300 virtual pages, caches item views weakly per virtual position,
 * and reports each banner's first visible impression.
 */
public class SlidePagerAdapter extends PagerAdapter {

    private Context context;

    private LayoutInflater inflater;
    private ArrayList<BannerInfo> banners = new ArrayList<>();

    /**
     * Banners already reported since the last setBanners. BannerInfo has no equals, so contains
     * matches by object identity.
     */
    private ArrayList<BannerInfo> impressedBanners = new ArrayList<>();

    private Map<String, String> pageContext = new HashMap<>();

    /**
     * Keyed by virtual position. A collected weak reference causes the view to be inflated again.
     */
    private Map<Integer, WeakReference<View>> viewCache = new HashMap<>();
    private FragmentManager fragmentManager;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            trackBannerImpression(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public interface VisibilityChecker {
        boolean isBannerVisible();
    }

    private VisibilityChecker visibilityChecker;

    public SlidePagerAdapter(Context context, ViewPager pager) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Impressions are driven by this pager's page selections.
        pager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * A null list is ignored. Otherwise the contents are replaced and impression tracking is
     * reset, so every banner can be reported again.
     */
    public void setBanners(List<BannerInfo> banners) {
        if (banners == null) {
            return;
        }
        this.banners.clear();
        this.impressedBanners.clear();

        this.banners.addAll(banners);

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        int bannerSize = SafeCollections.size(banners);
        // 0 or 1 banner gives that many pages, with no looping. Two or more give a fixed 300
        // virtual pages, mapped back by getRealPosition.
        return (bannerSize == 0||bannerSize==1) ? bannerSize : 300;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        WeakReference<View> cache = SafeCollections.get(viewCache, position);
        View itemView = null;
        if (cache != null) {
            itemView = cache.get();

        }
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.view_slide_banner_item, container, false);
            SafeCollections.put(viewCache, position, new WeakReference<>(itemView));
        }
        // -1, -1 are MATCH_PARENT width and height.
        container.addView(itemView, -1, -1);

        // E.g. 3 banners, position 31 maps to banner 1.
        int realPosition = getRealPosition(position);
        bindBanner(itemView, SafeCollections.get(banners, realPosition));
        return itemView;
    }

    private void bindBanner(View itemView, BannerInfo banner) {
        ImageView img = itemView.findViewById(R.id.iv_banner);
        GlideUtils.with(context).load(banner.img_url).transform(new BottomCropTransform(context)).into(img);
        img.setOnClickListener(v -> onBannerClick(banner, v));


    }

    /**
     * When AuthUtils.authRequired is true the action runs at once. Otherwise it runs only after
     * the real-name check called with 40 succeeds.
     */
    private void onBannerClick(BannerInfo banner, View v) {
        //检查实名状态
        if (AuthUtils.authRequired) {
            handleBannerAction(banner);
        } else {
            AuthUtils.checkRealNameWithContext(40, new AuthUtils.AuthCallback() {
                @Override
                public void onAuthPassed() {
                    handleBannerAction(banner);
                }
            }, context);
        }

    }

    private void handleBannerAction(BannerInfo banner) {
        PLog.i("SlidePagerAdapter", "click on banner " + banner.scene);
        Map<String, String> extraParams = new HashMap<>();
        SafeCollections.put(extraParams, "scene", banner.scene);
        EventTracker.newBuilder().click()
                .append("page_sn", "92946")
                .append("page_el_sn", String.valueOf(6830030))
                .appendAll(extraParams)
                .track();

        // 0 requests a popup from popup_api and 10 routes in-app. 20, 40, 50 and 60 go through
        // JumpOutUtils with their fallback fields. Any other value only tracks the click.
        if (banner.action_type == 0) {
            requestBannerDialog(banner.popup_api);
        } else if (banner.action_type == 10) {
            UrlRouter.getInstance().open(context, banner.action_link);
        } else if (banner.action_type == 20) {
            JumpOutUtils.jumpToPddOrFallback(context, banner.action_link, "banner");
        } else if (banner.action_type == 40) {
            JumpOutUtils.jumpToPddApp(context, banner.action_link, banner.bottom_action_link, "banner");
        } else if (banner.action_type == 50) {
            JumpOutUtils.forwardUrl(context, banner.action_link, banner.bottom_action_link, "banner");
        } else if (banner.action_type == 60) {
            JumpOutUtils.jumpToPddOrMiniApp(context, banner.action_link, banner.bottom_applet_config, banner.bottom_action_link, "banner");
        }
    }

    /**
     * A null response or data ends silently, and missing popupData shows errorMsg. On confirm,
     * signStatus 10 opens confirmLink and dismisses the dialog; every other outcome toasts
     * errorMsg. The dialog shows only when a FragmentManager is set.
     */
    public void requestBannerDialog(String url) {
        HttpUtils.getWithParams(url, null, null, new ParsedCallback<PopupResponse>() {
            @Override
            public void onResult(int code, PopupResponse response) {
                if (response == null) {
                    return;
                }
                PopupResponse.PopupWrapper data = response.data;
                if (data == null) {
                    return;
                }
                PopupResponse.PopupWrapper.PopupInfo info = data.popupData;
                if (info == null) {
                    ToastUtil.showTextInContext(context, response.errorMsg);
                    return;
                }
                NewToastDialog dialog = new NewToastDialog();
                dialog.setContent(response);

                dialog.setActionListener(new NewToastDialog.ToastActionListener() {
                    @Override
                    public void onAction(PopupResponse.PopupWrapper.PopupInfo selected) {
                        HttpUtils.getWithParams(info.confirmApi, null, null, new ParsedCallback<SignResponse>() {
                            @Override
                            public void onResult(int code, SignResponse response1) {
                                if (response1 == null) {
                                    return;
                                }

                                SignResponse.SignData signData = response1.data;
                                if (signData == null) {
                                    ToastUtil.showTextInContext(context, response1.errorMsg);
                                    return;
                                }

                                int status = signData.signStatus;
                                if (status == 0) {
                                    ToastUtil.showTextInContext(context, response1.errorMsg);
                                } else if (status == 10) {
                                    UrlRouter.getInstance().open(context, info.confirmLink);
                                    dialog.dismiss();
                                } else {
                                    ToastUtil.showTextInContext(context, response1.errorMsg);
                                }
                            }

                            @Override
                            public void onRawResult(int code, String msg) {
                                ToastUtil.showTextInContext(context, msg);
                            }
                        });
                    }
                });
                if (fragmentManager != null) {
                    dialog.show(fragmentManager, "NewToastDialog");
                } else {
                    PLog.i("SlidePagerAdapter", "fragmentManager == null");
                }
            }

            @Override
            public void onRawResult(int code, String msg) {
                ToastUtil.showTextInContext(context, msg);
            }
        });
    }

    /**
     * Maps a virtual page to a banner index. An empty list returns 0, so the modulo never divides
     * by zero.
     */
    public int getRealPosition(int stubPosition) {
        int size = SafeCollections.size(banners);
        if (size == 0) {
            return size;
        }
        return stubPosition % size;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every item on notifyDataSetChanged, so a new
        // banner list replaces the old pages.
        return POSITION_NONE;
    }

    /**
     * With no checker set, nothing is ever reported.
     */
    public void trackBannerImpression(int position) {
        //只有可见时才统计
        if (visibilityChecker == null || !visibilityChecker.isBannerVisible()) {
            return;
        }

        int realPosition = getRealPosition(position);
        PLog.i("SlidePagerAdapter", "impr pos: " + realPosition);


        BannerInfo banner = SafeCollections.get(banners, realPosition);
        // Each banner is reported at most once per setBanners, even as the loop comes back to it.
        if (impressedBanners.contains(banner)) {
            return;
        }

        Map<String, String> extraParams = new HashMap<>(1);
        SafeCollections.put(extraParams, "scene", banner.scene);
        EventTracker.newBuilder().impr()
                .append("page_sn", "92946")
                .append("page_el_sn", String.valueOf(6830030))
                .appendAll(extraParams)
                .track();
        impressedBanners.add(banner);
        PLog.i("SlidePagerAdapter", "impr on banner " + banner.scene);

        // "1" is the operate_type sent for an impression.
        sendOperateFeedback(banner.scene, "1");
    }

    public void setPageContext(Map<String, String> pageContext) {
        this.pageContext = pageContext;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setVisibilityChecker(VisibilityChecker checker) {
        this.visibilityChecker = checker;
    }

    private void sendOperateFeedback(String scene, String type) {
        PLog.i("SlidePagerAdapter", "bannerOperateFeedBack, scene: " + scene + ", type:" + type);
        Map<String, String> fields = new HashMap<>();
        SafeCollections.put(fields, "banner_scene", scene);
        SafeCollections.put(fields, "operate_type", type);

        HttpUtils.postWithBody("/api/logistics_roubaix/banner/operate", null, fields, new ParsedCallback<BaseHttpEntity>() {
            @Override
            public void onResult(int code, BaseHttpEntity response) {
                PLog.i("SlidePagerAdapter", "bannerOperateFeedBack onResponse code: " + code + ", errorMsg: " + (response == null ? "null" : response.errorMsg));
            }

            @Override
            public void onRawResult(int code, String msg) {
                PLog.e("SlidePagerAdapter", "bannerOperateFeedBack onFailure code: " + code + ", errorMsg: " + msg);
            }
        });
    }
}
