/*
 * Shows one property problem's text details and its photos and videos. onCreate reads the problem
 * id from the arguments and any saved photo position. onActivityCreated restarts two loaders that
 * run raw SQL on the application database. onLoadFinished sends the details row into the text
 * views and the media rows into a thumbnail strip. Tapping a thumbnail copies its ImageInfo tag
 * onto the main photo, and tapping the main photo opens an image or media viewer chosen from that
 * tag. The hosting activity must implement Listener to receive previous/next concern clicks.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.ImageViewerActivity;
import com.cynevio.mobile.activity.InspectionDetailsActivity;
import com.cynevio.mobile.activity.MediaViewerActivity;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

public class InspectionReviewFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	private static final String TAG = LogUtils
			.makeLogTag(InspectionReviewFragment.class);
	private static final String ARG_PROPERTY_PROBLEM_ID = "arg_property_problem_id";
	/**
	 * Saved-state key for the cursor position of the row shown as the main photo, so the same item
	 * is selected again after recreation.
	 */
	private static final String KEY_STATE_CURRENT_PHOTO_POSITION = "key_state_current_photo_position";
	private static final int PROBLEM_DETAILS_LOADER = 1;
	private static final int PROBLEM_IMAGES_AND_MEDIA_LOADER = 2;
	/**
	 * Request code passed to startActivityForResult when a viewer is launched from the main photo.
	 */
	private static final int REQUEST_CODE_ANNOTATE_PROBLEM_IMAGE = 3;
	private Listener mListener;
	private ViewGroup mRootView;
	private TextView mConcern;
	private TextView mAdditionalInfo;
	private TextView mImplication;
	private TextView mSuggestedAction;
	private ImageView mPhoto;
	private View mVideoIndicator;
	private ViewGroup mMiniGalleryContainer;
	private String mPropertyProblemId;
	private String mPropertyProblemLocation;
	private String mPropertyItemName;
	private String mPropertyRoomName;
	/**
	 * Cursor row to promote to the main photo; it defaults to 0, the first row of the media query,
	 * which is the highest rowid.
	 */
	private int mCurrentPhotoPosition;
	private String mPropertyRoomId;

	public static InspectionReviewFragment newInstance(String propertyProblemId) {
		InspectionReviewFragment f = new InspectionReviewFragment();
		Bundle args = new Bundle();
		// Same key as ARG_PROPERTY_PROBLEM_ID, which onCreate reads back.
		args.putString("arg_property_problem_id", propertyProblemId);
		f.setArguments(args);
		return f;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement Listener fails here with a message naming the
			// required interface, rather than failing later on a click.
			this.mListener = ((Listener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString() + " must implement InspectionReviewFragment.Listener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read without a null check, so the fragment must be created through
		// newInstance.
		this.mPropertyProblemId = getArguments().getString("arg_property_problem_id");
		if (savedInstanceState != null) {
			this.mCurrentPhotoPosition = savedInstanceState.getInt(
					"key_state_current_photo_position", 0);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mRootView = ((ViewGroup) inflater.inflate(R.layout.fragment_inspection_review,
				container, false));
		this.mPhoto = ((ImageView) this.mRootView.findViewById(R.id.photo));
		this.mVideoIndicator = this.mRootView.findViewById(R.id.video_indicator);
		this.mMiniGalleryContainer = ((ViewGroup) this.mRootView.findViewById(R.id.mini_gallery_container));
		this.mConcern = ((TextView) this.mRootView.findViewById(R.id.text_concern));
		this.mAdditionalInfo = ((TextView) this.mRootView.findViewById(R.id.text_additional_info));
		this.mImplication = ((TextView) this.mRootView.findViewById(R.id.text_implication));
		this.mSuggestedAction = ((TextView) this.mRootView.findViewById(R.id.text_suggested_action));
		this.mRootView.findViewById(R.id.photo).setOnClickListener(this);
		// The previous/next concern buttons exist only in some layouts. When the previous button
		// is present, the next button is assumed present too.
		View prevConcern = this.mRootView
				.findViewById(R.id.btn_prev_concern);
		if (prevConcern != null) {
			prevConcern.setOnClickListener(this);
			View nextConcern = this.mRootView
					.findViewById(R.id.btn_next_concern);
			nextConcern.setOnClickListener(this);
		}
		return this.mRootView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a problem id no loader starts and the views stay empty.
		if (this.mPropertyProblemId != null) {
			// restartLoader discards any earlier loader with the same id, so both queries run
			// again each time the activity is created.
			getLoaderManager().restartLoader(PROBLEM_DETAILS_LOADER, null, this);
			getLoaderManager().restartLoader(PROBLEM_IMAGES_AND_MEDIA_LOADER, null, this);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("key_state_current_photo_position",
				this.mCurrentPhotoPosition);
	}

	/**
	 * Column indexes follow the COLUMNS order of ProblemDetailsCursorLoader: description feeds the
	 * concern text, then additional, impact and suggestion. Location, item name, room name and
	 * room id are only stored in fields.
	 */
	private void fillInDetails(Cursor data) {
		this.mConcern.setText(data.getString(0));
		this.mAdditionalInfo.setText(data.getString(1));
		this.mImplication.setText(data.getString(2));
		this.mSuggestedAction.setText(data.getString(3));
		this.mPropertyProblemLocation = data.getString(4);
		this.mPropertyItemName = data.getString(5);
		this.mPropertyRoomName = data.getString(6);
		this.mPropertyRoomId = data.getString(7);
	}

	public void onDestroyView() {
		// Drops the main image and all thumbnails so their drawables are not kept after the view
		// is gone.
		clearBitmaps();
		super.onDestroyView();
	}

	private void clearBitmaps() {
		if (this.mPhoto != null) {
			this.mPhoto.setImageDrawable(null);
		}
		if (this.mMiniGalleryContainer != null) {
			this.mMiniGalleryContainer.removeAllViews();
		}
	}

	/**
	 * Expects the cursor before its first row, which onLoadFinished ensures. It clears the
	 * previous photo and thumbnails first because a reload calls this again.
	 */
	private void fillInMedia(Cursor data) {
		this.mPhoto.setImageDrawable(null);
		this.mMiniGalleryContainer.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");

		int thumbWidth = getResources().getDimensionPixelSize(R.dimen.concern_image_thumb_width);

		int thumbHeight = getResources().getDimensionPixelSize(R.dimen.concern_image_thumb_height);

		int numPhotos = data.getCount();
		// With zero rows a centred placeholder is shown and no thumbnail exists, so the main photo
		// has no tag and clicks on it open nothing.
		if (numPhotos <= 0) {
			this.mPhoto.setScaleType(ImageView.ScaleType.CENTER);
			this.mPhoto.setImageResource(R.drawable.icon_pic_placeholder_lg);
		} else {
			this.mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		while (data.moveToNext()) {
			String problemType = data.getString(0);
			final String imageId = data.getString(1);
			final String imageFilename = data.getString(2);
			// Column 4 is the problem-media link id. Column 3 (rowid) only orders the rows, and
			// column 5 (annotations) is not read here.
			final String propertyProblemImageId = data.getString(4);
			final ImageInfo ii = new ImageInfo(problemType, imageId,
					imageFilename, propertyProblemImageId, data.getPosition());

			final ImageView thumbnail = (ImageView) inflater.inflate(
					R.layout.problem_image_thumbnail,
					this.mMiniGalleryContainer, false);

			thumbnail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Recording the clicked row's position lets the choice survive a save and
					// restore through onSaveInstanceState.
					InspectionReviewFragment.this.mCurrentPhotoPosition = ii.cursorPosition;
					InspectionReviewFragment.this.setToMainPhoto(v);
				}

			});
			this.mMiniGalleryContainer.addView(thumbnail);

			// A row with a null filename still gets a clickable, tagged thumbnail, just without a
			// bitmap.
			if (imageFilename != null) {
				ImageUtils.setPropertyItemMediaViewBitmap(thumbnail,
						imageFilename, thumbWidth, thumbHeight);
			}

			thumbnail.setTag(ii);

			// setToMainPhoto sizes the bitmap from mPhoto's current width and height, which are
			// zero before layout, so the call is posted 50 ms later. If the saved position is past
			// the end, for example 3 with only 2 rows, nothing is promoted and the main photo
			// stays untagged.
			if (data.getPosition() == this.mCurrentPhotoPosition) {
				final ImageView firstThumbnail = thumbnail;

				new Handler().postDelayed(new Runnable() {
					public void run() {
						InspectionReviewFragment.this.setToMainPhoto(firstThumbnail);
					}

				}, 50L);
			}
		}
	}

	private ImageInfo getMainPhotoImageInfo() {
		// Returns null until a thumbnail has been promoted, because only setToMainPhoto tags
		// mPhoto.
		return getImageInfo(this.mPhoto);
	}

	private ImageInfo getImageInfo(View v) {
		return (ImageInfo) v.getTag();
	}

	/**
	 * Copies the thumbnail's tag onto mPhoto so launchViewerActivity knows what to open. The video
	 * indicator shows for any type other than exactly "image".
	 */
	private void setToMainPhoto(View v) {
		ImageInfo ii = getImageInfo(v);

		ImageUtils.setPropertyItemMediaViewBitmap(this.mPhoto,
				ii.propertyItemImageOrMediaFilename,
				this.mPhoto.getWidth(), this.mPhoto.getHeight());

		this.mPhoto.setTag(ii);

		if (ii.isImage()) {
			this.mVideoIndicator.setVisibility(View.GONE);
		} else {
			this.mVideoIndicator.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next_concern:
			this.mListener.onClickNextConcern();
			break;
		case R.id.btn_prev_concern:
			this.mListener.onClickPreviousConcern();
			break;
		// Sends the analytics event under the details activity's screen name, then opens the
		// viewer. Clicks on other view ids do nothing.
		case R.id.photo:

			AnalyticHelper.sendEvent("MultipleNavigation",
					"ViewImage",
					AnalyticUtils.getScreenNameActivity(InspectionDetailsActivity.class
							.getSimpleName()));
			launchViewerActivity();
		}
	}

	/**
	 * An image opens ImageViewerActivity in read-only mode with its filename and problem-media id.
	 * Anything else opens MediaViewerActivity with the item media id.
	 */
	private void launchViewerActivity() {
		ImageInfo ii = getMainPhotoImageInfo();
		if (ii != null) {
			Intent intent;
			if (ii.isImage()) {
				intent = new Intent(getActivity(),
						ImageViewerActivity.class);
				intent.putExtra(
						"extra_image_filename",
						ii.propertyItemImageOrMediaFilename);

				intent.putExtra(
						"extra_property_problem_image_id",
						ii.propertyProblemImageOrMediaId);

				intent.putExtra("extra_read_only_mode", true);

			} else {
				intent = new Intent(getActivity(),
						MediaViewerActivity.class);

				intent.putExtra("extra_property_item_media",
						ii.propertyItemImageOrMediaId);
			}

			startActivityForResult(intent,
					REQUEST_CODE_ANNOTATE_PROBLEM_IMAGE);
		}
	}

	public String getPropertyProblemId() {
		return this.mPropertyProblemId;
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader cursorLoader;
		switch (id) {
		case PROBLEM_DETAILS_LOADER:
			cursorLoader = new ProblemDetailsCursorLoader(
					getActivity(), this.mPropertyProblemId);
			break;
		case PROBLEM_IMAGES_AND_MEDIA_LOADER:
			cursorLoader = new ProblemImagesCursorLoader(
					getActivity(), this.mPropertyProblemId);
			break;
		default:
			// Only the two ids restarted in onActivityCreated are valid.
			throw new IllegalArgumentException("Unknown loader id: " + id);
		}
		return cursorLoader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			int loaderId = loader.getId();
			Log.d(TAG, "Found " + data.getCount() + " rows for loader "
					+ loaderId);
			switch (loaderId) {
			case PROBLEM_DETAILS_LOADER:
				// Only the first row is used. If the joins yield no row, the text views keep
				// whatever they showed before.
				if (data.moveToFirst()) {
					fillInDetails(data);
				}
				break;
			case PROBLEM_IMAGES_AND_MEDIA_LOADER:
				// Rewinds so the moveToNext loop in fillInMedia starts at row 0, even if this
				// cursor was already read on an earlier delivery.
				data.moveToPosition(-1);
				fillInMedia(data);
				break;
			}
		} catch (Exception e) {
			// Errors are logged and then rethrown, so a bad row still fails the load.
			Log.e(TAG, e);

			throw e;
		}
	}

	/**
	 * No cursor is kept in a field, so there is nothing to release when a loader resets.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public static abstract interface Listener {
		public abstract void onClickPreviousConcern();

		public abstract void onClickNextConcern();
	}

	/**
	 * Snapshot of one media row, stored as a view tag. cursorPosition links a thumbnail back to
	 * mCurrentPhotoPosition.
	 */
	private static class ImageInfo {
		public final String problemType;
		public final String propertyItemImageOrMediaId;
		public final String propertyItemImageOrMediaFilename;
		public final String propertyProblemImageOrMediaId;
		public final int cursorPosition;

		public ImageInfo(String problemType, String propertyItemImageOrMediaId,
				String propertyItemImageOrMediaFilename,
				String propertyProblemImageOrMediaId, int cursorPosition) {
			this.problemType = problemType;
			this.propertyItemImageOrMediaId = propertyItemImageOrMediaId;
			this.propertyItemImageOrMediaFilename = propertyItemImageOrMediaFilename;
			this.propertyProblemImageOrMediaId = propertyProblemImageOrMediaId;
			this.cursorPosition = cursorPosition;
		}

		public boolean isImage() {
			return "image".equals(this.problemType);
		}

		public boolean isMedia() {
			return "media".equals(this.problemType);
		}
	}

	/**
	 * Column indexes and type markers for the media query. fillInMedia reads the same indexes as
	 * literals, so both must change together.
	 */
	private static abstract class ImagesCursorLoader extends
			SimpleCursorLoader {
		public static final int COLUMN_IMAGE_OR_MEDIA = 0;
		public static final int COLUMN_PROPERTY_ITEM_IMAGE_OR_MEDIA_ID = 1;
		public static final int COLUMN_PROPERTY_ITEM_IMAGE_OR_MEDIA_FILENAME = 2;
		public static final int COLUMN_IMAGE_OR_MEDIA_ROWID = 3;
		public static final int COLUMN_PROPERTY_PROBLEM_IMAGE_OR_MEDIA_ID = 4;
		public static final int COLUMN_ANNOTATIONS = 5;
		public static final String IMAGE_OR_MEDIA_IS_IMAGE = "image";
		public static final String IMAGE_OR_MEDIA_IS_MEDIA = "media";

		public ImagesCursorLoader(Context context) {
			super(context);
		}
	}

	private static class ProblemImagesCursorLoader extends
			InspectionReviewFragment.ImagesCursorLoader {
		private static final String TAG = LogUtils
				.makeLogTag(ProblemImagesCursorLoader.class);
		/**
		 * Union of image rows (media_type image/...) and video rows (video/...) linked to the
		 * problem through property_problem_media. Videos carry NULL annotations. UNION drops
		 * duplicate rows, and the rows come back newest rowid first.
		 */
		private static final String SQL = "SELECT DISTINCT  'image' AS property_item_image_or_media,  pim.id AS property_item_image_or_media_id,  pim.filename AS property_item_image_or_media_filename,  pim.rowid AS property_item_image_or_media_rowid,  ppm.id AS property_problem_image_or_media_id,  ppm.annotations AS property_problem_annotations FROM property_item_media pim LEFT OUTER JOIN property_problem_media ppm ON ppm.property_item_media = pim.id LEFT OUTER JOIN property_problems pp ON pp.id = ppm.property_problem LEFT OUTER JOIN problems p ON p.id = pp.problem WHERE ppm.property_problem = ? AND pim.media_type LIKE 'image/%' UNION SELECT DISTINCT  'media' AS property_item_image_or_media,  pim.id AS property_item_image_or_media_id,  pim.filename AS property_item_image_or_media_filename,  pim.rowid AS property_item_image_or_media_rowid,  ppm.id AS property_problem_image_or_media_id,  NULL AS property_problem_annotations FROM property_item_media pim LEFT OUTER JOIN property_problem_media ppm ON ppm.property_item_media = pim.id LEFT OUTER JOIN property_problems pp ON pp.id = ppm.property_problem LEFT OUTER JOIN problems p ON p.id = pp.problem WHERE ppm.property_problem = ? AND pim.media_type LIKE 'video/%' ORDER BY property_item_image_or_media_rowid DESC";

		private String[] mSelectionArgs;

		public ProblemImagesCursorLoader(Context context, String propertyProblemId) {
			super(context);
			// The problem id is given twice because the SQL has one placeholder in each half of
			// the UNION.
			this.mSelectionArgs = new String[] { propertyProblemId,
					propertyProblemId };

			Log.d(TAG,
					"query: " + SQL + ", args: "
							+ Arrays.toString(this.mSelectionArgs));
		}

		/**
		 * Runs on the loader's background thread and returns the raw cursor for onLoadFinished.
		 */
		public Cursor loadInBackground() {
			Cursor c = CyneVioApplication
					.getDatabase().rawQuery(SQL,
							this.mSelectionArgs);

			return c;
		}
	}

	private static class ProblemDetailsCursorLoader extends SimpleCursorLoader {
		private static final String TAG = LogUtils
				.makeLogTag(ProblemDetailsCursorLoader.class);
		private static final boolean DISTINCT = true;
		/**
		 * All joins are inner joins, so a problem with no matching room item or room yields no
		 * row.
		 */
		private static final String TABLES = "problems p INNER JOIN property_problems pp ON p.id = pp.problem INNER JOIN property_items pi ON pp.property_item = pi.id INNER JOIN property_room_items pri ON pi.id = pri.property_item AND pp.property_room = pri.property_room INNER JOIN property_rooms pr ON pri.property_room = pr.id";
		private static final String[] COLUMNS = { "p.description",
				"p.additional", "p.impact", "p.suggestion", "pp.location",
				"pi.name", "pr.name", "pr.id" };
		private static final String WHERE = "pp.id = ?";
		private static final String GROUP_BY = null;
		private static final String HAVING = null;
		private static final String ORDER_BY = null;
		private static final String LIMIT = null;
		/**
		 * Built once when the class loads, as a DISTINCT select filtered by the property problem
		 * id.
		 */
		private static final String SQL = SQLiteQueryBuilder.buildQueryString(
				true, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY,
				LIMIT);
		/**
		 * These indexes follow the COLUMNS order; fillInDetails reads the same positions as
		 * literals.
		 */
		public static final int COLUMN_DESCRIPTION = 0;
		public static final int COLUMN_ADDITIONAL = 1;
		public static final int COLUMN_IMPACT = 2;
		public static final int COLUMN_SUGGESTION = 3;
		public static final int COLUMN_LOCATION = 4;
		public static final int COLUMN_ITEM_NAME = 5;
		public static final int COLUMN_ROOM_NAME = 6;
		public static final int COLUMN_ROOM_ID = 7;
		private String[] mSelectionArgs;

		public ProblemDetailsCursorLoader(Context context, String propertyProblemId) {
			super(context);
			this.mSelectionArgs = new String[] { propertyProblemId };

			Log.d(TAG,
					"query: " + SQL + ", args: "
							+ Arrays.toString(this.mSelectionArgs));
		}

		public Cursor loadInBackground() {
			Cursor c = CyneVioApplication
					.getDatabase().rawQuery(SQL, this.mSelectionArgs);

			return c;
		}
	}
}
