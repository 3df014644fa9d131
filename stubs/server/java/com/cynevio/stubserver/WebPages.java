// Stand-in for the app's REST server: the HTML pages its WebViews load (report preview, buyer info).
package com.cynevio.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two web pages: the report of a property (PreviewReportActivity loads /report/show/{id}) and
 * the buyer form (BuyerInformationActivity loads /buyer-info/?property={id}/ and registers the
 * HHZApp.okButtonClicked / cancelButtonClicked callbacks).
 */
final class WebPages {

    private WebPages() {
    }

    /**
     * The report built from ServerStore.reportData: address, details, rooms, items, concerns, and a
     * link to its PDF when downloadUrl is given.
     */
    static String report(JSONObject data, String downloadUrl) throws JSONException {
        JSONObject property = data.getJSONObject("property");
        JSONObject address = property.getJSONObject("address");
        StringBuilder html = new StringBuilder();
        String fullAddress = ServerStore.str(address, "fullAddress");
        head(html, "Inspection Report - " + fullAddress);
        html.append("<h1>Inspection Report</h1>\n");
        html.append("<p class=\"address\">").append(esc(fullAddress)).append("</p>\n");
        if (downloadUrl != null) {
            html.append("<p><a class=\"download\" href=\"").append(esc(downloadUrl)).append("\">Download PDF</a></p>\n");
        }
        html.append("<p>Property type: ").append(esc(name(data, "property-types", property.opt("type"))))
                .append("<br>Inspection time: ").append(esc(ServerStore.str(property, "inspectionTime")))
                .append("<br>Status: ").append(esc(name(data, "inspection-statuses", property.opt("inspectionStatus"))))
                .append("</p>\n");
        String summary = ServerStore.str(property, "inspectionSummary");
        if (summary != null) {
            html.append("<h2>Summary</h2>\n<p class=\"summary\">").append(esc(summary)).append("</p>\n");
        }

        JSONArray specs = property.getJSONArray("propertySpecifications");
        if (specs.length() > 0) {
            html.append("<h2>Property Details</h2>\n<table class=\"specifications\">\n");
            for (int i = 0; i < specs.length(); i++) {
                JSONObject spec = specs.getJSONObject(i);
                html.append("<tr><th>").append(esc(name(data, "specifications", spec.opt("specification"))))
                        .append("</th><td>").append(esc(ServerStore.str(spec, "value"))).append("</td></tr>\n");
            }
            html.append("</table>\n");
        }
        limitations(html, data, property.getJSONArray("limitations"), "Inspection Limitations");

        JSONArray items = property.getJSONArray("propertyItems");
        html.append("<h2>Rooms</h2>\n");
        JSONArray rooms = property.getJSONArray("propertyRooms");
        for (int r = 0; r < rooms.length(); r++) {
            JSONObject room = rooms.getJSONObject(r);
            String roomId = room.getString("id");
            html.append("<div class=\"room\" id=\"room-").append(esc(roomId)).append("\">\n<h3>")
                    .append(esc(ServerStore.str(room, "name"))).append(" <small>(")
                    .append(esc(name(data, "room-types", room.opt("type")))).append(")</small></h3>\n");
            String description = ServerStore.str(room, "description");
            if (description != null && !description.isEmpty()) {
                html.append("<p>").append(esc(description)).append("</p>\n");
            }
            limitations(html, data, room.getJSONArray("limitations"), null);
            html.append("<table class=\"items\">\n<tr><th>Item</th><th>Status</th><th>Concerns</th></tr>\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject roomItem = roomItem(item, roomId);
                if (roomItem == null) {
                    continue;
                }
                html.append("<tr><td>").append(esc(ServerStore.str(item, "name"))).append("</td><td>")
                        .append(esc(name(data, "item-statuses", roomItem.opt("status")))).append("</td><td>");
                JSONArray problems = item.getJSONArray("propertyProblems");
                for (int p = 0; p < problems.length(); p++) {
                    JSONObject problem = problems.getJSONObject(p);
                    String problemRoom = ServerStore.str(problem, "propertyRoom");
                    if (problemRoom == null || problemRoom.equals(roomId)) {
                        html.append("<div class=\"concern\">").append(concern(data, problem)).append("</div>");
                    }
                }
                html.append("</td></tr>\n");
            }
            html.append("</table>\n</div>\n");
        }

        html.append("<h2>Concerns</h2>\n");
        List<JSONObject> concerns = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONArray problems = items.getJSONObject(i).getJSONArray("propertyProblems");
            for (int p = 0; p < problems.length(); p++) {
                concerns.add(new JSONObject().put("item", items.getJSONObject(i)).put("problem", problems.getJSONObject(p)));
            }
        }
        Collections.sort(concerns, (a, b) -> Integer.compare(significance(data, a), significance(data, b)));
        if (concerns.isEmpty()) {
            html.append("<p>No concerns were recorded.</p>\n");
        } else {
            html.append("<ul class=\"concerns\">\n");
            for (JSONObject concern : concerns) {
                html.append("<li>").append(esc(ServerStore.str(concern.getJSONObject("item"), "name")))
                        .append(": ").append(concern(data, concern.getJSONObject("problem"))).append("</li>\n");
            }
            html.append("</ul>\n");
        }
        html.append("</body>\n</html>\n");
        return html.toString();
    }

    /**
     * The buyer form. Submitted from the app's WebView, the script posts it and calls
     * HHZApp.okButtonClicked() on success (the app then checks GET properties/{id}/buyer); Cancel
     * calls HHZApp.cancelButtonClicked(). Without the app it is a plain form post.
     */
    static String buyerForm(String propertyId, String fullAddress, JSONObject buyer, String message) {
        StringBuilder html = new StringBuilder();
        head(html, "Buyer Information");
        html.append("<h1>Buyer Information</h1>\n<p class=\"address\">").append(esc(fullAddress)).append("</p>\n");
        html.append("<p id=\"message\">").append(esc(message != null ? message : "")).append("</p>\n");
        html.append("<form id=\"buyer-form\" method=\"post\" action=\"/buyer-info/?property=")
                .append(esc(propertyId)).append("/\">\n");
        String[][] fields = {{"firstName", "First name", "text"}, {"lastName", "Last name", "text"},
                {"email", "Email", "email"}, {"phone", "Phone", "tel"}};
        for (String[] field : fields) {
            String value = buyer != null ? ServerStore.str(buyer, field[0]) : null;
            html.append("<p><label>").append(field[1]).append("<br><input type=\"").append(field[2])
                    .append("\" name=\"").append(field[0]).append("\" value=\"").append(esc(value != null ? value : ""))
                    .append("\"></label></p>\n");
        }
        html.append("<p><button type=\"submit\" id=\"ok-button\">OK</button>\n")
                .append("<button type=\"button\" id=\"cancel-button\">Cancel</button></p>\n</form>\n");
        html.append("<script>\n(function () {\n")
                .append("  var form = document.getElementById('buyer-form');\n")
                .append("  var message = document.getElementById('message');\n")
                .append("  form.addEventListener('submit', function (event) {\n")
                .append("    if (!window.HHZApp) { return; }\n")
                .append("    event.preventDefault();\n")
                .append("    var parts = [];\n")
                .append("    for (var i = 0; i < form.elements.length; i++) {\n")
                .append("      var element = form.elements[i];\n")
                .append("      if (element.name) { parts.push(encodeURIComponent(element.name) + '=' + encodeURIComponent(element.value)); }\n")
                .append("    }\n")
                .append("    var request = new XMLHttpRequest();\n")
                .append("    request.open('POST', form.action);\n")
                .append("    request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n")
                .append("    request.onload = function () {\n")
                .append("      if (request.status >= 200 && request.status < 300) {\n")
                .append("        HHZApp.okButtonClicked();\n")
                .append("      } else if (request.status >= 400 && request.status < 500) {\n")
                .append("        try { message.textContent = JSON.parse(request.responseText).errors[0].message; }\n")
                .append("        catch (e) { message.textContent = 'The buyer was not saved.'; }\n")
                .append("      } else {\n")
                .append("        console.error('Saving the buyer failed: ' + request.status + ' ' + request.responseText);\n")
                .append("      }\n")
                .append("    };\n")
                .append("    request.onerror = function () { console.error('Saving the buyer failed: no answer'); };\n")
                .append("    request.send(parts.join('&'));\n")
                .append("  });\n")
                .append("  document.getElementById('cancel-button').addEventListener('click', function () {\n")
                .append("    if (window.HHZApp) { HHZApp.cancelButtonClicked(); } else { history.back(); }\n")
                .append("  });\n")
                .append("})();\n</script>\n</body>\n</html>\n");
        return html.toString();
    }

    private static void head(StringBuilder html, String title) {
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<title>").append(esc(title)).append("</title>\n")
                .append("<style>body{font-family:sans-serif;margin:1em}table{border-collapse:collapse}")
                .append("td,th{border:1px solid #ccc;padding:4px;text-align:left;vertical-align:top}</style>\n")
                .append("</head>\n<body>\n");
    }

    private static void limitations(StringBuilder html, JSONObject data, JSONArray ids, String title)
            throws JSONException {
        if (ids.length() == 0) {
            return;
        }
        if (title != null) {
            html.append("<h2>").append(esc(title)).append("</h2>\n");
        }
        html.append("<ul class=\"limitations\">\n");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject limitation = data.getJSONObject("limitations").optJSONObject(ids.getString(i));
            html.append("<li>").append(esc(limitation != null
                    ? ServerStore.str(limitation, "description") : ids.getString(i))).append("</li>\n");
        }
        html.append("</ul>\n");
    }

    private static JSONObject roomItem(JSONObject item, String roomId) throws JSONException {
        JSONArray roomItems = item.getJSONArray("propertyRoomItems");
        for (int i = 0; i < roomItems.length(); i++) {
            if (roomId.equals(ServerStore.str(roomItems.getJSONObject(i), "propertyRoom"))) {
                return roomItems.getJSONObject(i);
            }
        }
        return null;
    }

    /** "Significance: description (location)" of a property problem. */
    private static String concern(JSONObject data, JSONObject propertyProblem) {
        JSONObject problem = data.optJSONObject("problems").optJSONObject(ServerStore.str(propertyProblem, "problem"));
        StringBuilder text = new StringBuilder();
        if (problem != null) {
            text.append("<strong>").append(esc(name(data, "significances", problem.opt("significance"))))
                    .append(":</strong> ").append(esc(ServerStore.str(problem, "description")));
        } else {
            text.append(esc(ServerStore.str(propertyProblem, "problem")));
        }
        String location = ServerStore.str(propertyProblem, "location");
        if (location != null && !location.isEmpty()) {
            text.append(" (").append(esc(location)).append(")");
        }
        return text.toString();
    }

    private static int significance(JSONObject data, JSONObject concern) {
        JSONObject problem = data.optJSONObject("problems")
                .optJSONObject(ServerStore.str(concern.optJSONObject("problem"), "problem"));
        return problem != null ? problem.optInt("significance", 1000) : 1000;
    }

    /** The name of a metadata row, or the id itself when there is no such row. */
    private static String name(JSONObject data, String collection, Object id) {
        if (id == null || id == JSONObject.NULL) {
            return "";
        }
        JSONObject row = data.optJSONObject(collection).optJSONObject(id.toString());
        return row != null ? ServerStore.str(row, "name") : id.toString();
    }

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
