package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.Item;
import com.cynevio.mobile.domain.ItemCollection;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps item JSON to rows of the items table and back. getContentValues fills only id, name,
 * parent, shared and the root collection; ItemBuilder reads back id, name, parent and shared.
 */
public class ItemsTableHelper extends BaseTableHelper {

	private static final String TAG = LogUtils.makeLogTag(ItemsTableHelper.class);

	public static final String TABLE_NAME = "items";
	public static final String KEY_CHECKLIST_ITEMS = "checklist";
	public static final String KEY_PROBLEMS = "problems";
	public static final String KEY_NAME = "name";
	public static final String KEY_SPECIFICATIONS = "specifications";
	public static final String KEY_LIMITATIONS = "limitations";
	public static final String KEY_SHARED = "shared";
	public static final String KEY_PARENT = "parent";
	
	// Column holding the root item collection id
	public static final String KEY_ROOT_ITEM_COLLECTION = "_root_item_collection";

	/*
	 * Example JSON
	 * {
	 * 	"id" : "11111111-1111-1111-1111-111111111111",
	 *  "name" : "Heating System",
	 *  "parent" : "3ad03bfc-6302-997c-b97d-4d9fa7d10603",
	 *  "checklist" : [ "bd4da9be-2a77-c0bb-5cb3-7b00084d2a6e", "df2423ea-c87b-2863-41bf-bdcd51376a8e" ],
	 *  "problems" : [ "710bd42a-d052-df3e-bb91-a704c0e8b2a1", "041787b8-6e09-5178-1b50-2da535c30125" ],
	 *  "specifications" : [],
	 *  "limitations" : [ "f453b5e1-5d6a-2ab6-ac84-1a4555bb87fa" ],
	 *  "shared": false
	 * }
	 */

	// Database creation sql statement
	static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + "id" + " TEXT PRIMARY KEY,"
			+ KEY_NAME + " TEXT NOT NULL,"
			+ KEY_PARENT + " TEXT,"
			+ KEY_CHECKLIST_ITEMS + " TEXT,"
			+ KEY_PROBLEMS + " TEXT,"
			+ KEY_SPECIFICATIONS + " TEXT,"
			+ KEY_LIMITATIONS + " TEXT,"
			+ KEY_SHARED + " INTEGER,"
			+ KEY_ROOT_ITEM_COLLECTION + " TEXT)";

	//
	// PUBLIC METHODS
	//

	// Returns an item, or null if not found
	@Override
	public Item getById(String id) {
		Item retVal = null;
		Cursor c = null;

		try {
			c = selectDistinctById(TABLE_NAME, id);
			// An empty cursor gives null and a warning rather than an exception.
			if (c.getCount() > 0) {
				retVal = ItemBuilder.build(c);
			} else {
				Log.w(TAG, "Could not find item with id " + id);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return retVal;
	}

	/**
	 * Get all rows.
	 * @return List<Item> containing all the items.
	 */
	public List<Item> getAll() {
		List<Item> items = new ArrayList<Item>();
		Cursor c = null;

		try {
			c = selectAll(TABLE_NAME);
			// A null cursor from selectAll leaves the list empty.
			if (c != null) {
				while (c.moveToNext()) {
					items.add(ItemBuilder.build(c));
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items;
	}
	
	/**
	 * Search
	 * 
	 * Performs a general search based upon a string.
	 * The Cursor adapter will take this data and message it into something presentable.
	 * @param charSeq the search string
	 */
	public Cursor search(CharSequence charSeq) {
		// Returns null when charSeq is null. Otherwise the caller owns the cursor and must close
		// it.
		Cursor c = null;
		
		if (charSeq != null) {
		    String input = charSeq.toString();
		    // CursorAdapter needs a column named _id, hence the rowid alias. Any % or _ in the
		    // input keeps its LIKE meaning.
		    c = getDatabase().query(TABLE_NAME, new String[] {
		        "rowid _id", "id", KEY_NAME
		    }, KEY_NAME + " LIKE ?", new String[] {
		        "%" + input + "%"
		    },
		                                 null, null, KEY_NAME,
		                                 null);
		}
	    return c;
	}

	public String getName(String itemId) {
		// Null when no row matches or any exception occurs.
		String retVal = null;
		Cursor c = null;

		try {
			String[] columns = new String[] { KEY_NAME };
			String selection = String.format("%s = ?", "id");
			String[] selectionArgs = new String[] { itemId };

			c = getDatabase().query(true, TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				retVal = c.getString(c.getColumnIndex(KEY_NAME));
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null)
				c.close();
		}
		return retVal;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected ContentValues getContentValues(JSONObject jsonObject) throws JSONException {
		ContentValues retVal = new ContentValues();

		String id = jsonObject.getString("id");
		String name = jsonObject.getString(ItemsTableHelper.KEY_NAME);
		// optString gives an empty string rather than null when parent is absent, so the column
		// stores an empty string. A missing id, name or shared throws JSONException.
		String parent = jsonObject.optString(ItemsTableHelper.KEY_PARENT);
		boolean shared = jsonObject.getBoolean(ItemsTableHelper.KEY_SHARED);
		
		// Search for root item collection
		//Get the parent item collection of the parent
		ItemCollectionsTableHelper icth = new ItemCollectionsTableHelper();
		String nextParentId = parent;
		
		//Keep moving backwards up to the parent until we don't have a parent
		//Keep track of last parent.  This is the root item collection
		while (true) {
			String pid = icth.getParent(nextParentId);
			if (pid != null) {
				nextParentId = pid;
			} else {
				//If we have no parent, this is the root
				break;
			}
		}

		String rootItemCollectionId = nextParentId;
		
		retVal.put("id", id);
		retVal.put(KEY_NAME, name);
		retVal.put(KEY_PARENT, parent);
		// Stored as 1 or 0, and readers treat only 1 as shared.
		retVal.put(KEY_SHARED, shared ? 1 : 0);
		retVal.put(KEY_ROOT_ITEM_COLLECTION, rootItemCollectionId);

		return retVal;
	}

	/**
	 * Check if the given item is shared.
	 * @param itemId
	 * @return True if the item is shared, false otherwise.
	 */
	public boolean itemIsShared(String itemId) {
		// False when the row is missing or the lookup throws.
		boolean retVal = false;
		Cursor c = null;

		try {
			c = selectDistinctById(itemId);
			if (c != null && c.moveToFirst()) {
				retVal = (c.getInt(c.getColumnIndex(KEY_SHARED)) == 1) ? true : false;
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null)
				c.close();
		}
		return retVal;
	}
	
	//
	// HELPER CLASSES
	//

	static class ItemBuilder {
		/**
		 * Reads the cursor's current row. Any exception is logged and the partly filled Item is
		 * returned. Each row with a parent costs one extra collection lookup, and an unknown
		 * parent id leaves parent null.
		 */
		static Item build(Cursor c) {
			Item retVal = new Item();

			try {
				int idIdx = c.getColumnIndex("id");
				int nameIdx = c.getColumnIndex(KEY_NAME);
				int parentIdx = c.getColumnIndex(KEY_PARENT);
				int sharedIdx = c.getColumnIndex(KEY_SHARED);

				retVal.setId(c.getString(idIdx));
				retVal.setName(c.getString(nameIdx));
				retVal.setShared(c.getInt(sharedIdx) == 1 ? true : false);

				String parentId = c.getString(parentIdx);
				if (parentId != null) {
					ItemCollectionsTableHelper icth = new ItemCollectionsTableHelper();
					ItemCollection parent = icth.getById(parentId);
					if (parent == null)
						Log.w(TAG, String.format("Could not find parent (id=%s) for %s", parentId, c.getString(nameIdx)));
					retVal.setParent(parent);
				}

			} catch (Exception e) {
				Log.e(e);
			}
			return retVal;
		}
	}
}
