/*
 * Shows a horizontal strip of share tasks, each with a cover image and a title, inside an inflated
 * layout. fillData replaces the strip's children with one inflated item per task and tags each
 * item with its task. Tapping an item opens that task's share screen by its id. Tapping the inner
 * layout opens the operation screen.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.sync.ShareTask;
import com.velberia.lighting.utils.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TaskItemActivityView extends RelativeLayout {

    private List<ShareTask> mData = new ArrayList<ShareTask>();

    private LinearLayout mGalleryView;
    private LayoutInflater mLayoutInflater;

    /**
     * One placeholder drawable covers loading, empty-URI and failed loads. Images are cached both
     * in memory and on disk.
     */
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.detail_icon_annex_picture)
            .showImageForEmptyUri(R.drawable.detail_icon_annex_picture)
            .showImageOnFail(R.drawable.detail_icon_annex_picture)
            .resetViewBeforeLoading(false)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Reads the ShareTask from the clicked view's tag, which configItemWithData sets, and passes
     * its share id as a string.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ShareTask data = (ShareTask)v.getTag();
            if (data != null) {
                CommonUtil.openShareTaskActivity(mContext, data.getShareId() + "");
            }
        }
    };
    private Context mContext;

    public TaskItemActivityView(Context context) {
        this(context, null);
    }

    public TaskItemActivityView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TaskItemActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void initView(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        View.inflate(mContext, R.layout.task_list_item_activity_layout, this);
        mGalleryView = (LinearLayout)findViewById(R.id.id_gallery);
        findViewById(R.id.inner_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtil.openOperationActivity(mContext);
            }
        });
    }

    /**
     * A null or empty list returns early and leaves the current items shown. Otherwise the old
     * views and data are replaced, in the list's order.
     */
    public void fillData(List<ShareTask> data) {
        if (data == null || data.size() == 0) return;
        mGalleryView.removeAllViews();
        mData.clear();
        mData.addAll(data);
        for (int i = 0; i < mData.size(); i++) {
            LinearLayout item = (LinearLayout)mLayoutInflater.inflate(R.layout.task_list_activity_item_layout, null);
            configItemWithData(item, mData.get(i));
            mGalleryView.addView(item);
        }
    }

    /**
     * A task without a cover image keeps the layout's default image, and a task without content
     * keeps the default title.
     */
    private void configItemWithData(LinearLayout item, final ShareTask data) {
        if (item == null || data == null) return;
        item.setTag(data);
        ImageView image = (ImageView)item.findViewById(R.id.activity_item_cover);
        if (!TextUtils.isEmpty(data.getCoverImage()))
            ImageLoader.getInstance().displayImage(getCropedImagePath(data.getCoverImage()), image, mImageOptions);
        TextView title = (TextView)item.findViewById(R.id.activity_item_title);
        if (!TextUtils.isEmpty(data.getContent()))
            title.setText(data.getContent());
        item.setOnClickListener(mItemClickListener);
    }

    /**
     * 图片剪切
     */
    private String getCropedImagePath(String image) {
        // Prefixes the path with http: and appends the item's pixel height and width. For a path
        // P, a height of 120 and a width of 200, the result is
        // http:P@base@tag=imgScale&h=120&w=200&m=1&c=1.
        return "http:" + image + "@base@tag=imgScale&h="
                + getResources().getDimensionPixelSize(R.dimen.task_list_activity_item_image_height)
                + "&w="
                + getResources().getDimensionPixelSize(R.dimen.task_list_activity_item_image_width)
                + "&m=1&c=1";
    }

}
