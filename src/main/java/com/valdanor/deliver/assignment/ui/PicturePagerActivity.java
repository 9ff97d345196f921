/*
 * Shows a list of image URLs as a swipeable full-size pager, with a horizontal thumbnail strip and
 * an "n/total" counter. The URLs come from the "image_urls" string list extra in handleIntent.
 * initViews hands that same list to both adapters. Tapping a thumbnail moves the pager. Each page
 * change updates the counter, scrolls the strip and marks the matching thumbnail, so the two views
 * stay in step through the pager's listener.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.PicturePagerAdapter;
import com.valdanor.deliver.assignment.adapter.PicturePreviewAdapter;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class PicturePagerActivity extends BaseActivity {
    public static PatchInvoker patchProxy;

    private TextView pageCounter;
    private RecyclerView thumbnailList;
    private PicturePreviewAdapter thumbnailAdapter;
    private ViewPager pager;
    private PicturePagerAdapter pagerAdapter;
    private List<String> imageUrls;

    /**
     * Starts with an empty list so the adapters and counter have something to use when no extra is
     * supplied. The counter then reads "1/0".
     */
    public PicturePagerActivity() {
        if (PatchProxy.invoke(this, patchProxy, false, 662).handled) {
            return;
        }
        this.imageUrls = new ArrayList<>();
    }

    @Override
    public void initViews() {
        if (PatchProxy.invoke(this, patchProxy, false, 679).handled) {
            return;
        }
        // The view with this literal id closes the screen.
        findViewById(2131231173).setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchProxy;

            @Override
            public void onClick(View view) {
                if (PatchProxy.invokeWithArgs(new Object[]{view}, this, patchProxy, false, 652).handled) {
                    return;
                }
                PicturePagerActivity.this.finish();
            }
        });
        this.pageCounter = findViewById(R.id.page_counter);
        this.thumbnailList = (RecyclerView) findViewById(R.id.thumbnail_list);
        this.thumbnailAdapter = new PicturePreviewAdapter();
        // The adapters get whatever list imageUrls references at this point. Reassigning the field
        // later does not change what they were given.
        this.thumbnailAdapter.setItems(this.imageUrls);
        this.thumbnailAdapter.setOnItemSelectListener(new PicturePreviewAdapter.OnItemSelectListener() {
            public PatchInvoker patchProxy;

            @Override
            public void onItemSelected(int position) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(position)}, this, patchProxy, false, 663).handled) {
                    return;
                }
                // The thumbnail does not update its own selection here. When the page actually
                // changes, the pager's page listener below does the counter, scroll and highlight.
                PicturePagerActivity.this.pager.setCurrentItem(position);
            }
        });
        this.thumbnailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.thumbnailList.addItemDecoration(new RecyclerView.ItemDecoration() {
            public PatchInvoker patchProxy;

            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
                if (PatchProxy.invokeWithArgs(new Object[]{rect, view, recyclerView, state}, this, patchProxy, false, 659).handled) {
                    return;
                }
                super.getItemOffsets(rect, view, recyclerView, state);
                // Sets a 12dp gap to the left of every thumbnail, replacing any left offset the
                // default call produced.
                rect.left = ScreenUtil.dip2px(12.0F);
            }
        });
        this.thumbnailList.setAdapter(this.thumbnailAdapter);
        this.pager = (ViewPager) findViewById(R.id.origin_image_pager);
        this.pagerAdapter = new PicturePagerAdapter(this);
        this.pagerAdapter.setUrls(this.imageUrls);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public PatchInvoker patchProxy;

            @Override
            public void onPageSelected(int position) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(position)}, this, patchProxy, false, 671).handled) {
                    return;
                }
                super.onPageSelected(position);
                // Positions are zero-based but the counter is one-based. Selecting position 2 of 5
                // images shows "3/5".
                SafeCollections.setText(PicturePagerActivity.this.pageCounter, (position + 1) + "/" + SafeCollections.size((List) PicturePagerActivity.this.imageUrls));
                PicturePagerActivity.this.thumbnailList.scrollToPosition(position);
                PicturePagerActivity.this.thumbnailAdapter.setSelectedPosition(position);
            }
        });
        // The page listener fires only on a change, so the counter for the first page is set here.
        SafeCollections.setText(this.pageCounter, "1/" + SafeCollections.size((List) this.imageUrls));
    }

    @Override
    public void handleIntent(Intent intent) {
        if (PatchProxy.invokeWithArgs(new Object[]{intent}, this, patchProxy, false, 685).handled) {
            return;
        }
        super.handleIntent(intent);
        if (intent != null) {
            ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("image_urls");
            // A missing extra keeps the empty list from the constructor rather than setting the
            // field to null.
            if (stringArrayListExtra != null) {
                this.imageUrls = stringArrayListExtra;
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_picture_pager;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // The view with this literal id receives the status-bar padding.
        return 2131230888;
    }
}
