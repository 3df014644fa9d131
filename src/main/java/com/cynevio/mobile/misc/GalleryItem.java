/*
 * Holds one gallery image's id, filename and cover-photo flag, exposed only through getters. The
 * two-argument constructor delegates with the flag set to false.
 */
package com.cynevio.mobile.misc;

public class GalleryItem
{
	private String mImageId;
	private String mImageFilename;
	private boolean mIsCoverPhoto;

	public GalleryItem(String imageId, String imageFilename)
	{
		this(imageId, imageFilename, false);
	}

	public GalleryItem(String imageId, String imageFilename, boolean isCoverPhoto)
	{
		mImageId = imageId;
		mImageFilename = imageFilename;
		mIsCoverPhoto = isCoverPhoto;
	}

	public String getImageId()
	{
		return mImageId;
	}

	public String getImageFilename()
	{
		return mImageFilename;
	}

	public boolean isCoverPhoto()
	{
		return mIsCoverPhoto;
	}
}
