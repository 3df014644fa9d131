/*
 * Represents a property with a full address string, address parts, a type, creation and update
 * times, an inspection time and status, and a list of images. buildFromJSON is the only code here
 * that fills mImages. It reads a JSON object with a nested address object, requiring some keys and
 * tolerating the absence of others. Setters let callers change every field except the images
 * afterwards. toString prints the address, type, time and status fields but not the images, the
 * summary or the last change.
 */
package com.cynevio.mobile.domain;

import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business object model for a property.
 */
public class Property extends DomainBase {

    // Address in string format
    private String mFullAddress;

    /**
     * Address parts, each filled from the nested address object through Utility.getStringOrNull in
     * buildFromJSON.
     */
    private String mAddressStreet;
    private String mAddressStreetNumber;
    private String mAddressRoute;
    private String mSubpremise;
    private String mAddressCity;
    private String mAddressState;
    private String mAddressPostalCode;

    private String mType;

    /**
     * Kept as the raw strings that buildFromJSON reads from JSON.
     */
    private String mDateCreated;
    private String mLastUpdated;
    private String mInspectionTime;
    /**
     * A numeric status read with getLong, unlike the string-valued time fields around it.
     */
    private long mInspectionStatus;
    /**
     * buildFromJSON reads neither this summary nor mLastChange, so they stay null and 0 until
     * their setters are called.
     */
    private String mInspectionSummary;

    private long mLastChange;

    /**
     * Set only by buildFromJSON, so a Property made with the no-argument constructor has a null
     * list here.
     */
    private List<String> mImages;

    /**
     * Returns the same field as getFullAddress.
     */
    @Deprecated
    public String getAddress() {
        return mFullAddress;
    }

    public String getFullAddress() {
        return mFullAddress;
    }

    public void setFullAddress(String fullAddress) {
        mFullAddress = fullAddress;
    }

    public String getAddressStreet() { return mAddressStreet; }

    public void setAddressStreet(String addressStreet) {
        mAddressStreet = addressStreet;
    }

    public String getAddressStreetNumber() {
        return mAddressStreetNumber;
    }

    public void setAddressStreetNumber(String addressStreetNumber) {
        mAddressStreetNumber = addressStreetNumber;
    }

    public String getAddressRoute() {
        return mAddressRoute;
    }

    public void setAddressRoute(String addressRoute) {
        mAddressRoute = addressRoute;
    }

    public String getAddressCity() {
        return mAddressCity;
    }

    public void setAddressCity(String addressCity) {
        mAddressCity = addressCity;
    }

    public String getAddressSubpremise() {
        return mSubpremise;
    }

    public void setAddressSubpremise(String subpremise) { mSubpremise = subpremise; }

    public String getAddressState() {
        return mAddressState;
    }

    public void setAddressState(String addressState) {
        mAddressState = addressState;
    }

    public String getAddressPostalCode() {
        return mAddressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        mAddressPostalCode = addressPostalCode;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(String dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public String getInspectionTime() {
        return mInspectionTime;
    }

    public void setInspectionTime(String inspectionTime) {
        mInspectionTime = inspectionTime;
    }

    public long getInspectionStatus() {
        return mInspectionStatus;
    }

    public void setInspectionStatus(long inspectionStatus) {
        mInspectionStatus = inspectionStatus;
    }

    public String getInspectionSummary() {
        return mInspectionSummary;
    }

    public void setInspectionSummary(String inspectionSummary) {
        mInspectionSummary = inspectionSummary;
    }

    public long getLastChange() {
        return mLastChange;
    }

    public void setLastChange(long lastChange) {
        mLastChange = lastChange;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this Property.
     */
    public List<String> getImages() {
        return mImages;
    }

    /**
     * Keys read with getString, getJSONObject, getLong or getJSONArray are required. If id,
     * address, address.fullAddress, type, inspectionTime, inspectionStatus or images is missing or
     * of the wrong kind, org.json throws JSONException and no Property is returned.
     */
    public static Property buildFromJSON(JSONObject obj) throws JSONException {
        Property property = new Property();
        property.mId = obj.getString("id");
        JSONObject addr = obj.getJSONObject("address");

        property.mFullAddress = addr.getString("fullAddress");

        property.mAddressStreet = Utility.getStringOrNull(addr, "street");
        property.mAddressStreetNumber = Utility.getStringOrNull(addr, "streetNumber");
        property.mAddressRoute = Utility.getStringOrNull(addr, "route");
        property.mSubpremise = Utility.getStringOrNull(addr, "subpremise");
        property.mAddressCity = Utility.getStringOrNull(addr, "city");
        property.mAddressState = Utility.getStringOrNull(addr, "state");
        property.mAddressPostalCode = Utility.getStringOrNull(addr, "postalCode");

        property.mType = obj.getString("type");

        // optString returns an empty string instead of throwing when the key is absent, so these
        // two dates are optional and never null.
        property.mDateCreated = obj.optString("dateCreated");
        property.mLastUpdated = obj.optString("lastUpdated");

        property.mInspectionTime = obj.getString("inspectionTime");
        property.mInspectionStatus = obj.getLong("inspectionStatus");

        JSONArray imageArray = obj.getJSONArray("images");
        // Sized to the array length. Each element is read with getString, so an array of three
        // strings yields a list of three in the same order.
        property.mImages = new ArrayList<>(imageArray.length());

        for (int i = 0; i < imageArray.length(); i++) {
            property.mImages.add(imageArray.getString(i));
        }

        return property;
    }

    @Override
    public String toString() {
        return "Property{" +
                "mFullAddress='" + mFullAddress + '\'' +
                ", mAddressStreet='" + mAddressStreet + '\'' +
                ", mAddressStreetNumber='" + mAddressStreetNumber + '\'' +
                ", mAddressRoute='" + mAddressRoute + '\'' +
                ", mSubpremise='" + mSubpremise + '\'' +
                ", mAddressCity='" + mAddressCity + '\'' +
                ", mAddressState='" + mAddressState + '\'' +
                ", mAddressPostalCode='" + mAddressPostalCode + '\'' +
                ", mId=" + mId +
                ", mType=" + mType +
                ", mDateCreated='" + mDateCreated + '\'' +
                ", mLastUpdated='" + mLastUpdated + '\'' +
                ", mInspectionTime='" + mInspectionTime + '\'' +
                ", mInspectionStatus=" + mInspectionStatus +
                '}';
    }
}
