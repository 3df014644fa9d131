/*
 * Stores the links between a property problem and a property item media row, each with optional
 * annotations SVG text and a caption, in property_problem_media. Readers fetch the annotations or
 * caption of one row by id, count the rows that point at a given media, list every row of a
 * problem, and list the ids of annotated rows under one media. Deleting the problem or the media
 * row removes the link through the cascading foreign keys. Most readers log exceptions and return
 * null or an empty list; countForMedia lets exceptions reach its caller.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.domain.PropertyProblemMedia;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyProblemMediaTableHelper extends BaseTableHelper {

	public static final String KEY_PROPERTY_PROBLEM = "property_problem";
	public static final String KEY_PROPERTY_ITEM_MEDIA = "property_item_media";
	public static final String KEY_ANNOTATIONS = "annotations";
	public static final String KEY_CAPTION = "caption";

	/**
	 * Both foreign keys cascade, so a link row goes away when either its problem or its media row
	 * is deleted or re-keyed.
	 */
	static final String TABLE_CREATE = "CREATE TABLE property_problem_media(id TEXT PRIMARY KEY,property_problem TEXT REFERENCES property_problems(id) ON DELETE CASCADE ON UPDATE CASCADE,property_item_media TEXT REFERENCES property_item_media(id) ON DELETE CASCADE ON UPDATE CASCADE,annotations TEXT,caption TEXT)";

	public static final String TABLE_NAME = "property_problem_media";

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected ContentValues getContentValues(JSONObject obj)
			throws JSONException {
		ContentValues vals = new ContentValues();

		String id = obj.getString("id");
		String propProbId = obj.getString("propertyProblem");
		String propItemMedId = obj.getString("propertyItemMedia");
		// Annotations and caption are read through Utility.getStringOrNull, while id,
		// propertyProblem and propertyItemMedia use getString and throw JSONException when absent.
		String annotations = Utility.getStringOrNull(obj, KEY_ANNOTATIONS);
		String caption = Utility.getStringOrNull(obj, KEY_CAPTION);

		vals.put("id", id);
		vals.put(KEY_PROPERTY_PROBLEM, propProbId);
		vals.put(KEY_PROPERTY_ITEM_MEDIA, propItemMedId);
		vals.put(KEY_ANNOTATIONS, annotations);
		vals.put(KEY_CAPTION, caption);

		return vals;
	}

	/**
	 * Get the annotations svg for the media referenced by id
	 * 
	 * @param id the id of the row (the media object)
	 * @return the annotations svg
	 */
	public String getAnnotations(String id) {
		// A null id throws NullPointerException before any query runs; getCaption has no such
		// check.
		Preconditions.checkNotNull(id);

		String svg = null;
		Cursor c = null;

		// Formats to "select annotations from property_problem_media where id = ?".
		String sql = String.format("select %s from %s where %s = ?", KEY_ANNOTATIONS, TABLE_NAME, "id");

		String[] args = new String[] {id};

		try {
			c = getDatabase().rawQuery(sql, args);

			// No match leaves svg null, and so does a row whose annotations column is NULL, so
			// callers cannot tell the two apart.
			if ((c != null) && c.moveToFirst()) {
				int idx = c.getColumnIndex(KEY_ANNOTATIONS);
				svg = c.getString(idx);
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return svg;
	}

	/**
	 * Get the caption for the media referenced by id
	 * 
	 * @param id the id of the row (the media object)
	 * @return the caption
	 */
	public String getCaption(String id) {
		String caption = null;
		Cursor c = null;

		String where = "id=?";
		String[] args = new String[] {id};

		try {

			// Same single-row lookup as getAnnotations but through the query builder; null is
			// returned when the row is missing or its caption is NULL.
			c = getDatabase().query(true, TABLE_NAME, new String[] {KEY_CAPTION}, where, args, null, null, null, null);

			if ((c != null) && c.moveToFirst()) {
				int idx = c.getColumnIndex(KEY_CAPTION);
				caption = c.getString(idx);
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return caption;
	}

	/**
	 * Count the objects that reference the given property item media
	 * 
	 * @param media
	 * @return number of referencing objects
	 */
	public int countForMedia(String media) {
		Cursor c = null;
		
		// COUNT(*) always returns exactly one row, so getInt(0) is the count, 0 when no row
		// references the media.
		c = getDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + KEY_PROPERTY_ITEM_MEDIA + " = ?", new String[] {media});
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		
		return count;
	}
	
	/**
	 * Get the media objects associated with propertyProblemId
	 * 
	 * @param propertyProblemId
	 */
	public ArrayList<PropertyProblemMedia> getForPropertyProblem(String propertyProblemId) {
		ArrayList<PropertyProblemMedia> retVal = new ArrayList<PropertyProblemMedia>();
		Cursor c = null;
		
		try {
			// Selects every column of the rows for this problem; the property_problem value itself
			// is not copied into the results.
			c = getDatabase().query(true, TABLE_NAME, null, KEY_PROPERTY_PROBLEM+ "=?", new String[] {propertyProblemId}, null, null, null, null);
			
			int idIdx = c.getColumnIndex("id");
			int propertyItemMediaIdx = c.getColumnIndex(KEY_PROPERTY_ITEM_MEDIA);
			int annotationsIdx = c.getColumnIndex(KEY_ANNOTATIONS);
			int captionIdx = c.getColumnIndex(KEY_CAPTION);
			
			// The cursor starts before the first row, so moveToNext visits every row; an empty
			// result gives an empty list, not null.
			while (c.moveToNext()) {
				PropertyProblemMedia ppm = new PropertyProblemMedia();
				
				ppm.setId(c.getString(idIdx));
				ppm.setPropertyItemMedia(c.getString(propertyItemMediaIdx));
				// Annotations and caption can come back null, as getContentValues may have stored
				// them empty.
				ppm.setAnnotations(c.getString(annotationsIdx));
				ppm.setCaption(c.getString(captionIdx));
				
				retVal.add(ppm);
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
	 * Get the ids of the annotated media rows for the given property item media id
	 * @param propertyItemMediaId
	 */
	public ArrayList<String> getIdsForPropertyItemMediaWithAnnotations(String propertyItemMediaId) {
		ArrayList<String> retVal = new ArrayList<String>();
		Cursor c = null;
		
		try {
			// IS NOT NULL excludes only SQL NULL, so a row whose annotations is an empty string
			// still counts as annotated.
			c = getDatabase().query(false, TABLE_NAME, new String[] {"id"}, KEY_PROPERTY_ITEM_MEDIA + " = ? AND " + KEY_ANNOTATIONS + " IS NOT NULL", new String[] {propertyItemMediaId}, null, null, null, null);
			
			int idIdx = c.getColumnIndex("id");
			
			while (c.moveToNext()) {
				retVal.add(c.getString(idIdx));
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
}
