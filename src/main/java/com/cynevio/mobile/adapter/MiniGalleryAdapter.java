/*
 * Displays thumbnails for a list of ImageInfo entries in a RecyclerView and forwards taps on them
 * to an OnPreviewClickListener. ImageInfo carries four strings, can travel through a Parcel, and
 * compares by value, which getItemPosition relies on. The thumbnail size in pixels is read once
 * from dimension resources at construction and passed with each filename to ImageUtils when a
 * holder is bound. The dataset is a shared reference: resetData swaps it and refreshes everything,
 * removeItem edits it in place with a single-item notice, and getData hands it back to the caller.
 */
package com.cynevio.mobile.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.ImageUtils;

import java.util.ArrayList;

public class MiniGalleryAdapter extends RecyclerView.Adapter<MiniGalleryAdapter.ViewHolder> {
    private final int reqWidth;
    private final int reqHeight;
    private final OnPreviewClickListener mOnClickListener;
    private ArrayList<ImageInfo> mDataset;

    public static class ImageInfo implements Parcelable {
        public final String problemType;
        public final String propertyItemImageOrMediaId;
        public final String propertyItemImageOrMediaFilename;
        public final String propertyProblemImageOrMediaId;

        public ImageInfo(String problemType, String propertyItemImageOrMediaId, String propertyItemImageOrMediaFilename, String propertyProblemImageOrMediaId) {
            this.problemType = problemType;
            this.propertyItemImageOrMediaId = propertyItemImageOrMediaId;
            this.propertyItemImageOrMediaFilename = propertyItemImageOrMediaFilename;
            this.propertyProblemImageOrMediaId = propertyProblemImageOrMediaId;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing the order on one
         * side only would put values into the wrong fields.
         */
        protected ImageInfo(Parcel in) {
            problemType = in.readString();
            propertyItemImageOrMediaId = in.readString();
            propertyItemImageOrMediaFilename = in.readString();
            propertyProblemImageOrMediaId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(problemType);
            dest.writeString(propertyItemImageOrMediaId);
            dest.writeString(propertyItemImageOrMediaFilename);
            dest.writeString(propertyProblemImageOrMediaId);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds only strings and no file descriptors.
            return 0;
        }

        public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
            @Override
            public ImageInfo createFromParcel(Parcel in) {
                return new ImageInfo(in);
            }

            @Override
            public ImageInfo[] newArray(int size) {
                return new ImageInfo[size];
            }
        };

        @Override
        public String toString() {
            return "ImageInfo{" +
                    "problemType='" + problemType + '\'' +
                    ", propertyItemImageOrMediaId='" + propertyItemImageOrMediaId + '\'' +
                    ", propertyItemImageOrMediaFilename='" + propertyItemImageOrMediaFilename + '\'' +
                    ", propertyProblemImageOrMediaId='" + propertyProblemImageOrMediaId + '\'' +
                    '}';
        }

        /**
         * Case-sensitive match against the literal; a null or any other problemType makes both
         * isImage and isMedia return false.
         */
        public boolean isImage() {
            return "image".equals(problemType);
        }

        public boolean isMedia() {
            return "media".equals(problemType);
        }

        public String getImageOrMediaFilename() {
            return propertyItemImageOrMediaFilename;
        }

        @Override
        public boolean equals(Object o) {
            // Null-safe comparison of all four fields, so two entries with equal strings count as
            // the same item and getItemPosition returns the first entry equal in value, not only
            // the same object.
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ImageInfo imageInfo = (ImageInfo) o;

            if (problemType != null ? !problemType.equals(imageInfo.problemType) : imageInfo.problemType != null)
                return false;
            if (propertyItemImageOrMediaId != null ? !propertyItemImageOrMediaId.equals(imageInfo.propertyItemImageOrMediaId) : imageInfo.propertyItemImageOrMediaId != null)
                return false;
            if (propertyItemImageOrMediaFilename != null ? !propertyItemImageOrMediaFilename.equals(imageInfo.propertyItemImageOrMediaFilename) : imageInfo.propertyItemImageOrMediaFilename != null)
                return false;
            return propertyProblemImageOrMediaId != null ? propertyProblemImageOrMediaId.equals(imageInfo.propertyProblemImageOrMediaId) : imageInfo.propertyProblemImageOrMediaId == null;
        }

        @Override
        public int hashCode() {
            // Folds the four field hashes with multiplier 31, counting null fields as 0: all four
            // null gives 0, and only problemType set with hash h gives h*31*31*31.
            int result = problemType != null ? problemType.hashCode() : 0;
            result = 31 * result + (propertyItemImageOrMediaId != null ? propertyItemImageOrMediaId.hashCode() : 0);
            result = 31 * result + (propertyItemImageOrMediaFilename != null ? propertyItemImageOrMediaFilename.hashCode() : 0);
            result = 31 * result + (propertyProblemImageOrMediaId != null ? propertyProblemImageOrMediaId.hashCode() : 0);
            return result;
        }
    }

    public static interface OnPreviewClickListener {
        void onPreviewClick(View view, MiniGalleryAdapter.ImageInfo imageInfo);
    }

    /**
     * Not static, so the click handler can read the adapter's mDataset and mOnClickListener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ViewHolder(View parentView) {
            super(parentView);

            // The root of the inflated layout must be an ImageView, otherwise this cast throws
            // ClassCastException.
            image = (ImageView) parentView;
            // The placeholder stays until onBindViewHolder loads the thumbnail through ImageUtils.
            image.setImageResource(R.drawable.icon_pic_placeholder_lg);

            setOnClickListener(parentView);
        }

        public void setOnClickListener(View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so after removeItem or resetData the
                    // listener gets the entry now at that position; taps with no position are
                    // dropped.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ImageInfo data = mDataset.get(position);
                    mOnClickListener.onPreviewClick(v, data);
                }
            });
        }
    }

    public MiniGalleryAdapter(@NonNull Context context, OnPreviewClickListener onClickListener) {
        // Starts with an empty list for resetData to replace.
        this(new ArrayList<ImageInfo>(), context, onClickListener);
    }

    public MiniGalleryAdapter(ArrayList<ImageInfo> dataset, @NonNull Context context, OnPreviewClickListener onClickListener) {
        mDataset = dataset;

        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        reqWidth = context.getResources().getDimensionPixelSize(R.dimen.concern_image_thumb_width);
        reqHeight = context.getResources().getDimensionPixelSize(R.dimen.concern_image_thumb_height);

        mOnClickListener = onClickListener;
    }

    public void resetData(ArrayList<ImageInfo> dataset) {
        mDataset = dataset;
        notifyDataSetChanged();
    }

    public ImageInfo getItem(int position) {
        // Only the upper bound is checked: with three items getItem(3) returns null, while a
        // negative position goes straight to ArrayList.get.
        return (mDataset.size() > position) ? mDataset.get(position) : null;
    }

    public int getItemPosition(ImageInfo item) {
        return mDataset.indexOf(item);
    }

    public void removeItem(int position) {
        // Removes from the same list the caller passed in or obtained from getData, then sends a
        // single-item removal so the RecyclerView can animate it.
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageInfo data = mDataset.get(position);
        setImage(holder, data.propertyItemImageOrMediaFilename);
        // Stores the entry as the item view's tag, so code that holds only the view can recover
        // its ImageInfo.
        setTag(holder.itemView, data);
    }

    private void setTag(View v, ImageInfo data) {
        v.setTag(data);
    }

    private void setImage(ViewHolder holder, String filename) {
        ImageUtils.setPropertyItemMediaViewBitmap(holder.image, filename, reqWidth, reqHeight);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public MiniGalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.problem_image_thumbnail, parent, false);

        return new ViewHolder(v);
    }

    public ArrayList<ImageInfo> getData() {
        return mDataset;
    }
}
