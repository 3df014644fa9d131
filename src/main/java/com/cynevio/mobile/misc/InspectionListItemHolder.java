package com.cynevio.mobile.misc;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevio.mobile.R;

import java.util.List;

// Holder for the views of an inspection list row
public class InspectionListItemHolder
{
	private static final String TAG = LogUtils.makeLogTag(InspectionListItemHolder.class);

	private ImageView inspectionImage;
	private TextView line1;
	private TextView line2;

	public InspectionListItemHolder(View rowView)
	{
		inspectionImage = (ImageView) rowView.findViewById(R.id.inspection_image);
		line1 = (TextView) rowView.findViewById(R.id.inspection_item_line1);
		line2 = (TextView) rowView.findViewById(R.id.inspection_item_line2);
	}

	public void setInspectionImageId(Context context, List<String> propertyImageIds)
	{
		// Determine ideal image filename to display
		String imageFilename = ImageUtils.findLocalImageFilename(propertyImageIds);

		// When no local file is found, the image view keeps whatever it already shows; the
		// placeholder is set only by calling setInspectionImage with null.
		if (imageFilename != null)
		{
			setInspectionImage(context, imageFilename);
		}
	}

	public void setInspectionImage(Context context, String imageFilename)
	{
		if (imageFilename != null)
		{
			// The same pixel value is passed as both width and height, so the decoded thumbnail is
			// requested square.
			int reqSize = getImageSize(context);

			// Set image on ImageView
			ImageUtils.setResourceImageViewBitmap(
					"property-images", inspectionImage, imageFilename, reqSize, reqSize);
		}
		else
		{
			// Set Placeholder image
			inspectionImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_pic_placeholder_thumb));
		}
	}

	/**
	 * Precedence: a non-null street wins; otherwise number and route are joined, with the
	 * subpremise appended if present. For example "12", "Main St", "Apt 4" gives "12 Main St Apt
	 * 4". If number or route is missing, the full address is used.
	 */
	public void setLine1Text(String fullAddress, String addressStreet, String addressNumber, 
				String addressRoute, String addressSubpremise)
	{
		if(addressStreet != null)
			line1.setText(addressStreet);
		else if(addressSubpremise != null)
		{
			if(addressNumber != null && addressRoute != null)
				line1.setText(String.format("%s %s %s", addressNumber, addressRoute, addressSubpremise));
			else
				line1.setText(fullAddress);
		}
		else
		{
			if(addressNumber != null && addressRoute != null)
				line1.setText(String.format("%s %s", addressNumber, addressRoute));
			else
				line1.setText(fullAddress);
		}
	}

	/**
	 * With a null city only the formatted time is shown; otherwise it reads as "city / time".
	 */
	public void setLine2Text(String addressCity, String time)
	{
		String formattedTime = Utility.getFormattedDateTime(time);

		line2.setText(addressCity != null ? String.format("%s / %s", addressCity, formattedTime) : formattedTime);
	}

	static int getImageSize(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.property_cover_image_size_thumb);
	}
}
