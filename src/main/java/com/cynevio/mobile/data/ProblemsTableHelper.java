/*
 * Stores and queries the problems table. It defines the schema, turns Problem objects and JSON
 * objects into ContentValues for the BaseTableHelper hooks it overrides, and rebuilds Problem
 * objects from cursors through ProblemBuilder. A row with a null property column is a general
 * problem for an item type. A row with a property set belongs to one property, and the search
 * methods return both kinds for the current property. deleteAll and
 * deleteInspectionSpecificMetadata divide the table along that line, and insertAll reloads the
 * property-specific part from a JSON array inside one transaction.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.Problem;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProblemsTableHelper extends BaseTableHelper {

	public static final String TABLE_NAME = "problems";

	private static final String TAG = LogUtils.makeLogTag(ProblemsTableHelper.class);

	public static final String KEY_COMMON = "common";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_IMPACT = "impact";
	public static final String KEY_ITEM = "item";
	public static final String KEY_SIGNIFICANCE = "significance";
	public static final String KEY_SUGGESTION = "suggestion";
	public static final String KEY_ADDITIONAL = "additional";
	public static final String KEY_REPAIR_COST = "repair_cost";
	public static final String KEY_URL = "url";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_PROPERTY = "property";

	// table creation SQL statement
	static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
			+ "(id TEXT PRIMARY KEY" + "," + KEY_COMMON
			+ " INTEGER" + "," + KEY_DESCRIPTION + " TEXT" + "," + KEY_IMPACT
			+ " TEXT" + "," + KEY_ITEM + " TEXT" + "," + KEY_SIGNIFICANCE
			+ " INTEGER" + "," + KEY_SUGGESTION + " TEXT" + ","
			+ KEY_ADDITIONAL + " TEXT" + "," + KEY_REPAIR_COST + " INTEGER"
			+ "," + KEY_URL + " TEXT" + "," + KEY_ACTIVE
			+ " INTEGER DEFAULT 1" + "," + KEY_PROPERTY
			+ " TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE"
			+ ")";

	/**
	 * Columns are looked up by name rather than by position, so any query that returns every
	 * problems column, in any order (such as SELECT p.*), can be built into a Problem.
	 */
	static class ProblemBuilder {
		/**
		 * The cursor must already be positioned on a row. The integer flags common and active
		 * become true only when they equal 1, which matches the 1/0 that getContentValues writes.
		 */
		static Problem build(Cursor c) {
			Problem p = new Problem();

			int idIdx = c.getColumnIndex("id");
			int comIdx = c.getColumnIndex(ProblemsTableHelper.KEY_COMMON);
			int descIdx = c.getColumnIndex(ProblemsTableHelper.KEY_DESCRIPTION);
			int impIdx = c.getColumnIndex(ProblemsTableHelper.KEY_IMPACT);
			int itmIdx = c.getColumnIndex(ProblemsTableHelper.KEY_ITEM);
			int sigIdx = c.getColumnIndex(ProblemsTableHelper.KEY_SIGNIFICANCE);
			int sugIdx = c.getColumnIndex(ProblemsTableHelper.KEY_SUGGESTION);
			int addlIdx = c.getColumnIndex(ProblemsTableHelper.KEY_ADDITIONAL);
			int costIdx = c.getColumnIndex(ProblemsTableHelper.KEY_REPAIR_COST);
			int urlIdx = c.getColumnIndex(ProblemsTableHelper.KEY_URL);
			int activeIdx = c.getColumnIndex(ProblemsTableHelper.KEY_ACTIVE);
			int propertyIdx = c.getColumnIndex(ProblemsTableHelper.KEY_PROPERTY);

			p.setId(c.getString(idIdx));
			p.setCommon(c.getInt(comIdx) == 1);
			p.setDescription(c.getString(descIdx));
			p.setImpact(c.getString(impIdx));
			p.setItem(c.getString(itmIdx));
			p.setSignificance(c.getInt(sigIdx));
			p.setSuggestion(c.getString(sugIdx));
			p.setAdditional(c.getString(addlIdx));
			p.setRepairCost(c.getInt(costIdx));
			p.setUrl(c.getString(urlIdx));
			p.setActive(c.getInt(activeIdx) == 1);
			p.setProperty(c.getString(propertyIdx));
			return p;
		}
	}

	// query to return the problem referenced by the provided property problem
	private static final String QUERY_BY_PROPERTY_PROBLEM =
			"SELECT p.* "
			+ "FROM " + TABLE_NAME + " p INNER JOIN property_problems"
			+ " pp ON pp.problem = p.id "
			+ "WHERE pp.id = ?";

	/**
	 * Returns null when no row has this id. The cursor is closed in every case, even when building
	 * the Problem throws.
	 */
	@Override
	public Problem getById(String id) {
		Cursor c = null;
		Problem retVal = null;
		try {
			c = selectDistinctById(TABLE_NAME, id);
			if (null != c && c.moveToFirst()) {
				retVal = ProblemBuilder.build(c);
			}
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return retVal;
	}

	/**
	 * Goes from a property_problems id to the problems row that it references, by way of the join
	 * on pp.problem.
	 */
	public Problem getForPropertyProblem(String propertyProblemId) {
		Cursor cursor = getDatabase().rawQuery(QUERY_BY_PROPERTY_PROBLEM,
				new String[]{ propertyProblemId });
		try {
			// moveToNext on a fresh cursor moves to the first row, so only the first match is
			// used.
			if (cursor.moveToNext()) {
				return ProblemBuilder.build(cursor);
			} else {
				Log.w(TAG, "Could not found problem for property problem " + propertyProblemId);
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/*
	 * Select all problems for the item of the given property item.
	 * 
	 * @param propertyItemId - The id of the property item
	 * 
	 * @return A list of Problem rows
	 */
	public ArrayList<Problem> getForPropertyItem(String propertyItemId) {
		// All problems for the item type of the property item are returned, with no filter on
		// active or property, sorted by description.
		ArrayList<Problem> list = new ArrayList<Problem>();

		Cursor c = null;
		try {
			String query = "SELECT p.* FROM " + TABLE_NAME + " p "
					+ "JOIN property_items pi ON p."
							+ KEY_ITEM + " = pi.item "
					+ "WHERE pi.id = ? "
					+ "ORDER BY p." + KEY_DESCRIPTION;
			String[] args = { propertyItemId };
			c = getDatabase().rawQuery(query, args);
			while (c.moveToNext()) {
				Problem prob = ProblemBuilder.build(c);
				list.add(prob);
			}

		} catch (Exception e) {
			// Any failure is only logged, so the caller gets the rows built before the error, or
			// an empty list, and never an exception.
			Log.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// return the list
		return list;
	}

	/*
	 * Get a list of descriptions for the given prefix and item.
	 * 
	 * @param cs - the prefix text to search for
	 * 
	 * @param item - the item to search for
	 * 
	 * @return a list (cursor) of results
	 */
	public Cursor searchDescriptions(CharSequence cs, String item) {
		Cursor retVal = null;

		// A null search text returns a null cursor rather than an empty one, so callers must check
		// for null.
		if (null != cs) {
			String searchText = cs.toString();

			// The search is a prefix match: typing "Lea" finds descriptions starting with "Lea".
			// The properties table is cross-joined, which repeats each problem once for each
			// property. Grouping by description turns those repeats, and any problems that share a
			// description, into one row each. Only active problems are kept, either general ones
			// or ones for the current property.
			retVal = getDatabase().query(
					TABLE_NAME + ", properties",
					new String[] { TABLE_NAME + ".rowid _id",
							TABLE_NAME + "." + KEY_DESCRIPTION },
							KEY_DESCRIPTION + " LIKE ?" + " AND " + KEY_ACTIVE + " = 1" + " AND "
									+ KEY_ITEM + " = ?" + " AND (" + TABLE_NAME + "." + KEY_PROPERTY 
									+ " IS NULL OR " + TABLE_NAME + "." + KEY_PROPERTY + " = ?)",
									new String[] { searchText + "%", item, CyneVioApplication.getCurrentPropertyId() }, KEY_DESCRIPTION,
									null, null, null);
		}

		return retVal;
	}

	/*
	 * Get a list of suggestions containing the given search string for the given item
	 * 
	 * @param cs - the suggestion text to search for
	 * 
	 * @param item - the item to search for
	 * 
	 * @return a list (cursor) of results
	 */
	public Cursor searchSuggestions(CharSequence cs, String item) {

		// Works like searchDescriptions but matches the text anywhere in the suggestion, so "pair"
		// finds "Repair the seal".
		Cursor retVal = null;

		if (null != cs) {
			String searchText = cs.toString();

			retVal = getDatabase().query(
					TABLE_NAME + ", properties",
					new String[] { TABLE_NAME + ".rowid _id", TABLE_NAME + "." + KEY_SUGGESTION },
					KEY_SUGGESTION + " LIKE ?" + " AND " + KEY_ACTIVE + " = 1 AND "
							+ KEY_ITEM + " = ?" + " AND (" + TABLE_NAME + "." + KEY_PROPERTY 
							+ " IS NULL OR " + TABLE_NAME + "." + KEY_PROPERTY + " = ?)",
							new String[] { "%" + searchText + "%", item, CyneVioApplication.getCurrentPropertyId() }, KEY_SUGGESTION, null,
							null, null);
		}

		return retVal;
	}

	/*
	 * Get a list of impacts containing the given search string for the given item
	 * 
	 * @param cs - the impact text to search for
	 * 
	 * @param item - the item to search for
	 * 
	 * @return a list (cursor) of results
	 */
	public Cursor searchImpacts(CharSequence cs, String item) {
		Cursor retVal = null;

		if (null != cs) {
			String searchText = cs.toString();

			// Only the problems table is queried here, with no cross join. Grouping by impact
			// still leaves one row for each distinct matching impact.
			retVal = getDatabase().query(
					TABLE_NAME,
					new String[] { "rowid _id", KEY_IMPACT },
					KEY_IMPACT + " LIKE ?" + " AND " + KEY_ITEM + " = ?" + " AND "
							+ KEY_ACTIVE + " = 1 AND (" + KEY_PROPERTY + " IS NULL OR " + KEY_PROPERTY + " = ?)",
							new String[] { "%" + searchText + "%", item, CyneVioApplication.getCurrentPropertyId() }, KEY_IMPACT, null,
							null, null);
		}

		return retVal;
	}

	/*
	 * Get the significance for the given problem ID
	 * 
	 * @param problemId - always based on the ID, never the row number
	 * 
	 * @return significance for the problem id
	 */
	public int getSignificance(String problemId) {
		Log.d(TAG, "getSignificance(), problemId: " + problemId);
		// A null id throws NullPointerException from Guava here, before any query runs.
		Preconditions.checkNotNull(problemId);

		// 1000 is returned when the id has no row or the query fails.
		int retVal = 1000;	// the default or on failure
		
		Cursor c = null;
		try {
			c = getDatabase().query(true, TABLE_NAME, new String[] { KEY_SIGNIFICANCE },
					"id=?", new String[] { problemId }, null, null,
					null, null);

			if (null != c && c.moveToFirst()) {
				retVal = c.getInt(0);
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return retVal;
	}

	/*
	 * Map the given significance to a new value.
	 * 
	 * @param currentSignificanceId - The previous significance ID to replace
	 * 
	 * @param newSignificanceId - The new significance value to set.
	 * 
	 * @return The count of rows affected.
	 */
	public int remapSignificance(int currentSignificanceId, int newSignificanceId) {
		Log.d(TAG, "remapSignificance(), currentSignificanceId: " + currentSignificanceId + 
				", newSignificanceId: " + newSignificanceId);
		int rowCount = 0;
			
		ContentValues values = new ContentValues();
		values.put(KEY_SIGNIFICANCE, newSignificanceId);
		String where = KEY_SIGNIFICANCE + " = ?";
		String[] whereArgs = new String[] {String.valueOf(currentSignificanceId)}; 
		
		// Every problem that has the old significance gets the new one, whatever its item or
		// property. For example, remapSignificance(3, 5) moves all rows with significance 3 to 5
		// and returns how many changed.
		rowCount = getDatabase().update(getTableName(), values, where, whereArgs);
		
		return rowCount;
	}
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	// Default problems table implementation of getContentValues().
	@Override
	protected ContentValues getContentValues(DomainBase obj) throws JSONException {

		// The caller must pass a Problem. Any other DomainBase causes a ClassCastException.
		Problem p = (Problem) obj;

		ContentValues vals = new ContentValues();

		String id = p.getId();
		boolean common = p.isCommon();
		String desc = p.getDescription();
		String item = p.getItem();
		String impact = p.getImpact();
		int significance = p.getSignificance();
		String suggestion = p.getSuggestion();
		String additional = p.getAdditional();
		int repairCost = p.getRepairCost();
		String url = p.getUrl();
		boolean isActive = p.isActive();
		String property = p.getProperty();

		vals.put("id", id);
		// The boolean fields are stored as 1 or 0, which is what ProblemBuilder compares against.
		vals.put(KEY_COMMON, common);
		vals.put(KEY_DESCRIPTION, desc);
		vals.put(KEY_IMPACT, impact);
		vals.put(KEY_ITEM, item);
		vals.put(KEY_SIGNIFICANCE, significance);
		vals.put(KEY_SUGGESTION, suggestion);
		vals.put(KEY_ADDITIONAL, additional);
		// A cost of zero or less is left out of the values, so no zero cost is written to
		// repair_cost.
		if (repairCost > 0) {
			vals.put(KEY_REPAIR_COST, repairCost);
		}
		vals.put(KEY_URL, url);
		vals.put(KEY_ACTIVE, isActive);
		vals.put(KEY_PROPERTY, property);

		return vals;
	}

	@Override
	protected ContentValues getContentValues(JSONObject obj)
			throws JSONException {
		ContentValues vals = new ContentValues();

		// id, common, item and active are required, and getString or getBoolean throws
		// JSONException if they are missing. The other fields fall back to null or 0.
		String id = obj.getString("id");
		int common = obj.getBoolean("common") ? 1 : 0;
		String desc = obj
				.optString("description", null);
		String impact = Utility.getStringOrNull(obj, "impact");
		String item = obj.getString("item");
		// A missing significance becomes 0.
		int significance = obj.optInt("significance");
		String suggestion = Utility.getStringOrNull(obj, "suggestion");
		String additional = Utility.getStringOrNull(obj, "additional");
		int repairCost = 0;
		// isNull is true both for a JSON null and for a missing key, so either case leaves
		// repairCost at 0 and the column out of the values.
		if (!obj.isNull("repairCost")) {
			repairCost = obj.getInt("repairCost");
		}
		String url = Utility.getStringOrNull(obj, "url");
		boolean active = obj.getBoolean("active");
		String propertyId = Utility.getStringOrNull(obj, "property");

		vals.put("id", id);
		vals.put(KEY_COMMON, common);
		vals.put(KEY_DESCRIPTION, desc);
		vals.put(KEY_IMPACT, impact);
		vals.put(KEY_ITEM, item);
		vals.put(KEY_SIGNIFICANCE, significance);
		vals.put(KEY_SUGGESTION, suggestion);
		vals.put(KEY_ADDITIONAL, additional);
		if (repairCost > 0) {
			vals.put(KEY_REPAIR_COST, repairCost);
		}
		vals.put(KEY_URL, url);
		vals.put(KEY_ACTIVE, active ? 1 : 0);
		vals.put(KEY_PROPERTY, propertyId);

		return vals;
	}

	@Override
	public int deleteAll() {
		// The property-specific rows this keeps are the exact rows that
		// deleteInspectionSpecificMetadata removes, so calling both empties the table.
		Log.d(TAG, "deleteAll()");
		// delete only problems that are not property-specific
		return getDatabase().delete(getTableName(), KEY_PROPERTY + " IS NULL", null);
	}

	public int deleteInspectionSpecificMetadata() {
		Log.d(TAG, "deleteInspectionSpecificMetadata()");
		// delete where is not null
		return getDatabase().delete(getTableName(), KEY_PROPERTY + " IS NOT NULL", null);
	}

	public void insertAll(String propertyId, JSONArray jsonArray) {
		Log.d(TAG, "insertAll(), propertyId: " + propertyId + ", jsonArray: " + jsonArray);

		// All inserts share one transaction. If a runtime exception escapes the loop,
		// setTransactionSuccessful is skipped and endTransaction rolls every insert back.
		getDatabase().beginTransaction();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				// A malformed element is logged and skipped, and the rest of the array is still
				// inserted.
				try {
					JSONObject obj = jsonArray.getJSONObject(i);

					ContentValues vals = getContentValues(obj);
					// The given property id replaces whatever property the JSON carried, so every
					// row inserted here is property-specific.
					vals.put(KEY_PROPERTY, propertyId);
					
					// insert returns -1 on failure, for example when the id already exists as a
					// primary key. The row is then only logged, and the loop goes on.
					if (CyneVioApplication.getDatabase().insert(TABLE_NAME, null, vals) >= 0) {
						Log.d(TAG, "Successfully inserted property-specific problem: " + obj);
					} else {
						Log.w("Unable to insert property-specific problem: " + obj);
					}

				} catch (JSONException ex) {
					Log.e(TAG, ex);
				}
			}
			// The transaction is marked successful even when some rows failed, so the rows that
			// did insert are committed.
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
	}
}
