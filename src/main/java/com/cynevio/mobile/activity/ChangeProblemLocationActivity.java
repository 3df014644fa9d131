/*
 * Moves a property problem to another room, or only edits its location text, when the location
 * fragment reports a save. The save handler reads the fragment's choices. It either updates the
 * row directly or runs movePropertyProblem off the main thread. That method finds or creates the
 * target property item, then updates the problem in place, merges it into a matching problem, or
 * copies it to a new row and moves its media. The result map and the shared ContentValues then go
 * to postChangeProblemLocation, which writes any remaining values, refreshes item statuses and
 * sets the activity result.
 */
package com.cynevio.mobile.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.ItemsTableHelper;
import com.cynevio.mobile.data.PropertyItemMediaTableHelper;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyProblemMediaTableHelper;
import com.cynevio.mobile.data.PropertyProblemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.domain.PropertyItemMedia;
import com.cynevio.mobile.domain.PropertyProblem;
import com.cynevio.mobile.domain.PropertyProblemMedia;
import com.cynevio.mobile.fragment.ChangeProblemLocationFragment;
import com.cynevio.mobile.manager.PropertyProblemManager;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.cynevio.mobile.misc.UpdateItemStatusAsyncTask;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;

public class ChangeProblemLocationActivity extends AppCompatActivity
		implements ChangeProblemLocationFragment.ChangeProblemLocationListener {

	private static final String TAG = LogUtils.makeLogTag(ChangeProblemLocationActivity.class);

    /**
     * These keys name the incoming extras and also the extras of the result intent, so a caller
     * reads back the possibly changed problem and item ids under the same names it sent.
     */
    public static final String RESULT_CONCERN_LOCATION = "result_concern_location";
    public static final String EXTRA_PROPERTY_ITEM_ID = "extra_property_item_id";
	public static final String EXTRA_PROPERTY_PROBLEM_ID = "extra_property_problem_id";

	@Inject
	PropertyItemsTableHelper propertyItemsTableHelper;
	@Inject
	PropertyProblemsTableHelper propertyProblemsTableHelper;

	private ChangeProblemLocationFragment mEditLocationFragment;
	/**
	 * Starts as the extra from the launching intent and is replaced by the target problem id after
	 * every save, since a move can delete the original row.
	 */
	private String mPropertyProblemId;
    /**
     * The item the problem belongs to; it is replaced only when a save resolves a new item id.
     */
    private String mPropertyItemId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((CyneVioApplication) getApplication()).getDependencyInjector().inject(this);

		setContentView(R.layout.activity_add_edit_problem);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
		}
		
		mPropertyProblemId = getIntent().getStringExtra(EXTRA_PROPERTY_PROBLEM_ID);
        mPropertyItemId = getIntent().getStringExtra(EXTRA_PROPERTY_ITEM_ID);

		// On recreation the fragment manager has already restored the fragment, so it is looked up
		// here rather than added a second time.
		if (savedInstanceState == null) {
			mEditLocationFragment = ChangeProblemLocationFragment.newInstance(mPropertyProblemId);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mEditLocationFragment).commit();
		} else {
			mEditLocationFragment = (ChangeProblemLocationFragment)
					getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One ContentValues is shared by the background move and the result callback:
	 * movePropertyProblem adds to it or clears it, and postChangeProblemLocation writes whatever
	 * is left to the problem row.
	 */
	@Override public void onChangeProblemLocationSaveClick(final ChangeProblemLocationFragment dialog) {
		Log.d(TAG, "onChangeProblemLocationDialogOKClick");
		
		final ContentValues propertyProblemValues = new ContentValues();
		final String targetPropertyProblemId = mPropertyProblemId;
		String newPropertyProblemLocation = dialog.getNewPropertyProblemLocation();
		// A null location means the user left it unchanged, so no location column is written.
		if (newPropertyProblemLocation != null) {
			Log.d(TAG, "New propertyProblem location: " + newPropertyProblemLocation);
			propertyProblemValues.put("location", newPropertyProblemLocation);
		}
		final String newPropertyRoomId = dialog.getNewPropertyRoomId();
        String newPropertyItemId = null;
		// Only a room change needs the database work of a move; a location-only edit goes straight
		// to postChangeProblemLocation with null room and item ids.
		if (newPropertyRoomId != null) {
			Log.d(TAG, "New propertyRoom id: " + newPropertyRoomId);
            final String itemId = dialog.getItemId();
			AsyncWorkManager.withResults()
				            .setAsyncWork(() -> movePropertyProblem(propertyProblemValues, newPropertyRoomId, itemId, newPropertyProblemLocation, targetPropertyProblemId, targetPropertyProblemId))
				            .setAsyncResult(result -> {
					            // An empty map means getProblem() returned null for the current
					            // problem and nothing was moved; the four keys are filled only on
					            // the other path.
					            final Map<String, String> mapResult = (HashMap) result;
					            if (!mapResult.isEmpty()) {
						            final String targetPropertyProblemIdResult = mapResult.get("targetPropertyProblemId");
						            final String newPropertyItemIdResult = mapResult.get("newPropertyItemId");
						            final String newPropertyRoomIdResult = mapResult.get("newPropertyRoomId");
						            final String newPropertyProblemLocationResult = mapResult.get("newPropertyProblemLocation");

						            postChangeProblemLocation(targetPropertyProblemIdResult, newPropertyRoomIdResult, newPropertyItemIdResult, newPropertyProblemLocationResult, propertyProblemValues);
					            } else {
						            Utility.showToast(this, R.string.app_error);
					            }
				            })
				            .build();
		} else {
			// Here the target is the unchanged current id and the item id is still null, so only
			// the location update and the activity result happen.
			postChangeProblemLocation(targetPropertyProblemId, newPropertyRoomId, newPropertyItemId, newPropertyProblemLocation, propertyProblemValues);
		}
	}

	/**
	 * Runs on a worker thread and writes synchronously through ResourceManager. It resolves the
	 * property item for itemId in the new room and then picks one outcome: merge into an existing
	 * problem with the same problem, room and item; update the current row in place when the item
	 * is shared; or insert a copy and delete the current row. Returns the target id, room id, item
	 * id and location, or an empty map when getProblem() is null.
	 */
	private Map<String, String> movePropertyProblem(ContentValues propertyProblemValues, String newPropertyRoomId, String itemId, String newPropertyProblemLocation, String targetPropertyProblemId, String propertyProblemId) {
		// This value survives only for the in-place update; the merge and copy paths clear the
		// values afterwards.
		propertyProblemValues.put("property_room", newPropertyRoomId);

		HashSet<ContentValues> newPropertyProblemMediaValuesSet;
		Map<String, String> mapResult = new HashMap<>();
		// Becomes true only when the item was found as a shared item of the property rather than
		// in the new room; then the current row is reused instead of copied.
		boolean itemIsShared = false;

		Log.d(TAG, "Checking for existing property-item for item id: " + itemId + " in property-room " + newPropertyRoomId);
        String newPropertyItemId = propertyItemsTableHelper.getIdForItemInPropertyRoom(itemId, newPropertyRoomId);
		PropertyProblem
			currentProblem
			= propertyProblemsTableHelper.getById(propertyProblemId);

		// Precondition: propertyProblemId names an existing row, because the result of getById is
		// dereferenced here.
		if (currentProblem.getProblem() != null) {
			if (newPropertyItemId == null) {
				// No item in the room yet, so a shared item of the current property is reused, or
				// else a new property item with a satisfactory status is inserted.
				newPropertyItemId = propertyItemsTableHelper.getIdForSharedItem(itemId,
                                                                                CyneVioApplication.getCurrentPropertyId());

				if (newPropertyItemId == null) {
                    ItemsTableHelper ith = new ItemsTableHelper();
                    String itemName = ith.getName(itemId);
					ContentValues propertyItemValues = new ContentValues();
					propertyItemValues.put("item", itemId);
					propertyItemValues.put("name", itemName);
					propertyItemValues.put("property", CyneVioApplication.getCurrentPropertyId());
					propertyItemValues.put("status", StatusAndSignificanceUtils.getSatisfactoryStatusId());

					newPropertyItemId = ResourceManager.getInstance().insert("property_items", propertyItemValues);
				} else {
					itemIsShared = true;
				}

				// Either way the item must be linked to the new room; if the id is still null, the
				// link and the rest of the move are skipped and only the result map is filled.
				if (newPropertyItemId != null) {
					ContentValues roomItemValues = new ContentValues();
					roomItemValues.put("property_room", newPropertyRoomId);
					roomItemValues.put("property_item", newPropertyItemId);
					roomItemValues.put("status", StatusAndSignificanceUtils.getSatisfactoryStatusId());

					ResourceManager.getInstance().insert("property_room_items", roomItemValues);
				}
			} 
			
			if (newPropertyItemId != null) {
                // Looks for a problem row with the same problem reference already in the target
                // room and item, which this one is merged into rather than duplicated.
                String samePropertyProblemId =
                           propertyProblemsTableHelper.getSameRowId(currentProblem.getProblem(),
																	newPropertyRoomId,
																	newPropertyItemId);
				if (samePropertyProblemId != null) {
					PropertyProblem
						samePropertyProblem
						= propertyProblemsTableHelper.getById(samePropertyProblemId);
					Log.d(TAG, "Merge current propertyProblem: " + propertyProblemId
								+ " with target propertyProblem: " + samePropertyProblemId);							
					// The merged row keeps its own columns and only its location changes, so the
					// room and location values put earlier are dropped.
					propertyProblemValues.clear();
					String targetLocation = samePropertyProblem.getLocation();
					// An entered location takes the place of the current one. Example: with no new
					// location, a current "A" and a target "B", this calls mergeLocations("A",
					// "B"); with a null target it gives "A".
					newPropertyProblemLocation =
						mergeLocations(newPropertyProblemLocation == null ? currentProblem.getLocation() : newPropertyProblemLocation,
										targetLocation);
					Log.d(TAG, "New propertyProblem location: " + newPropertyProblemLocation);
					propertyProblemValues.put("location", newPropertyProblemLocation);
					ResourceManager.getInstance().update("property_problems",
											samePropertyProblemId,
											propertyProblemValues);
					// From here the merged row is the target for the media and for the result.
					targetPropertyProblemId = samePropertyProblemId;
				} else {
					propertyProblemValues.put("property_item", newPropertyItemId);
					// A shared item reuses the current row, and postChangeProblemLocation later
					// applies the room, item and any location to it. Otherwise a new row holding
					// the problem reference is inserted.
					if (!itemIsShared) {
						propertyProblemValues.put("problem", currentProblem.getProblem());
						// The copy keeps the current location unless a new one was entered.
						if (newPropertyProblemLocation == null) {
							propertyProblemValues.put("location", currentProblem.getLocation());
						}

						targetPropertyProblemId = ResourceManager.getInstance().insert(
									"property_problems", propertyProblemValues);
					}
				}
				
				// Media move and deletion apply whenever the problem ends up in a different row,
				// after a copy or a merge; in the shared in-place case the row keeps its media.
				if (!itemIsShared || samePropertyProblemId != null) {
					newPropertyProblemMediaValuesSet =
						preparePropertyProblemMediaToInsert(newPropertyItemId,
																  currentProblem.getId(),
																  targetPropertyProblemId);

					insertPropertyProblemMedia(newPropertyProblemMediaValuesSet);
								
					// Deleted only after its media were re-pointed, since the media lookup reads
					// by this id.
					ResourceManager.getInstance().delete("property_problems", currentProblem.getId());

					// Cleared so postChangeProblemLocation does not write the copied values again
					// over the target row.
					propertyProblemValues.clear();
				}
			}

			mapResult.put("targetPropertyProblemId", targetPropertyProblemId);
			mapResult.put("newPropertyRoomId", newPropertyRoomId);
			mapResult.put("newPropertyItemId", newPropertyItemId);
			mapResult.put("newPropertyProblemLocation", newPropertyProblemLocation);
		}

		return mapResult;
	}

	/**
	 * Runs on the main thread, either directly or from the async result, and relies on
	 * propertyProblemValues holding only what is still to be written.
	 */
	private void postChangeProblemLocation(String targetPropertyProblemId, String newPropertyRoomId,
																String newPropertyItemId,
																String newPropertyProblemLocation,
																ContentValues propertyProblemValues) {
		
		// The target may be a new or merged row, so later saves and the result use it.
		mPropertyProblemId = targetPropertyProblemId;
		
		if (propertyProblemValues.size() > 0) {
			Log.d(TAG, "Update property-problem with new values...");
			AsyncResourceManager.getInstance().update("property_problems",
										targetPropertyProblemId,
										propertyProblemValues);
		}

        // A non-null item id means the problem moved, so the statuses of both the new and the
        // previous item are recomputed.
        if (newPropertyItemId != null) {
            PropertyRoomItemsTableHelper prith = new PropertyRoomItemsTableHelper();
            // The room-item link for the new room and item is reset to the satisfactory status.
            String propertyRoomItemId = prith.getId(newPropertyRoomId, newPropertyItemId);
            if (propertyRoomItemId != null) {
                ContentValues roomItemValues = new ContentValues();
                roomItemValues.put("status",
                                   StatusAndSignificanceUtils.getSatisfactoryStatusId());
                AsyncResourceManager.getInstance().update("property_room_items",
                                        propertyRoomItemId, roomItemValues);
            }

            String propertyId = CyneVioApplication.getCurrentPropertyId();
                    UpdateItemStatusAsyncTask updatePropertyStatusTask
		                            = new UpdateItemStatusAsyncTask (this, false);
                    // One task runs for the new item with false and one for the previous item with
                    // true. mPropertyItemId must still hold the old item at this point, which is
                    // why it is reassigned only afterwards.
                    updatePropertyStatusTask.execute(newPropertyItemId, propertyId);

			updatePropertyStatusTask
	                = new UpdateItemStatusAsyncTask (this, true);
            updatePropertyStatusTask.execute(mPropertyItemId, propertyId);

            Toast.makeText(getApplicationContext(), R.string.toast_concern_moved,
                           Toast.LENGTH_SHORT).show();
        }

        // Keeps the old item when nothing moved.
        mPropertyItemId = newPropertyItemId == null ? mPropertyItemId : newPropertyItemId;
        setActivityResult(newPropertyProblemLocation);
	}

    /**
     * Sets RESULT_OK on each save without finishing, so the caller receives the ids and location
     * of the last save; the location extra may be null.
     */
    private void setActivityResult(String newPropertyProblemLocation) {
        Intent data = new Intent();
		data.putExtra(EXTRA_PROPERTY_PROBLEM_ID, mPropertyProblemId);
        data.putExtra(EXTRA_PROPERTY_ITEM_ID, mPropertyItemId);
		data.putExtra(RESULT_CONCERN_LOCATION, newPropertyProblemLocation);

		setResult(RESULT_OK, data);
    }

	/**
	 * Returns targetLocation unchanged when currentLocation is null, and currentLocation when only
	 * the target is null. When both are set, PropertyProblemManager combines them.
	 */
	private String mergeLocations(String currentLocation, String targetLocation) {
		if (currentLocation != null) {
			if (targetLocation == null) {
				targetLocation = currentLocation;
			} else {
				targetLocation = PropertyProblemManager.mergeLocationWithPrevValue(currentLocation, targetLocation);
			}
		}

		return targetLocation;
	}

	/**
	 * Skips entries whose item-media id or target problem id is null, so no problem-media row is
	 * written without both links.
	 */
	private void insertPropertyProblemMedia(HashSet<ContentValues> newPropertyProblemMediaValuesSet) {
		for (ContentValues newPropertyProblemMediaValues : newPropertyProblemMediaValuesSet) {
			Object propertyProblemObj = newPropertyProblemMediaValues.get("property_problem");
			Object propertyItemMediaObj = newPropertyProblemMediaValues.get("property_item_media");
			
			if (propertyProblemObj != null && propertyItemMediaObj != null) {
				Log.d(TAG, "Adding new property-problem-media: " + newPropertyProblemMediaValues);
				ResourceManager.getInstance().insert("property_problem_media",
										newPropertyProblemMediaValues);
			}
		}
	}

	/**
	 * Copies each media attachment of fromPropertyProblem onto newPropertyItemId and returns the
	 * problem-media rows to create for toPropertyProblemId. Item-media rows are inserted and old
	 * problem-media rows deleted at once, while the new problem-media rows are left for
	 * insertPropertyProblemMedia.
	 */
	@NonNull
	private HashSet<ContentValues> preparePropertyProblemMediaToInsert(String newPropertyItemId,
															 String fromPropertyProblem,
															 String toPropertyProblemId) {
		PropertyProblemMediaTableHelper ppmth = new PropertyProblemMediaTableHelper();
		PropertyItemMediaTableHelper pimth = new PropertyItemMediaTableHelper();
		HashSet<ContentValues> newPropertyProblemMediaValuesSet;
		Log.d(TAG,
				"Checking for existing property-problem-media that need to be 'moved'...");
		ArrayList<PropertyProblemMedia>
			propertyProblemMedia =
			ppmth.getForPropertyProblem(fromPropertyProblem);
		newPropertyProblemMediaValuesSet = new HashSet<>();
		for (PropertyProblemMedia oldPropertyProblemMedia : propertyProblemMedia) {
			Log.d(TAG,
					"Found existing property-problem-media with id "
							+ oldPropertyProblemMedia.getId());
			PropertyItemMedia
					oldPropertyItemMedia
					= pimth.getById(oldPropertyProblemMedia.
                                                            getPropertyItemMedia());
			Log.d(TAG, "Found existing property-item-media with id " + oldPropertyItemMedia.getId());
			String fileName = oldPropertyItemMedia.getFilename();
			ContentValues newPropertyItemMediaValues = new ContentValues();
			// A new item-media row is created under the target item, reusing only the old file
			// name, with the media type derived from the resolved file path.
			newPropertyItemMediaValues.put("property_item", newPropertyItemId);
			newPropertyItemMediaValues.put("filename", fileName);
			newPropertyItemMediaValues
					.put("media_type", ImageUtils.getMediaTypeFromPath(ImageUtils.getImageOrMediaFile(fileName).getPath()));
			String newPropertyItemMediaId = ResourceManager.getInstance().insert("property_item_media", newPropertyItemMediaValues);
			Log.d(TAG,
					"Added new property-item-media with id "
							+ newPropertyItemMediaId);
			// Annotations carry over unchanged to the new link.
			ContentValues newPropertyProblemMediaValues = new ContentValues();
			newPropertyProblemMediaValues.put("annotations",
									oldPropertyProblemMedia.getAnnotations());
			newPropertyProblemMediaValues
					.put("property_item_media",
							newPropertyItemMediaId);
			newPropertyProblemMediaValues.put("property_problem",
									toPropertyProblemId);
			Log.d(TAG,
					"Adding new property-problem-media content values to be added shortly: "
							+ newPropertyProblemMediaValues);
			newPropertyProblemMediaValuesSet.add(newPropertyProblemMediaValues);
			Log.d(TAG, "Deleting old property-problem-media...");
			// The old link is deleted before counting, so the count only sees other problems still
			// using the old item media.
			ResourceManager.getInstance().delete("property_problem_media",
										oldPropertyProblemMedia.getId());
			int countUsages = ppmth
					.countForMedia(oldPropertyItemMedia.getId());
			// When no problem references it any more, the old item-media row is deleted too; with
			// one other user left, countUsages is 1 and it stays.
			if (countUsages <= 0) {
				// No more 'usage'
				Log.d(TAG, "Deleting old property-item-media");
				ResourceManager.getInstance().delete("property_item_media",
											oldPropertyItemMedia.getId(), null,
											true);
			}
		}
		return newPropertyProblemMediaValuesSet;
	}
}
