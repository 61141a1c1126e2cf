// Part of the stand-in server (see StandInServer): the hub, which serves events to download and
// keeps each user's content in the events (schedule, notes, contacts, photos...).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

class Hub {

    static StandInServer.Response route(StandInServer server, StandInServer.Request request) throws JSONException {
        List<String> path = request.path;
        String user = request.user();
        // oauth/<event>/check.json: whether the token is still good.
        if ("oauth".equals(request.segment(0)) && "check.json".equals(request.segment(2))) {
            return user != null ? StandInServer.Response.json(new JSONObject().put("status", "ok")) : StandInServer.Response.status(401);
        }
        if (!"client".equals(request.segment(0)) || !"v3".equals(request.segment(1))) {
            return StandInServer.Response.status(404);
        }
        // client/v3/events/<event>[/...]
        if ("events".equals(request.segment(2)) && path.size() >= 4) {
            JSONObject event = server.events.get(request.segment(3));
            if (event == null) {
                return StandInServer.Response.status(404);
            }
            String action = path.size() > 4 ? request.segment(4) : "";
            switch (action) {
                case "":
                    return StandInServer.Response.json(StandInServer.publicEvent(event));
                case "check_access":
                    String code = request.json().optString("short_code");
                    return code.equals(event.optString("short_code"))
                            ? StandInServer.Response.json(new JSONObject().put("event_secret", event.optString("secret")))
                            : StandInServer.Response.status(403);
                case "database":
                    JSONObject content = event.optJSONObject("content") != null ? event.getJSONObject("content") : new JSONObject();
                    return StandInServer.Response.json(new JSONObject().put("timestamp", StandInServer.now())
                            .put("tables", content.optJSONObject("tables") != null ? content.getJSONObject("tables") : new JSONObject())
                            .put("game", event.optJSONObject("game") != null ? event.getJSONObject("game") : new JSONObject()));
                case "respondents":
                    return user != null ? StandInServer.Response.json(new JSONObject().put("respondent_access_token", "rat-" + user + "-" + event.getString("oid")))
                            : StandInServer.Response.status(401);
                default:
                    return StandInServer.Response.status(404);
            }
        }
        if (user == null) {
            return StandInServer.Response.status(401);
        }
        // client/v3/user/event_associations?event_oid=...
        if ("user".equals(request.segment(2)) && "event_associations".equals(request.segment(3))) {
            JSONObject account = server.users.get(user);
            JSONArray associated = account.optJSONArray("event_oids") != null ? account.getJSONArray("event_oids") : new JSONArray();
            associated.put(request.query.get("event_oid"));
            account.put("event_oids", associated);
            return StandInServer.Response.status(200);
        }
        // client/v3/user/events/<event>/photos/for_entity/<Type>/<oid>: every user's photos of an entity.
        if ("user".equals(request.segment(2)) && "photos".equals(request.segment(5)) && "for_entity".equals(request.segment(6))) {
            JSONArray photos = new JSONArray();
            for (JSONObject photo : server.everyonesItems(String.join("/", path.subList(0, 6)))) {
                if (request.segment(7).equals(photo.optString("entity_type")) && request.segment(8).equals(photo.optString("entity_oid"))) {
                    photos.put(photo);
                }
            }
            return StandInServer.Response.json(new JSONObject().put("photos", photos));
        }
        // client/v3/user/events/<event>/...: the user's own content in the event.
        if ("user".equals(request.segment(2)) && "events".equals(request.segment(3)) && path.size() >= 6) {
            return server.userStore(request, user, String.join("/", path.subList(0, 5)), path.subList(5, path.size()));
        }
        return StandInServer.Response.status(404);
    }
}
