/*
 * Feeds a grid of gallery thumbnails with one GalleryItemLayout cell per item. Each image is
 * loaded through ImageUtils at a square size taken from resources, or replaced by a placeholder
 * when there is no filename, and cover photos show an indicator. Each cell implements Checkable,
 * so the grid's choice mode can set its checked state. A cell's look depends on the adapter's
 * select-mode flag as it stands when setChecked runs.
 */
package com.cynevio.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.GalleryItem;
import com.cynevio.mobile.misc.ImageUtils;

import java.util.ArrayList;

/**
 * Gallery is just a grid, so do not use that adapter elsewhere, create a new one instead
 */
public class GalleryAdapter
    extends BaseAdapter {

    private Context mContext;
    private ArrayList<GalleryItem> mGalleryItems;
    private boolean mInSelectMode;
    private String mResourceType;

    public GalleryAdapter(Context context, ArrayList<GalleryItem> galleryItems, String resourceType) {
        mContext = context;
        mGalleryItems = galleryItems;
        // Guava's checkNotNull throws NullPointerException for a null resource type, so a missing
        // type fails at construction rather than at image load.
        mResourceType = Preconditions.checkNotNull(resourceType);
    }

    public int getCount() {
        return mGalleryItems.size();
    }

    public Object getItem(int position) {
        return mGalleryItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItemLayout itemLayout;
        // Recycled views are cast to GalleryItemLayout, so every convertView must be a cell this
        // adapter created; the layout params let the grid size new cells by their content.
        if (convertView == null) {
            itemLayout = new GalleryItemLayout(mContext);
            itemLayout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            itemLayout=(GalleryItemLayout) convertView;
        }

        GalleryItem gi = mGalleryItems.get(position);
        String filename = gi.getImageFilename();
        ImageView imageView = (ImageView) itemLayout.findViewById(R.id.gallery_image_view);
        // One dimension sets both width and height, so thumbnails are requested square.
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_image_size);
        if (filename != null) {
            ImageUtils.setResourceImageViewBitmap(mResourceType, imageView, filename, size, size);
        } else {
            imageView.setImageDrawable(
                mContext.getResources().getDrawable(R.drawable.icon_pic_placeholder_thumb));
        }
        ImageView coverPhotoIndicator =
            (ImageView) itemLayout.findViewById(R.id.cover_photo_indicator);
        // INVISIBLE rather than GONE keeps the indicator's space in the layout in both cases.
        if (gi.isCoverPhoto()) coverPhotoIndicator.setVisibility(View.VISIBLE);
        else coverPhotoIndicator.setVisibility(View.INVISIBLE);
        return itemLayout;
    }

    /**
     * Sets whether the adapter should show the gallery grid in selectable mode.
     *
     * @param inSelect If True, sets the thumbnails in select mode. Otherwise not.
     */
    public void setInSelectMode(boolean inSelect) {
        // The flag is read only inside a cell's setChecked, so cells already on screen keep their
        // look until setChecked is next called on them.
        mInSelectMode = inSelect;
    }

    /**
     * Checkable implementation class for gallery grid view items.
     */
    class GalleryItemLayout
        extends RelativeLayout
        implements Checkable {

        private ImageView mImageView;
        private ImageView mCheckImageView;
        private boolean mChecked;

        public GalleryItemLayout(Context context) {
            super(context);
            // The template is inflated without a parent and added as the only child, so id lookups
            // on the cell find its views.
            View v = LayoutInflater.from(context).inflate(R.layout.template_gallery_item, null);
            addView(v);
            mCheckImageView = (ImageView) v.findViewById(R.id.check_image_view);
            mImageView = (ImageView) v.findViewById(R.id.gallery_image_view);
        }

        /**
         * Sets the thumbnails as selected and toggles alpha for view components to create the
         * effect of greying out default view.
         */
        @Override
        public void setChecked(boolean checked) {
            mChecked = checked;
            // In select mode the check mark is always shown; outside it the mark is hidden and a
            // tint with color 0, which is fully transparent, leaves the thumbnail undimmed.
            if (mInSelectMode) mCheckImageView.setVisibility(View.VISIBLE);
            else {
                mCheckImageView.setVisibility(View.INVISIBLE);
                mImageView.setColorFilter(0);
            }
            // Checked cells get an opaque orange check. Unchecked cells get a white check at 0.4
            // alpha and, in select mode, a half-transparent black layer over the thumbnail that
            // greys it out.
            if (checked) {
                mCheckImageView.setColorFilter(Color.rgb(255, 100, 0));
                mCheckImageView.setAlpha(1.0f);
                if (mInSelectMode) mImageView.setColorFilter(0);
            } else {
                mCheckImageView.setColorFilter(Color.rgb(255, 255, 255));
                mCheckImageView.setAlpha(0.4f);
                if (mInSelectMode) mImageView.setColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }

    }

}
