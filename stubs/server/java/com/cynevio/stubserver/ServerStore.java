// Stand-in for the app's REST server: the data it keeps and the answers of its /api/ paths.
package com.cynevio.stubserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the server keeps, loaded from the seed file and changed by the requests it answers.
 * Resources are kept flat, one collection per API resource name, in the camelCase shape the app
 * sends and reads in change states; GET properties/{id} nests them into the full property. Every
 * public method is synchronized, so the store can serve several connections at once.
 */
final class ServerStore {

    static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern(TIME_PATTERN, Locale.US).withZone(ZoneOffset.UTC);

    /** Metadata the app downloads as whole lists (MetadataHelper.updateAllData). */
    private static final List<String> METADATA = Arrays.asList("property-types", "room-types",
            "item-collections", "item-statuses", "items", "checklist-items", "problems", "significances",
            "specifications", "limitations", "inspection-statuses");

    /** Collection name to the resourceType the changes feed uses for it. */
    private static final Map<String, String> CHANGE_TYPES = new LinkedHashMap<>();

    static {
        CHANGE_TYPES.put("properties", "property");
        CHANGE_TYPES.put("problems", "problem");
        CHANGE_TYPES.put("limitations", "limitation");
        CHANGE_TYPES.put("property-rooms", "property-room");
        CHANGE_TYPES.put("property-items", "property-item");
        CHANGE_TYPES.put("property-room-items", "property-room-item");
        CHANGE_TYPES.put("property-problems", "property-problem");
        CHANGE_TYPES.put("property-problem-media", "property-problem-media");
        CHANGE_TYPES.put("property-item-specifications", "property-item-specification");
        CHANGE_TYPES.put("property-specifications", "property-specification");
        CHANGE_TYPES.put("property-images", "property-image");
        CHANGE_TYPES.put("property-room-images", "property-room-image");
        CHANGE_TYPES.put("property-item-media", "property-item-media");
        CHANGE_TYPES.put("property-limitations", "property-limitation");
        CHANGE_TYPES.put("property-room-limitations", "property-room-limitation");
        CHANGE_TYPES.put("property-item-limitations", "property-item-limitation");
    }

    /** Limitation link collection to the field naming its owner. */
    private static final Map<String, String> LINK_OWNERS = new HashMap<>();

    static {
        LINK_OWNERS.put("property-limitations", "property");
        LINK_OWNERS.put("property-room-limitations", "propertyRoom");
        LINK_OWNERS.put("property-item-limitations", "propertyItem");
    }

    /**
     * References {child collection, field, parent collection}; the ones the app's schema declares
     * ON DELETE CASCADE also cascade here. They lead every resource to its property.
     */
    private static final String[][] REFERENCES = {
            {"property-rooms", "property", "properties"},
            {"property-items", "property", "properties"},
            {"property-specifications", "property", "properties"},
            {"property-images", "property", "properties"},
            {"property-limitations", "property", "properties"},
            {"problems", "property", "properties"},
            {"limitations", "property", "properties"},
            {"property-room-items", "propertyRoom", "property-rooms"},
            {"property-room-items", "propertyItem", "property-items"},
            {"property-room-images", "propertyRoom", "property-rooms"},
            {"property-room-limitations", "propertyRoom", "property-rooms"},
            {"property-item-media", "propertyItem", "property-items"},
            {"property-problems", "propertyItem", "property-items"},
            {"property-item-specifications", "propertyItem", "property-items"},
            {"property-item-limitations", "propertyItem", "property-items"},
            {"property-problem-media", "propertyProblem", "property-problems"},
            {"property-problem-media", "propertyItemMedia", "property-item-media"},
    };

    private static final Set<String> INT_FIELDS = new HashSet<>(Arrays.asList("status", "significance",
            "repairCost", "inspectionStatus", "newProblemDisplayOrder"));
    private static final Set<String> BOOLEAN_FIELDS = new HashSet<>(Arrays.asList("active", "common",
            "onCover", "shared", "multiValue", "strict"));
    /** Local bookkeeping columns of the app's properties table that PUT properties also carries. */
    private static final Set<String> CLIENT_ONLY_PROPERTY_FIELDS = new HashSet<>(Arrays.asList(
            "lastChange", "SyncState", "LastSyncErrorDetails", "_lastPropertyChange"));
    /** Flat properties columns (as PUT sends them) to the keys of the nested "address". */
    private static final String[][] ADDRESS_FIELDS = {
            {"fullAddress", "fullAddress"}, {"addressStreet", "street"},
            {"addressStreetNumber", "streetNumber"}, {"addressRoute", "route"},
            {"addressSubpremise", "subpremise"}, {"addressCity", "city"}, {"addressState", "state"},
            {"addressPostalCode", "postalCode"}};

    private final Map<String, JSONObject> mUsers = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JSONObject>> mCollections = new HashMap<>();
    private final List<String> mDefaultLimitations = new ArrayList<>();
    private final JSONArray mSettings;
    private final JSONArray mAddressBook;
    private final JSONArray mPrototypeRooms;
    private final Map<String, List<JSONObject>> mChanges = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, String> mFileTypes = new HashMap<>();
    private final Map<String, JSONObject> mBuyers = new LinkedHashMap<>();
    private final List<JSONObject> mErrorLogs = new ArrayList<>();

    ServerStore(JSONObject seed) throws JSONException {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            mUsers.put(user.getString("email"), user);
        }
        for (String name : CHANGE_TYPES.keySet()) {
            mCollections.put(name, new LinkedHashMap<String, JSONObject>());
        }
        mCollections.put("device-info", new LinkedHashMap<String, JSONObject>());
        JSONObject metadata = seed.getJSONObject("metadata");
        for (String name : METADATA) {
            JSONArray rows = metadata.getJSONArray(name);
            if (!mCollections.containsKey(name)) {
                mCollections.put(name, new LinkedHashMap<String, JSONObject>());
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = normalize(name, rows.getJSONObject(i));
                put(name, row.getString("id"), row);
            }
        }
        JSONArray defaults = metadata.getJSONArray("default-limitations");
        for (int i = 0; i < defaults.length(); i++) {
            mDefaultLimitations.add(defaults.getString(i));
        }
        mSettings = seed.getJSONArray("settings");
        mAddressBook = seed.getJSONArray("addressBook");
        mPrototypeRooms = seed.getJSONArray("prototypeRooms");
        JSONArray properties = seed.getJSONArray("properties");
        for (int i = 0; i < properties.length(); i++) {
            storeNestedProperty(properties.getJSONObject(i));
        }
        JSONObject buyers = seed.optJSONObject("buyers");
        if (buyers != null) {
            for (Iterator<String> it = buyers.keys(); it.hasNext(); ) {
                String propertyId = it.next();
                JSONObject buyer = copy(buyers.getJSONObject(propertyId));
                buyer.put("property", propertyId);
                mBuyers.put(propertyId, buyer);
            }
        }
    }

    // ---------------------------------------------------------------- requests and replies

    /** One request to an /api/ path, as the dispatcher hands it over. */
    static final class Request {
        String method;
        List<String> segments;
        Map<String, String> query;
        byte[] body;
        String contentType;
        String accept;
        JSONObject user;
        String baseUrl;

        String segment(int index) {
            return index < segments.size() ? segments.get(index) : null;
        }
    }

    /** An answer: status, body and its type, plus extra headers. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        }

        static Reply error(int status, String message) {
            try {
                JSONObject error = new JSONObject().put("message", message);
                return json(status, new JSONObject().put("errors", new JSONArray().put(error)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        static Reply html(int status, String html) {
            return new Reply(status, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
    }

    private static Reply invalid(String field) {
        return Reply.error(422, "Value of [" + field + "] is null or invalid");
    }

    private static Reply notFound(String what) {
        return Reply.error(404, "Not found: " + what);
    }

    private static Reply methodNotAllowed(Request r) {
        return Reply.error(405, "Method " + r.method + " is not allowed on " + String.join("/", r.segments));
    }

    // ---------------------------------------------------------------- users

    /** The user whose email and password match, or null. */
    synchronized JSONObject authenticate(String email, String password) {
        JSONObject user = mUsers.get(email);
        return user != null && user.optString("password").equals(password) ? user : null;
    }

    synchronized JSONObject user(String email) {
        return mUsers.get(email);
    }

    // ---------------------------------------------------------------- /api/ dispatch

    synchronized Reply api(Request r) throws JSONException {
        String collection = r.segment(0);
        switch (collection) {
            case "properties":
                return properties(r);
            case "settings":
                return settings(r);
            case "user-details":
                return "GET".equals(r.method) && r.segments.size() == 1
                        ? Reply.json(200, copy(r.user.getJSONObject("details"))) : methodNotAllowed(r);
            case "error-log":
                return errorLog(r);
            case "default-limitations":
                return "GET".equals(r.method) && r.segments.size() == 1
                        ? Reply.json(200, new JSONArray(mDefaultLimitations)) : methodNotAllowed(r);
            case "property-rooms":
            case "property-items":
                if (r.segments.size() == 4 && "limitations".equals(r.segment(2))) {
                    String links = "property-rooms".equals(collection)
                            ? "property-room-limitations" : "property-item-limitations";
                    return link(r, links, r.segment(1), r.segment(3));
                }
                return resource(r, collection, r.segment(1), null);
            case "property-images":
            case "property-room-images":
                return image(r, collection);
            default:
                if (mCollections.containsKey(collection)) {
                    return resource(r, collection, r.segment(1), null);
                }
                return notFound(String.join("/", r.segments));
        }
    }

    /** GET list, or GET / PUT / DELETE one resource of a plain collection. */
    private Reply resource(Request r, String collection, String id, String propertyId)
            throws JSONException {
        int idIndex = propertyId == null ? 1 : 3;
        if (r.segments.size() == idIndex) {
            if (!"GET".equals(r.method)) {
                return methodNotAllowed(r);
            }
            JSONArray list = new JSONArray();
            for (JSONObject row : all(collection)) {
                // Org-wide problems and limitations only; property-specific ones are listed under
                // their property.
                boolean scoped = "problems".equals(collection) || "limitations".equals(collection);
                if (!scoped || equal(str(row, "property"), propertyId)) {
                    list.put(output(collection, row, r.baseUrl));
                }
            }
            return Reply.json(200, list);
        }
        if (r.segments.size() != idIndex + 1) {
            return notFound(String.join("/", r.segments));
        }
        switch (r.method) {
            case "GET": {
                JSONObject row = get(collection, id);
                if (row == null || (propertyId != null && !propertyId.equals(str(row, "property")))) {
                    return notFound(collection + "/" + id);
                }
                return Reply.json(200, output(collection, row, r.baseUrl));
            }
            case "PUT": {
                JSONObject body = jsonBody(r);
                if (body == null) {
                    return Reply.error(400, "The request body is not a JSON object");
                }
                if (propertyId != null) {
                    body.put("property", propertyId);
                }
                return upsert(r, collection, id, body);
            }
            case "DELETE":
                return delete(r, collection, id);
            default:
                return methodNotAllowed(r);
        }
    }

    /**
     * Creates or replaces one resource from a PUT body and records the change. A property item of
     * a shared item, or a property problem, that the property already has under another id is
     * answered 208 with the one the server keeps.
     */
    private Reply upsert(Request r, String collection, String id, JSONObject body) throws JSONException {
        JSONObject existing = get(collection, id);
        JSONObject state = existing != null ? copy(existing) : new JSONObject().put("id", id);
        merge(state, normalize(collection, body));
        state.put("id", id);
        if ("properties".equals(collection) && existing == null) {
            JSONObject address = state.optJSONObject("address");
            if (address == null || str(address, "fullAddress") == null) {
                return invalid("address");
            }
            for (String field : new String[] {"type", "inspectionTime", "inspectionStatus"}) {
                if (str(state, field) == null) {
                    return invalid(field);
                }
            }
        }
        if ("property-problems".equals(collection)) {
            String problem = str(state, "problem");
            if (problem == null || get("problems", problem) == null) {
                return invalid("problem");
            }
        }
        if (existing == null) {
            JSONObject kept = alreadyKept(collection, state);
            if (kept != null) {
                JSONObject reply = output(collection, kept, r.baseUrl);
                addChanges(reply, r.query, propertyOf(collection, kept));
                return Reply.json(208, reply);
            }
        }
        put(collection, id, state);
        String propertyId = propertyOf(collection, state);
        if (propertyId != null) {
            record(propertyId, existing == null ? "Create" : "Update", CHANGE_TYPES.get(collection), id,
                    changeState(collection, state));
        }
        JSONObject reply = output(collection, state, r.baseUrl);
        if ("property-item-specifications".equals(collection)) {
            reply.put("_sideEffects", new JSONObject().put("propertyItemSpecifications", defaultSpecifications(state)));
        }
        addChanges(reply, r.query, propertyId);
        return Reply.json(existing == null ? 201 : 200, reply);
    }

    /**
     * Setting a specification of a property item also gives the item its other specifications
     * that have a default value and no value yet. Returns those it created.
     */
    private JSONArray defaultSpecifications(JSONObject set) throws JSONException {
        JSONArray created = new JSONArray();
        JSONObject propertyItem = get("property-items", str(set, "propertyItem"));
        for (JSONObject spec : all("specifications")) {
            if (propertyItem == null || str(spec, "defaultValue") == null
                    || !equal(str(spec, "item"), str(propertyItem, "item"))) {
                continue;
            }
            boolean present = false;
            for (JSONObject other : all("property-item-specifications")) {
                present |= equal(str(other, "propertyItem"), str(set, "propertyItem"))
                        && equal(str(other, "specification"), str(spec, "id"));
            }
            if (!present) {
                String id = UUID.randomUUID().toString();
                JSONObject row = new JSONObject().put("id", id).put("specification", str(spec, "id"))
                        .put("propertyItem", str(set, "propertyItem")).put("value", str(spec, "defaultValue"));
                put("property-item-specifications", id, row);
                record(str(propertyItem, "property"), "Create", "property-item-specification", id, copy(row));
                created.put(copy(row));
            }
        }
        return created;
    }

    /** The resource the server already keeps for what a new one would duplicate, or null. */
    private JSONObject alreadyKept(String collection, JSONObject state) {
        if ("property-items".equals(collection)) {
            JSONObject item = get("items", str(state, "item"));
            if (item != null && item.optBoolean("shared")) {
                for (JSONObject other : all(collection)) {
                    if (equal(str(other, "item"), str(state, "item"))
                            && equal(str(other, "property"), str(state, "property"))) {
                        return other;
                    }
                }
            }
        } else if ("property-problems".equals(collection)) {
            for (JSONObject other : all(collection)) {
                if (equal(str(other, "problem"), str(state, "problem"))
                        && equal(str(other, "propertyItem"), str(state, "propertyItem"))) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * Deletes one resource and what cascades from it, and records the change. Deleting what is
     * already gone answers 200 too. A property is not dropped but set to status 50 (removed), which
     * the app's download takes as "delete it here".
     */
    private Reply delete(Request r, String collection, String id) throws JSONException {
        JSONObject existing = get(collection, id);
        if (existing == null) {
            return Reply.json(200, new JSONObject().put("id", id));
        }
        if ("properties".equals(collection)) {
            return Reply.json(200, setInspectionStatus(id, 50, r.query));
        }
        String propertyId = propertyOf(collection, existing);
        remove(collection, id);
        if (propertyId != null) {
            record(propertyId, "Delete", CHANGE_TYPES.get(collection), id, null);
        }
        JSONObject reply = new JSONObject().put("id", id);
        addChanges(reply, r.query, propertyId);
        return Reply.json(200, reply);
    }

    /** PUT / DELETE of a limitation linked to a property, room or item. */
    private Reply link(Request r, String links, String ownerId, String limitationId) throws JSONException {
        String ownerField = LINK_OWNERS.get(links);
        JSONObject existing = null;
        for (JSONObject row : all(links)) {
            if (equal(str(row, ownerField), ownerId) && equal(str(row, "limitation"), limitationId)) {
                existing = row;
            }
        }
        switch (r.method) {
            case "PUT": {
                if (get("limitations", limitationId) == null) {
                    return invalid("limitation");
                }
                JSONObject state = existing;
                int status = 200;
                if (state == null) {
                    state = new JSONObject().put("id", UUID.randomUUID().toString())
                            .put("limitation", limitationId).put(ownerField, ownerId);
                    put(links, state.getString("id"), state);
                    String propertyId = propertyOf(links, state);
                    if (propertyId != null) {
                        record(propertyId, "Create", CHANGE_TYPES.get(links), state.getString("id"), copy(state));
                    }
                    status = 201;
                }
                JSONObject reply = copy(state);
                addChanges(reply, r.query, propertyOf(links, state));
                return Reply.json(status, reply);
            }
            case "DELETE": {
                JSONObject key = new JSONObject().put("limitation", limitationId).put(ownerField, ownerId);
                String propertyId = existing != null ? propertyOf(links, existing) : null;
                if (existing != null) {
                    remove(links, existing.getString("id"));
                    if (propertyId != null) {
                        record(propertyId, "Delete", CHANGE_TYPES.get(links), existing.getString("id"), copy(key));
                    }
                }
                JSONObject reply = copy(key);
                addChanges(reply, r.query, propertyId);
                return Reply.json(200, reply);
            }
            default:
                return methodNotAllowed(r);
        }
    }

    // ---------------------------------------------------------------- properties

    private Reply properties(Request r) throws JSONException {
        int size = r.segments.size();
        String propertyId = r.segment(1);
        if (size == 1) {
            if ("GET".equals(r.method)) {
                JSONArray list = new JSONArray();
                for (JSONObject property : all("properties")) {
                    list.put(fullProperty(property.getString("id")));
                }
                return Reply.json(200, list);
            }
            return "POST".equals(r.method) ? createProperty(r) : methodNotAllowed(r);
        }
        if (size == 2) {
            if ("GET".equals(r.method)) {
                return get("properties", propertyId) != null ? Reply.json(200, fullProperty(propertyId))
                        : notFound("properties/" + propertyId);
            }
            return resource(r, "properties", propertyId, null);
        }
        String sub = r.segment(2);
        if (size == 4) {
            switch (sub) {
                case "problems":
                    return resource(r, "problems", r.segment(3), propertyId);
                case "specific-limitations":
                    return resource(r, "limitations", r.segment(3), propertyId);
                case "limitations":
                    return link(r, "property-limitations", propertyId, r.segment(3));
                case "inspection-status":
                    return inspectionStatus(r, propertyId, r.segment(3));
                default:
                    return notFound(String.join("/", r.segments));
            }
        }
        if (size != 3) {
            return notFound(String.join("/", r.segments));
        }
        if (get("properties", propertyId) == null) {
            return notFound("properties/" + propertyId);
        }
        if ("post-inspection".equals(sub)) {
            // The app's doPost writes no body, which the JVM's HttpURLConnection sends as a GET.
            if (!"GET".equals(r.method) && !"POST".equals(r.method)) {
                return methodNotAllowed(r);
            }
            return Reply.json(200, setInspectionStatus(propertyId, 30, r.query));
        }
        if (!"GET".equals(r.method)) {
            return methodNotAllowed(r);
        }
        switch (sub) {
            case "prototype-rooms":
                return Reply.json(200, new JSONArray(mPrototypeRooms.toString()));
            case "problems":
            case "specific-limitations":
                return resource(r, "problems".equals(sub) ? "problems" : "limitations", null, propertyId);
            case "changes": {
                long after = parseLong(r.query.get("after"), 0);
                return Reply.json(200, changesAfter(propertyId, after));
            }
            case "buyer": {
                JSONObject buyer = mBuyers.get(propertyId);
                return buyer != null ? Reply.json(200, copy(buyer))
                        : Reply.error(404, "No buyer is stored for property " + propertyId);
            }
            default:
                return notFound(String.join("/", r.segments));
        }
    }

    private Reply inspectionStatus(Request r, String propertyId, String statusId) throws JSONException {
        JSONObject property = get("properties", propertyId);
        if (!"PUT".equals(r.method)) {
            return methodNotAllowed(r);
        }
        if (property == null) {
            return invalid("property");
        }
        if (get("inspection-statuses", statusId) == null) {
            return invalid("inspectionStatus");
        }
        return Reply.json(200, setInspectionStatus(propertyId, Integer.parseInt(statusId), r.query));
    }

    /** Sets the status (recording an Update when it changes) and returns the full property. */
    private JSONObject setInspectionStatus(String propertyId, int status, Map<String, String> query)
            throws JSONException {
        JSONObject property = get("properties", propertyId);
        if (property.optInt("inspectionStatus") != status) {
            property.put("inspectionStatus", status);
            property.put("lastUpdated", TIME_FORMAT.format(Instant.now()));
            record(propertyId, "Update", "property", propertyId, changeState("properties", property));
        }
        JSONObject reply = fullProperty(propertyId);
        addChanges(reply, query, propertyId);
        return reply;
    }

    /**
     * POST properties {address, inspectionTime[, propertyType, propertyRooms]}. With a property
     * type the details are the poster's and the property is created (201). Without one the address
     * is looked up in the seed's address book: one match creates it from that record (201), several
     * units of one building answer 300 with the choices, no match answers 424 (no property data).
     */
    private Reply createProperty(Request r) throws JSONException {
        JSONObject body = jsonBody(r);
        if (body == null) {
            return Reply.error(400, "The request body is not a JSON object");
        }
        Object addressValue = body.opt("address");
        String address = addressValue instanceof JSONObject
                ? str((JSONObject) addressValue, "fullAddress") : str(body, "address");
        if (address == null || address.trim().isEmpty()) {
            return Reply.error(400, "An address is required");
        }
        address = address.trim();
        String inspectionTime = normalizeTime(str(body, "inspectionTime"));
        if (inspectionTime == null) {
            return Reply.error(400, "inspectionTime is missing or not an ISO-8601 date and time");
        }
        List<JSONObject> exact = new ArrayList<>();
        List<JSONObject> units = new ArrayList<>();
        for (int i = 0; i < mAddressBook.length(); i++) {
            JSONObject entry = mAddressBook.getJSONObject(i);
            if (addressKey(address).equals(addressKey(str(entry, "fullAddress")))) {
                exact.add(entry);
            } else if (addressKey(address).equals(addressKey(str(entry, "building")))) {
                units.add(entry);
            }
        }
        JSONObject record = exact.size() == 1 ? exact.get(0) : units.size() == 1 ? units.get(0) : null;
        String type = str(body, "propertyType");
        JSONArray rooms;
        if (type != null) {
            if (get("property-types", type) == null) {
                return Reply.error(400, "Unknown property type " + type);
            }
            rooms = body.optJSONArray("propertyRooms");
            if (rooms == null) {
                rooms = new JSONArray();
            }
        } else if (record != null) {
            type = str(record, "type");
            rooms = record.getJSONArray("rooms");
        } else if (units.size() > 1) {
            JSONArray choices = new JSONArray();
            for (JSONObject unit : units) {
                choices.put(addressOf(unit));
            }
            return Reply.json(300, choices);
        } else {
            return Reply.error(424, "No property records were found for " + address
                    + "; enter the property details");
        }
        for (int i = 0; i < rooms.length(); i++) {
            String roomType = str(rooms.getJSONObject(i), "type");
            if (roomType == null || get("room-types", roomType) == null) {
                return Reply.error(400, "Room " + (i + 1) + " has a missing or unknown room type");
            }
        }
        String propertyId = UUID.randomUUID().toString();
        String now = TIME_FORMAT.format(Instant.now());
        JSONObject addressJson = record != null ? addressOf(record) : parseAddress(address);
        JSONObject property = new JSONObject().put("id", propertyId).put("address", addressJson)
                .put("type", type).put("dateCreated", now).put("lastUpdated", now)
                .put("inspectionTime", inspectionTime).put("inspectionStatus", 10);
        put("properties", propertyId, property);
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject posted = rooms.getJSONObject(i);
            String roomType = posted.getString("type");
            String name = str(posted, "name");
            JSONObject room = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("name", name != null ? name : get("room-types", roomType).getString("name"))
                    .put("type", roomType).put("property", propertyId);
            put("property-rooms", room.getString("id"), room);
        }
        return Reply.json(201, fullProperty(propertyId));
    }

    private static JSONObject addressOf(JSONObject record) throws JSONException {
        JSONObject address = new JSONObject();
        for (String[] field : ADDRESS_FIELDS) {
            if (str(record, field[1]) != null) {
                address.put(field[1], str(record, field[1]));
            }
        }
        return address;
    }

    /** Splits "123 Main St, City, ST 12345" into the address parts the app keeps. */
    private static JSONObject parseAddress(String address) throws JSONException {
        JSONObject json = new JSONObject().put("fullAddress", address);
        String[] parts = address.split("\\s*,\\s*");
        json.put("street", parts[0]);
        Matcher street = Pattern.compile("^(\\d+[A-Za-z]?)\\s+(.+)$").matcher(parts[0]);
        if (street.matches()) {
            json.put("streetNumber", street.group(1)).put("route", street.group(2));
        }
        if (parts.length > 1) {
            json.put("city", parts[1]);
        }
        if (parts.length > 2) {
            Matcher stateZip = Pattern.compile("^([A-Za-z]{2})(?:\\s+(\\d{5}(?:-\\d{4})?))?$").matcher(parts[2]);
            if (stateZip.matches()) {
                json.put("state", stateZip.group(1)).put("postalCode", stateZip.group(2));
            }
        }
        return json;
    }

    private static String addressKey(String address) {
        return address == null ? "" : address.toLowerCase(Locale.US).replaceAll("[.,]", " ")
                .replaceAll("\\s+", " ").trim();
    }

    /** The property with its rooms, items and their parts nested, as GET properties/{id} answers. */
    private JSONObject fullProperty(String propertyId) throws JSONException {
        JSONObject property = copy(get("properties", propertyId));
        property.put("_lastPropertyChange", lastChange(propertyId));
        property.put("limitations", linkedLimitations("property-limitations", "property", propertyId));
        property.put("propertySpecifications", children("property-specifications", "property", propertyId));
        JSONArray images = new JSONArray();
        for (JSONObject image : all("property-images")) {
            if (propertyId.equals(str(image, "property"))) {
                images.put(image.getString("id"));
            }
        }
        property.put("images", images);
        JSONArray rooms = new JSONArray();
        for (JSONObject row : all("property-rooms")) {
            if (propertyId.equals(str(row, "property"))) {
                JSONObject room = copy(row);
                String roomId = room.getString("id");
                room.put("limitations", linkedLimitations("property-room-limitations", "propertyRoom", roomId));
                room.put("images", children("property-room-images", "propertyRoom", roomId));
                rooms.put(room);
            }
        }
        property.put("propertyRooms", rooms);
        JSONArray items = new JSONArray();
        for (JSONObject row : all("property-items")) {
            if (propertyId.equals(str(row, "property"))) {
                JSONObject item = copy(row);
                String itemId = item.getString("id");
                item.put("propertyRoomItems", children("property-room-items", "propertyItem", itemId));
                item.put("media", children("property-item-media", "propertyItem", itemId));
                JSONArray problems = children("property-problems", "propertyItem", itemId);
                for (int i = 0; i < problems.length(); i++) {
                    JSONObject problem = problems.getJSONObject(i);
                    problem.put("media", children("property-problem-media", "propertyProblem",
                            problem.getString("id")));
                }
                item.put("propertyProblems", problems);
                item.put("propertySpecifications",
                        children("property-item-specifications", "propertyItem", itemId));
                item.put("limitations", linkedLimitations("property-item-limitations", "propertyItem", itemId));
                items.put(item);
            }
        }
        property.put("propertyItems", items);
        return property;
    }

    private JSONArray children(String collection, String field, String parentId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject row : all(collection)) {
            if (parentId.equals(str(row, field))) {
                list.put(copy(row));
            }
        }
        return list;
    }

    private JSONArray linkedLimitations(String links, String field, String ownerId) {
        JSONArray ids = new JSONArray();
        for (JSONObject row : all(links)) {
            if (ownerId.equals(str(row, field))) {
                ids.put(str(row, "limitation"));
            }
        }
        return ids;
    }

    /** Stores a property given in the nested form of GET properties/{id} (the seed's form). */
    private void storeNestedProperty(JSONObject nested) throws JSONException {
        String propertyId = nested.getString("id");
        JSONObject property = copy(nested);
        for (String key : new String[] {"propertyRooms", "propertyItems", "limitations",
                "propertySpecifications", "images", "_lastPropertyChange"}) {
            property.remove(key);
        }
        put("properties", propertyId, normalize("properties", property));
        JSONArray rooms = nested.optJSONArray("propertyRooms");
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            JSONObject room = copy(rooms.getJSONObject(i));
            room.put("property", propertyId);
            String roomId = room.getString("id");
            storeLinks("property-room-limitations", "propertyRoom", roomId, room.optJSONArray("limitations"));
            storeParts("property-room-images", "propertyRoom", roomId, room.optJSONArray("images"));
            room.remove("limitations");
            room.remove("images");
            put("property-rooms", roomId, normalize("property-rooms", room));
        }
        JSONArray items = nested.optJSONArray("propertyItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = copy(items.getJSONObject(i));
            item.put("property", propertyId);
            String itemId = item.getString("id");
            put("property-items", itemId, normalize("property-items", item));
            storeParts("property-room-items", "propertyItem", itemId, item.optJSONArray("propertyRoomItems"));
            storeParts("property-item-media", "propertyItem", itemId, item.optJSONArray("media"));
            JSONArray problems = item.optJSONArray("propertyProblems");
            for (int j = 0; problems != null && j < problems.length(); j++) {
                JSONObject problem = problems.getJSONObject(j);
                storeParts("property-problem-media", "propertyProblem", problem.getString("id"),
                        problem.optJSONArray("media"));
                problem.remove("media");
            }
            storeParts("property-problems", "propertyItem", itemId, problems);
            storeParts("property-item-specifications", "propertyItem", itemId,
                    item.optJSONArray("propertySpecifications"));
            storeLinks("property-item-limitations", "propertyItem", itemId, item.optJSONArray("limitations"));
            for (String key : new String[] {"propertyRoomItems", "media", "propertyProblems",
                    "propertySpecifications", "limitations"}) {
                get("property-items", itemId).remove(key);
            }
        }
        storeLinks("property-limitations", "property", propertyId, nested.optJSONArray("limitations"));
        storeParts("property-specifications", "property", propertyId, nested.optJSONArray("propertySpecifications"));
        JSONArray images = nested.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            put("property-images", images.getString(i),
                    new JSONObject().put("id", images.getString(i)).put("property", propertyId));
        }
    }

    private void storeParts(String collection, String field, String parentId, JSONArray parts)
            throws JSONException {
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = copy(parts.getJSONObject(i));
            part.put(field, parentId);
            put(collection, part.getString("id"), normalize(collection, part));
        }
    }

    private void storeLinks(String links, String field, String ownerId, JSONArray limitationIds)
            throws JSONException {
        for (int i = 0; limitationIds != null && i < limitationIds.length(); i++) {
            String id = UUID.randomUUID().toString();
            put(links, id, new JSONObject().put("id", id).put("limitation", limitationIds.getString(i))
                    .put(field, ownerId));
        }
    }

    // ---------------------------------------------------------------- images and media

    /**
     * property-images / property-room-images: a multipart PUT stores the file (boundary from the
     * Content-Type, the other attributes from the query); a JSON PUT changes the attributes. GET
     * answers the raw bytes unless JSON is asked for.
     */
    private Reply image(Request r, String collection) throws JSONException {
        String id = r.segment(1);
        if (r.segments.size() == 2 && "PUT".equals(r.method) && r.contentType != null
                && r.contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            Multipart.Part part = Multipart.firstPart(r.body, r.contentType);
            if (part == null) {
                return Reply.error(400, "The multipart body holds no file part");
            }
            JSONObject attributes = new JSONObject();
            for (String key : new String[] {"property", "propertyRoom", "onCover", "name", "type"}) {
                if (r.query.containsKey(key)) {
                    attributes.put(key, r.query.get(key));
                }
            }
            if (part.filename != null) {
                attributes.put("filename", part.filename);
            }
            if (!attributes.has("type") && part.contentType != null) {
                attributes.put("type", part.contentType);
            }
            mFiles.put(collection + "/" + id, part.data);
            mFileTypes.put(collection + "/" + id, str(attributes, "type"));
            return upsert(r, collection, id, attributes);
        }
        if (r.segments.size() == 2 && "GET".equals(r.method)
                && (r.accept == null || !r.accept.toLowerCase(Locale.US).contains("json"))) {
            byte[] data = mFiles.get(collection + "/" + id);
            if (get(collection, id) == null || data == null) {
                return notFound("file of " + collection + "/" + id);
            }
            String type = mFileTypes.get(collection + "/" + id);
            return new Reply(200, data, type != null ? type : "application/octet-stream");
        }
        return resource(r, collection, id, null);
    }

    /** The upload and download URL of a property-item-media file on this server. */
    private static String mediaUrl(String baseUrl, String id) {
        return baseUrl + "/blob/" + java.net.URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    /** Raw PUT / GET of /blob/{id}, the signed-URL upload of property-item-media. */
    synchronized Reply blob(String method, String id, byte[] body, String contentType) throws JSONException {
        switch (method) {
            case "PUT":
                if (get("property-item-media", id) == null) {
                    return Reply.error(403, "No upload was granted for " + id);
                }
                mFiles.put("blob/" + id, body);
                mFileTypes.put("blob/" + id, contentType);
                return Reply.json(200, new JSONObject().put("id", id).put("size", body.length));
            case "GET":
                byte[] data = mFiles.get("blob/" + id);
                if (data == null) {
                    return notFound("blob/" + id);
                }
                String type = mFileTypes.get("blob/" + id);
                return new Reply(200, data, type != null ? type : "application/octet-stream");
            default:
                return Reply.error(405, "Method " + method + " is not allowed on blob/" + id);
        }
    }

    // ---------------------------------------------------------------- settings, logs

    private Reply settings(Request r) throws JSONException {
        if (!"GET".equals(r.method)) {
            return methodNotAllowed(r);
        }
        if (r.segments.size() == 2) {
            for (int i = 0; i < mSettings.length(); i++) {
                JSONObject setting = mSettings.getJSONObject(i);
                if (r.segment(1).equals(str(setting, "name"))) {
                    return Reply.json(200, copy(setting));
                }
            }
            return notFound("settings/" + r.segment(1));
        }
        String category = r.query.get("category");
        JSONArray list = new JSONArray();
        for (int i = 0; i < mSettings.length(); i++) {
            JSONObject setting = mSettings.getJSONObject(i);
            if (category == null || category.equals(str(setting, "category"))) {
                list.put(copy(setting));
            }
        }
        return Reply.json(200, list);
    }

    private Reply errorLog(Request r) throws JSONException {
        if (!"POST".equals(r.method)) {
            return methodNotAllowed(r);
        }
        JSONObject body = jsonBody(r);
        if (body == null || str(body, "details") == null) {
            return Reply.error(400, "An error log needs its details");
        }
        JSONObject entry = copy(body);
        entry.put("id", UUID.randomUUID().toString());
        entry.put("user", r.user.getString("email"));
        mErrorLogs.add(entry);
        return Reply.json(201, copy(entry));
    }

    // ---------------------------------------------------------------- changes feed

    /** Appends a change to the property's feed; its id is the next of that property's sequence. */
    private long record(String propertyId, String operation, String resourceType, String resourceId,
                        JSONObject state) throws JSONException {
        List<JSONObject> changes = mChanges.get(propertyId);
        if (changes == null) {
            changes = new ArrayList<>();
            mChanges.put(propertyId, changes);
        }
        long id = changes.size() + 1;
        changes.add(new JSONObject().put("id", id).put("operation", operation)
                .put("resourceType", resourceType).put("resourceId", resourceId)
                .put("state", state != null ? state : JSONObject.NULL)
                .put("dateCreated", TIME_FORMAT.format(Instant.now())));
        return id;
    }

    private long lastChange(String propertyId) {
        List<JSONObject> changes = mChanges.get(propertyId);
        return changes == null ? 0 : changes.size();
    }

    private JSONArray changesAfter(String propertyId, long after) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> changes = mChanges.get(propertyId);
        for (int i = 0; changes != null && i < changes.size(); i++) {
            if (changes.get(i).getLong("id") > after) {
                list.put(copy(changes.get(i)));
            }
        }
        return list;
    }

    /** With includePropertyChangesAfter=N, adds the property's latest change id and changes after N. */
    private void addChanges(JSONObject reply, Map<String, String> query, String propertyId)
            throws JSONException {
        String after = query.get("includePropertyChangesAfter");
        if (after != null && propertyId != null) {
            reply.put("_lastPropertyChange", lastChange(propertyId));
            reply.put("_propertyChanges", changesAfter(propertyId, parseLong(after, 0)));
        }
    }

    /** The state a change carries: a property whole (with its lists, as a Create needs it). */
    private JSONObject changeState(String collection, JSONObject state) throws JSONException {
        if ("properties".equals(collection)) {
            JSONObject property = fullProperty(state.getString("id"));
            property.remove("_lastPropertyChange");
            return property;
        }
        return copy(state);
    }

    // ---------------------------------------------------------------- accessors for tests

    synchronized JSONObject resourceForTest(String collection, String id) throws JSONException {
        JSONObject row = get(collection, id);
        if (row == null) {
            return null;
        }
        return "properties".equals(collection) ? fullProperty(id) : copy(row);
    }

    synchronized List<JSONObject> resourcesForTest(String collection) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : all(collection)) {
            list.add(resourceForTest(collection, row.getString("id")));
        }
        return list;
    }

    synchronized List<JSONObject> errorLogs() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : mErrorLogs) {
            list.add(copy(entry));
        }
        return list;
    }

    synchronized JSONObject buyer(String propertyId) throws JSONException {
        JSONObject buyer = mBuyers.get(propertyId);
        return buyer != null ? copy(buyer) : null;
    }

    synchronized void storeBuyer(String propertyId, JSONObject buyer) throws JSONException {
        JSONObject stored = copy(buyer);
        stored.put("property", propertyId);
        mBuyers.put(propertyId, stored);
    }

    synchronized byte[] file(String collection, String id) {
        byte[] data = mFiles.get(collection + "/" + id);
        return data != null ? data.clone() : null;
    }

    /**
     * A change made on the server side: applied to the store, then appended to the property's
     * feed. Create / Update store the state (camelCase, as the feed carries it); Delete removes the
     * resource, or for a limitation link the one matching the state's limitation and owner.
     */
    synchronized long recordChange(String propertyId, String operation, String resourceType,
                                   String resourceId, JSONObject state) throws JSONException {
        String collection = null;
        for (Map.Entry<String, String> entry : CHANGE_TYPES.entrySet()) {
            if (entry.getValue().equals(resourceType)) {
                collection = entry.getKey();
            }
        }
        if (collection == null) {
            throw new IllegalArgumentException("Unknown resourceType " + resourceType);
        }
        JSONObject changeState = null;
        if ("Delete".equals(operation)) {
            String ownerField = LINK_OWNERS.get(collection);
            if (ownerField != null && state != null) {
                for (JSONObject row : all(collection)) {
                    if (equal(str(row, ownerField), str(state, ownerField))
                            && equal(str(row, "limitation"), str(state, "limitation"))) {
                        resourceId = row.getString("id");
                    }
                }
                changeState = copy(state);
            }
            remove(collection, resourceId);
        } else if ("properties".equals(collection) && "Create".equals(operation) && state != null
                && state.has("propertyRooms")) {
            JSONObject nested = copy(state);
            nested.put("id", resourceId);
            storeNestedProperty(nested);
            changeState = changeState(collection, get(collection, resourceId));
        } else if ("Create".equals(operation) || "Update".equals(operation)) {
            JSONObject existing = get(collection, resourceId);
            JSONObject stored = existing != null ? copy(existing) : new JSONObject().put("id", resourceId);
            merge(stored, normalize(collection, state != null ? state : new JSONObject()));
            stored.put("id", resourceId);
            put(collection, resourceId, stored);
            changeState = changeState(collection, stored);
        } else {
            throw new IllegalArgumentException("Unknown operation " + operation);
        }
        return record(propertyId, operation, resourceType, resourceId, changeState);
    }

    synchronized String propertyAddress(String propertyId) {
        JSONObject property = get("properties", propertyId);
        JSONObject address = property != null ? property.optJSONObject("address") : null;
        return address != null ? str(address, "fullAddress") : null;
    }

    /** The full property plus lookups the report page needs, or null when it does not exist. */
    synchronized JSONObject reportData(String propertyId) throws JSONException {
        if (get("properties", propertyId) == null) {
            return null;
        }
        JSONObject data = new JSONObject().put("property", fullProperty(propertyId));
        for (String collection : new String[] {"property-types", "room-types", "item-statuses", "problems",
                "significances", "specifications", "limitations", "inspection-statuses"}) {
            JSONObject byId = new JSONObject();
            for (JSONObject row : all(collection)) {
                byId.put(row.getString("id"), copy(row));
            }
            data.put(collection, byId);
        }
        return data;
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject get(String collection, String id) {
        Map<String, JSONObject> rows = mCollections.get(collection);
        return rows != null && id != null ? rows.get(id) : null;
    }

    private List<JSONObject> all(String collection) {
        Map<String, JSONObject> rows = mCollections.get(collection);
        return rows != null ? new ArrayList<>(rows.values()) : new ArrayList<JSONObject>();
    }

    private void put(String collection, String id, JSONObject row) {
        mCollections.get(collection).put(id, row);
    }

    /** Removes a resource, what references it with ON DELETE CASCADE, and any stored file. */
    private void remove(String collection, String id) {
        if (mCollections.get(collection).remove(id) == null) {
            return;
        }
        mFiles.remove(collection + "/" + id);
        if ("property-item-media".equals(collection)) {
            mFiles.remove("blob/" + id);
        }
        for (String[] reference : REFERENCES) {
            if (reference[2].equals(collection)) {
                for (JSONObject child : all(reference[0])) {
                    if (id.equals(str(child, reference[1]))) {
                        remove(reference[0], str(child, "id"));
                    }
                }
            }
        }
    }

    /** The property a resource belongs to, following its references; null when unknown. */
    private String propertyOf(String collection, JSONObject row) {
        if ("properties".equals(collection)) {
            return str(row, "id");
        }
        for (String[] reference : REFERENCES) {
            if (reference[0].equals(collection)) {
                JSONObject parent = get(reference[2], str(row, reference[1]));
                if (parent != null) {
                    String propertyId = propertyOf(reference[2], parent);
                    if (propertyId != null) {
                        return propertyId;
                    }
                }
            }
        }
        return null;
    }

    /** The resource as answered to GET / PUT; property-item-media also carries its file URL. */
    private JSONObject output(String collection, JSONObject row, String baseUrl) throws JSONException {
        if ("properties".equals(collection)) {
            return fullProperty(row.getString("id"));
        }
        JSONObject json = copy(row);
        if ("property-item-media".equals(collection)) {
            json.put("url", mediaUrl(baseUrl, row.getString("id")));
        }
        return json;
    }

    /**
     * The stored shape of a posted resource: the app's property columns folded into "address",
     * its local bookkeeping columns dropped, integer and boolean fields typed.
     */
    private static JSONObject normalize(String collection, JSONObject body) throws JSONException {
        JSONObject json = copy(body);
        if ("properties".equals(collection)) {
            for (String field : CLIENT_ONLY_PROPERTY_FIELDS) {
                json.remove(field);
            }
            JSONObject address = null;
            for (String[] field : ADDRESS_FIELDS) {
                if (json.has(field[0])) {
                    if (address == null) {
                        address = new JSONObject();
                    }
                    address.put(field[1], json.remove(field[0]));
                }
            }
            if (address != null) {
                json.put("address", address);
            }
            String time = str(json, "inspectionTime");
            if (time != null && normalizeTime(time) != null) {
                json.put("inspectionTime", normalizeTime(time));
            }
        }
        for (Iterator<String> it = copy(json).keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.get(key);
            if (INT_FIELDS.contains(key) && value instanceof String) {
                try {
                    json.put(key, Integer.parseInt(((String) value).trim()));
                } catch (NumberFormatException e) {
                    // Kept as sent.
                }
            } else if (INT_FIELDS.contains(key) && value instanceof Number) {
                json.put(key, ((Number) value).intValue());
            } else if (BOOLEAN_FIELDS.contains(key) && value instanceof Number) {
                json.put(key, ((Number) value).intValue() != 0);
            } else if (BOOLEAN_FIELDS.contains(key) && value instanceof String) {
                String text = ((String) value).trim();
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                    json.put(key, true);
                } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                    json.put(key, false);
                }
            }
        }
        return json;
    }

    /** The server's form of a date-time (UTC, milliseconds); a time without offset is UTC. */
    static String normalizeTime(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        try {
            return TIME_FORMAT.format(Instant.parse(text));
        } catch (DateTimeParseException e) {
            // Try the next form.
        }
        try {
            return TIME_FORMAT.format(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            // Try the next form.
        }
        try {
            return TIME_FORMAT.format(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JSONObject jsonBody(Request r) {
        try {
            return new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static void merge(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = source.get(key);
            if (value instanceof JSONObject && target.optJSONObject(key) != null) {
                merge(target.getJSONObject(key), (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }

    static JSONObject copy(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }

    /** The value as text; null when absent or JSON null (optString would give "" or "null"). */
    static String str(JSONObject json, String key) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static long parseLong(String text, long fallback) {
        try {
            return text != null ? Long.parseLong(text.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The first part of a multipart/form-data body, as the app's image upload sends it. */
    static final class Multipart {
        static final class Part {
            String filename;
            String contentType;
            byte[] data;
        }

        static Part firstPart(byte[] body, String contentType) {
            Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (body == null || !boundaryMatcher.find()) {
                return null;
            }
            byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] closing = ("\r\n--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            if (start < 0) {
                return null;
            }
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                return null;
            }
            int dataEnd = indexOf(body, closing, headersEnd + 4);
            if (dataEnd < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Part part = new Part();
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                part.filename = filename.group(1);
            }
            Matcher type = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)").matcher(headers);
            if (type.find()) {
                part.contentType = type.group(1);
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
            return part;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
