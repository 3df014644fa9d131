/*
 * Links problems to property items and rooms in the "property_problems" table and maintains each
 * link's comma-separated location list. The single and batch inserts and updates build
 * ContentValues and go through ResourceManager. The batch methods take parallel lists matched by
 * index. mergeLocationsAndUpdateAll reads each row's stored location through
 * PropertyProblemsTableHelper, merges it with the new CSV ignoring case, and writes every merged
 * value back in one updateAll. The static helpers split, deduplicate and rejoin location strings.
 */
package com.cynevio.mobile.manager;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.data.PropertyProblemsTableHelper;
import com.cynevio.mobile.data.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import junit.framework.Assert;

public class PropertyProblemManager {

  private ResourceManager mResourceManager;

  @Inject
  public PropertyProblemManager(ResourceManager resourceManager) {
    mResourceManager = Preconditions.checkNotNull(resourceManager);
  }

  /**
   * The i-th location belongs to the i-th problem. Item and room are shared by every row, a null
   * location is allowed, and the result is whatever IDs insertAll returns.
   */
  public ArrayList<String> addAllPropertyProblems(List<String> problemIds,
                                                  String propertyItemId,
                                                  String propertyRoomId,
                                                  List<String> locationList) {
    // junit's Assert throws whatever the JVM assertion setting, so mismatched list lengths always
    // fail here.
    Assert.assertEquals(problemIds.size(), locationList.size());
    Preconditions.checkNotNull(propertyItemId);
    Preconditions.checkNotNull(propertyRoomId);

    ArrayList<ContentValues> values = new ArrayList<>();
    for (int i = 0; i < problemIds.size(); ++i) {
      final String problemId = problemIds.get(i);
      final String location = locationList.get(i);
      // Every problem ID is checked before insertAll runs, so a single null ID means no rows are
      // inserted.
      Preconditions.checkNotNull(problemId);

      values.add(createContentValues(propertyItemId, propertyRoomId, problemId, location));
    }

    return mResourceManager.insertAll("property_problems", values);
  }

  @NonNull
  private ContentValues createContentValues(String propertyItemId, String propertyRoomId, String problemId, String location) {
    final ContentValues object = new ContentValues();
    object.put("problem", problemId);
    object.put("property_item", propertyItemId);
    object.put("property_room", propertyRoomId);
    object.put("location", location);
    return object;
  }

  public String addPropertyProblem(
      String problemId, String propertyItemId, String propertyRoomId, String location) {
    Preconditions.checkNotNull(problemId);
    Preconditions.checkNotNull(propertyItemId);
    Preconditions.checkNotNull(propertyRoomId);

    ContentValues values = createContentValues(propertyItemId, propertyRoomId, problemId, location);

    return mResourceManager.insert("property_problems", values);
  }

  /**
   * Points an existing link at a different problem, leaving item, room and location unchanged.
   */
  public boolean editPropertyProblem(String propertyProblemId, String problemId) {
    Preconditions.checkNotNull(propertyProblemId);
    Preconditions.checkNotNull(problemId);

    ContentValues values = new ContentValues();
    values.put("problem", problemId);

    return mResourceManager.update(
        "property_problems", propertyProblemId, values);
  }

  /**
   * Builds one ContentValues per ID in the same order, so updateAll gets IDs and values aligned by
   * index. Null IDs fail before any update is made.
   */
  public ArrayList<String> setLocationAll(ArrayList<String> propertyProblemIds,
                                          ArrayList<String> locationList) {
    Assert.assertEquals(propertyProblemIds.size(), locationList.size());

    ArrayList<ContentValues> valuesList = new ArrayList<>(propertyProblemIds.size());
    for (int i = 0; i < propertyProblemIds.size(); ++i) {
      final String propertyProblemId = propertyProblemIds.get(i);
      final String location = locationList.get(i);
      Preconditions.checkNotNull(propertyProblemId);

      ContentValues values = new ContentValues();
      values.put("location", location);

      valuesList.add(values);
    }

    ArrayList<String> result = mResourceManager.updateAll("property_problems",
         propertyProblemIds, valuesList);
    return result;
  }

  /**
   * A null or empty CSV skips all reads and writes. Either way the method returns the list of IDs
   * it was given.
   */
  public ArrayList<String> mergeLocationsAndUpdateAll(ArrayList<String> propertyProblemIds,
                                                      String locationsCSV) {
     ArrayList<String> locationsList = new ArrayList<>(propertyProblemIds.size());
    if(validLocationsToMerge(locationsCSV)) {
      for (String id : propertyProblemIds) {
        locationsList.add(mergeLocationWithPrevValueFromDB(id, locationsCSV));
      }
      setLocationAll(propertyProblemIds, locationsList);
    }
    return propertyProblemIds;
  }

  private boolean validLocationsToMerge(String locationsCSV) {
    return locationsCSV !=  null && locationsCSV.length() > 0;
  }

  public boolean setLocation(String propertyProblemId, String location) {
    Preconditions.checkNotNull(propertyProblemId);

    ContentValues values = new ContentValues();
    values.put("location", location);

    return mResourceManager.update(
        "property_problems", propertyProblemId, values);
  }

  /**
   * Creates a new table helper on each call. If the stored value is null, empty or only
   * whitespace, the proposed location is returned unchanged without merging.
   */
  public static String mergeLocationWithPrevValueFromDB(String propertyProblemId,
                                                      String location){
    PropertyProblemsTableHelper ppth = new PropertyProblemsTableHelper();
    String dbLocations =  ppth.getLocationForExistingProblem(propertyProblemId);
    return dbLocations != null && !dbLocations.trim().isEmpty()
        ? mergeLocationWithPrevValue(dbLocations, location) : location;
  }

  /**
   * If ", " appears anywhere, the string is split only at ", ". For example, "Kitchen, Hall,Attic"
   * splits into "Kitchen" and "Hall,Attic". String.split drops trailing empty pieces, so
   * "Kitchen," gives just "Kitchen".
   */
  public static void splitAndAddAllLocations(ArrayList<String> resultLocations, String array) {
    String splitDelimiter = ",";
    if(array.contains(", "))
      splitDelimiter = ", ";

    resultLocations.addAll(Arrays.asList(array.split(splitDelimiter)));
  }

  /**
   * Returns the old location when both strings are exactly equal. Otherwise returns the union of
   * both lists without duplicates. E.g. "Kitchen, Hall" with "hall,Attic" gives Kitchen, Hall and
   * Attic, in set order.
   */
  public static String mergeLocationWithPrevValue(@NonNull String oldLocation,
                                            @NonNull String proposedLocation) {
    // The exact-match shortcut is case-sensitive, so "Hall" and "hall" still go through the merge,
    // which then keeps a single entry.
    if(oldLocation.equals(proposedLocation) ){
      return  oldLocation;
    }
    ArrayList<String> resultLocations = new ArrayList<>();
    // The old value is added first. HashSet.add leaves an existing equal element in place, so on a
    // case-only duplicate the old spelling survives.
    splitAndAddAllLocations(resultLocations, oldLocation);
    splitAndAddAllLocations(resultLocations, proposedLocation);

    return extractUniqueLocationsFromListAsString(resultLocations);
  }

  /**
   * Entries are trimmed before being compared. The output follows HashSet iteration order, not the
   * order of the input.
   */
  public static String extractUniqueLocationsFromListAsString(Collection<String> locationList) {
    Set<UniqueString> finalLocationSet = new HashSet<>();
    for (String location : locationList) {
      finalLocationSet.add(new UniqueString(location.trim()));
    }
    return convertCollectionToString(finalLocationSet);
  }

  /**
   * Appends each element's toString followed by ", " and then removes the final separator. For
   * example, A and B give "A, B, ", which becomes "A, B". An empty collection gives "".
   */
  public static <T>  String convertCollectionToString(Collection<T> locationList){
    StringBuilder result = new StringBuilder();
    String separator = ", ";
    for (T listValue : locationList) {
      result.append(String.format("%s%s", listValue.toString(), separator));
    }
    // remove last separator
    if (result.length() != 0) {
      result.delete(result.length() - separator.length(), result.length());
    }

    return result.toString();
  }

  /**
   * Wraps a string so that equals and hashCode both use its lowercase form, so a HashSet treats
   * "Hall" and "hall" as one entry, while toString still returns the spelling as stored.
   */
  private static class UniqueString {
    String value;

    UniqueString(String value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      UniqueString that = (UniqueString) o;

      if (value != null ? !value.toLowerCase().equals(that.value == null ? null : that.value.toLowerCase()) : that.value != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return value != null ? value.toLowerCase().hashCode() : 0;
    }

    @Override
    public String toString() {
      return value;
    }
  }
}
