/*
 * Reads and writes rows of the property_items table, each tying a property to an item with a name
 * and a numeric status, and answers id lookups through single-table queries or joins with
 * property_room_items, items and item_collections. Insert writes the parent row from a JSON object
 * and then walks its nested arrays for room items, media, problems, specifications and
 * limitations, handing each entry to the matching table helper. The string lookups share one
 * pattern: open a cursor, read the first row if there is one, log any exception, close the cursor
 * in finally, and return null when nothing matched or something failed.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.cynevio.mobile.domain.PropertyItem;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyItemsTableHelper extends BaseTableHelper {

	public static final String KEY_NAME = "name";
	public static final String KEY_ITEM = "item";
	public static final String KEY_STATUS = "status";
	public static final String KEY_PROPERTY = "property";

	/**
	 * Both foreign-key actions are CASCADE, so deleting a properties row, or changing its id,
	 * carries through to the property items that point at it.
	 */
	static final String TABLE_CREATE = "CREATE TABLE property_items(id TEXT PRIMARY KEY,name TEXT,item TEXT,status INTEGER, property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)";

	public static final String TABLE_NAME = "property_items";

	private static final String TAG = LogUtils
			.makeLogTag(PropertyItemsTableHelper.class);

	/**
	 * Empty constructor marked for injection; PropertyItemsTableHelper_Factory calls it and then
	 * runs the members injector on the new instance.
	 */
	@Inject
	public PropertyItemsTableHelper() {
	}

	/**
	 * Get a propertyItem with the given id
	 */
	@Override
	public PropertyItem getById(String id) {
		// The builder returns null when the cursor has no rows; the cursor is closed in finally
		// whether the builder succeeds or throws.
		Cursor c = null;

		try {
			c = selectDistinctById(TABLE_NAME, id);
			return PropertyItemBuilder.build(c);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public String getItemById(String id) {
		String retVal = null;

		Cursor c = null;
		try {
			c = selectDistinctById(TABLE_NAME, id);
			// moveToFirst returns false for an empty result, so retVal stays null; only the first
			// row is read even if more match.
			if ((c != null) && c.moveToFirst()) {
				int typeIdx = c.getColumnIndex(KEY_ITEM);
				retVal = c.getString(typeIdx);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return retVal;
	}

	public String getItemByName(String name) {
		String retVal = null;

		Cursor cursor = null;
		try {
			cursor = selectDistinctByName(TABLE_NAME, name);
			if ((cursor != null) && cursor.moveToFirst()) {
				int typeIdx = cursor.getColumnIndex(KEY_ITEM);
				retVal = cursor.getString(typeIdx);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return retVal;
	}

	public String getItemByNameAndRoomId(String name, String propertyRoomId) {
		String retVal = null;

		Cursor cursor = null;

		// Inner joins keep only property items whose item has a root item collection and that are
		// linked to at least one room, so an item missing either link is never found here.
		String TABLES = "property_items pi "
				+ "INNER JOIN items i ON pi.item = i.id "
				+ "INNER JOIN item_collections ic ON i._root_item_collection = ic.id "
				+ "INNER JOIN property_room_items pri " + "ON pi.id = pri."
				+ "property_item";

		String[] COLUMNS = {"pi.id",
				"pi." + PropertyItemsTableHelper.KEY_NAME,
				"pri.property_item"};

		String WHERE = "pi." + PropertyItemsTableHelper.KEY_NAME
				+ " = ? and pri.property_room = ?";

		// The first argument asks for SELECT DISTINCT, so identical joined rows collapse; with no
		// order or limit, the row read is whichever SQLite returns first.
		String SQL = SQLiteQueryBuilder.buildQueryString(true, TABLES, COLUMNS,
				WHERE, null, null, null, null);

		String[] selectionArgs = {name, propertyRoomId};

		try {
			cursor = getDatabase().rawQuery(SQL, selectionArgs);
			if ((cursor != null) && cursor.moveToFirst()) {
				// The join condition makes pri.property_item equal pi.id, so the value returned is
				// the property item's own id, not its item column.
				int typeIdx = cursor
							.getColumnIndex("property_item");
				retVal = cursor.getString(typeIdx);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return retVal;
	}

	@Override
	public boolean insert(JSONObject obj) {
		try {
			// getContentValues throws JSONException when id, name, item, status or property is
			// missing; the outer catch turns that into false before any row is written.
			ContentValues vals = getContentValues(obj);

			// Child rows are written only when the property item row itself was inserted (insert
			// returns -1 on failure). Otherwise they are skipped and the method returns false.
			if (getDatabase().insert(TABLE_NAME, null, vals) > 0) {
				// Create objects for the property item
				JSONArray items = obj.optJSONArray("propertyRoomItems");
				// optJSONArray yields null when the key is absent or not an array, so a property
				// item without nested lists is written alone.
				if (items != null && items.length() > 0) {
					PropertyRoomItemsTableHelper priHelper = new PropertyRoomItemsTableHelper();

					for (int i = 0; i < items.length(); i++) {
						JSONObject propRoomItemObj = items.getJSONObject(i);

						// A failed child insert returns false at once; the parent row and any
						// children already written stay in the database, as nothing here undoes
						// them.
						if (!priHelper.insert(propRoomItemObj)) {
							return false;
						}
					}
				}

				// Create media objects for the property item
				JSONArray media = obj.optJSONArray("media");
				if (media != null && media.length() > 0) {
					PropertyItemMediaTableHelper medHelper = new PropertyItemMediaTableHelper();

					for (int i = 0; i < media.length(); i++) {
						JSONObject jPropItemMed = media.getJSONObject(i);

						// getString throws when mediaType is absent, which ends the whole insert
						// through the outer catch with false after the parent row is already
						// stored.
						String mediaType = jPropItemMed.getString("mediaType");
						// The name is built from the current time, for example "IMG_" + millis +
						// "." + extension. Each media entry takes the next unused time, so names never repeat.
						String timeStamp = String.valueOf(ImageUtils
								.nextNameTime());

						String fileExtension = ImageUtils
								.getExtensionFromMimeType(mediaType);

						String filename;
						// Any type not starting with "image" is named as a video: "image/png"
						// gives "IMG_<time>.<ext>", "video/mp4" gives "VID_<time>.<ext>", with the
						// extension taken from ImageUtils for that type.
						if (mediaType.startsWith("image")) {
							filename = "IMG_" + timeStamp + "."
									+ fileExtension;
						} else {
							filename = "VID_" + timeStamp + "."
									+ fileExtension;
						}

						// The filename is written into the caller's JSON object itself, so the
						// media helper stores it and the caller sees it afterwards.
						jPropItemMed.put("filename", filename);

						// Unlike the other loops, the result of this insert is not checked, so a
						// media row that fails does not stop the remaining entries or change the
						// return value.
						medHelper.insert(jPropItemMed);
					}
				}

				// Create problem objects for the property item
				JSONArray probs = obj.optJSONArray("propertyProblems");
				if (probs != null && probs.length() > 0) {
					PropertyProblemsTableHelper probsHelper = new PropertyProblemsTableHelper();

					for (int i = 0; i < probs.length(); i++) {
						JSONObject prob = probs.getJSONObject(i);

						if (!probsHelper.insert(prob)) {
							return false;
						}
					}
				}

				// Create specification objects for the property item
				JSONArray specs = obj.optJSONArray("propertySpecifications");
				if (specs != null && specs.length() > 0) {
					PropertyItemSpecificationsTableHelper specsHelper = new PropertyItemSpecificationsTableHelper();

					for (int i = 0; i < specs.length(); i++) {
						JSONObject spec = specs.getJSONObject(i);

						if (!specsHelper.insert(spec)) {
							return false;
						}
					}
				}

				// Create objects for the property item limitations
				JSONArray lims = obj.optJSONArray("limitations");
				if (lims != null && lims.length() > 0) {
					// Limitations arrive as plain id strings; each becomes a new link row with a
					// random UUID, pointing at this property item's id as taken from vals.
					String propertyItemId = vals.getAsString("id");
					PropertyItemLimitationsTableHelper limsHelper = new PropertyItemLimitationsTableHelper();

					for (int i = 0; i < lims.length(); i++) {
						String limId = lims.getString(i);

						JSONObject propLimObj = new JSONObject();
						propLimObj.put("id", UUID.randomUUID().toString());
						propLimObj.put(
								"limitation",
								limId);
						propLimObj
								.put("propertyItem",
										propertyItemId);
						if (!limsHelper.insert(propLimObj)) {
							return false;
						}
					}
				}
			} else {
				return false;
			}

			// Reached only when the parent row was stored and every checked child insert returned
			// true.
			return true;
		} catch (Exception e) {
			Log.e(e);
		}

		return false;
	}

	/**
	 * Get the id of the item referenced by propertyItemId
	 * 
	 * @param propertyItemId
	 * @return item id
	 */
	public String getItemForPropertyItem(String propertyItemId) {
		String retVal = null;

		Cursor c = null;
		try {
			String[] columns = {KEY_ITEM};
			// Formats to "id = ?"; the id is bound as an argument rather than pasted into the SQL.
			String whereClause = String.format("%s = ?", "id");
			String[] whereArgs = {propertyItemId};

			c = getDatabase().query(true, TABLE_NAME, columns, whereClause,
					whereArgs, null, null, null, null);

			if ((c != null) && c.moveToFirst()) {
				retVal = c.getString(c.getColumnIndex(KEY_ITEM));
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return retVal;
	}

	/**
	 * Get the id of the property item for itemId in the given property room
	 * 
	 * @param itemId
	 * @param propertyRoomId
	 * @return property item id
	 */
	public String getIdForItemInPropertyRoom(String itemId, String propertyRoomId) {
		String retVal = null;

		Cursor c = null;
		try {
			// DISTINCT keeps one id when a property item is linked to the same room more than
			// once.
			String sql = "SELECT DISTINCT pi.id FROM property_items pi INNER JOIN property_room_items pri ON pi.id = pri.property_item WHERE pi.item=? AND pri.property_room=?";
			String[] args = {itemId, propertyRoomId};

			c = getDatabase().rawQuery(sql, args);

			if ((c != null) && c.moveToFirst()) {
				retVal = c.getString(c.getColumnIndex("id"));
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return retVal;
	}

	/**
	 * Get the id of the property item for the shared item itemId in the given
	 * property
	 * 
	 * @param itemId
	 * @param propertyId
	 * @return property item id
	 */
	public String getIdForSharedItem(String itemId, String propertyId) {
		String retVal = null;

		Cursor c = null;
		try {
			// Scoped to the whole property rather than a room, and only items whose shared column
			// equals 1 match.
			String sql = "SELECT DISTINCT pi.id FROM property_items pi INNER JOIN items i ON pi.item = i.id WHERE pi.item=? AND pi.property=? AND i.shared=1";
			String[] args = {itemId, propertyId};

			c = getDatabase().rawQuery(sql, args);

			if ((c != null) && c.moveToFirst()) {
				retVal = c.getString(c.getColumnIndex("id"));
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return retVal;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected ContentValues getContentValues(JSONObject obj)
			throws JSONException {
		ContentValues vals = new ContentValues();

		String id = obj.getString("id");
		String name = obj.getString("name");
		String itemType = obj.getString("item");
		long status = obj.getLong("status");
		// Property is stored, but PropertyItemBuilder reads back only id, name, item and status.
		String property = obj.getString("property");

		vals.put("id", id);
		vals.put(KEY_NAME, name);
		vals.put(KEY_ITEM, itemType);
		vals.put(KEY_STATUS, status);
		vals.put(KEY_PROPERTY, property);

		return vals;
	}

	/**
	 * Turns the current cursor row into a PropertyItem; getById is its caller.
	 */
	static class PropertyItemBuilder {
		/**
		 * Build a new propertyItem object from values at the cursor
		 */
		static PropertyItem build(Cursor cursor) {
			PropertyItem propertyItem = null;

			// An empty cursor yields null with a warning, so callers of getById must handle null.
			if (cursor.getCount() <= 0) {
				Log.w(TAG, "Cannot create PropertyRoom; cursor is empty");
				return propertyItem;
			} else {
				propertyItem = new PropertyItem();
			}

			// Any failure reading columns is logged and the partly filled PropertyItem is still
			// returned, so a non-null result may lack fields.
			try {
				int idIdx = cursor.getColumnIndex("id");
				int nameIdx = cursor.getColumnIndex(KEY_NAME);
				int itemIdx = cursor.getColumnIndex(KEY_ITEM);
				int statusIdx = cursor.getColumnIndex(KEY_STATUS);

				propertyItem.setId(cursor.getString(idIdx));
				propertyItem.setName(cursor.getString(nameIdx));
				propertyItem.setItem(cursor.getString(itemIdx));
				propertyItem.setStatus(cursor.getLong(statusIdx));
			} catch (Exception e) {
				Log.e(e);
			}

			return propertyItem;
		}
	}

}
