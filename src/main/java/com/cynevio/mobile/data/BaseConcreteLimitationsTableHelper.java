/*
 * Requires subclasses of BaseTableHelper to provide getByLimitationIdAndPlaceId, which builds a
 * DomainBase from a JSON unit and may throw JSONException.
 */
package com.cynevio.mobile.data;

import com.cynevio.mobile.domain.DomainBase;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseConcreteLimitationsTableHelper extends BaseTableHelper {
    public abstract DomainBase getByLimitationIdAndPlaceId(JSONObject unit) throws JSONException;
}
