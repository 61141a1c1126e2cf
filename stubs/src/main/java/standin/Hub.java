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
        // client/v3/user/events/<event>/contacts/...: contact cards shared between the event's users.
        if ("user".equals(request.segment(2)) && "events".equals(request.segment(3)) && "contacts".equals(request.segment(5))) {
            return contacts(server, request, user, request.segment(4));
        }
        // client/v3/user/events/<event>/...: the user's own content in the event.
        if ("user".equals(request.segment(2)) && "events".equals(request.segment(3)) && path.size() >= 6) {
            return server.userStore(request, user, String.join("/", path.subList(0, 5)), path.subList(5, path.size()));
        }
        return StandInServer.Response.status(404);
    }

    /** A user's contact card: their fields, e-mail as display_email. */
    private static JSONObject card(StandInServer server, String ident) throws JSONException {
        JSONObject card = new JSONObject(server.users.get(ident).toString());
        card.remove("password");
        card.remove("event_oids");
        card.put("display_email", card.optString("email"));
        return card;
    }

    /**
     * list_received[/all] and list_shared: the cards of the users who shared with this one, or
     * whom this one shared with (ignored shares left out); share_contact/<ident>, accept/<oid> and
     * ignore/<oid>: a share and its answer.
     */
    private static StandInServer.Response contacts(StandInServer server, StandInServer.Request request, String user, String event) throws JSONException {
        String action = request.segment(6);
        if ("share_contact".equals(action) && server.users.containsKey(request.segment(7))) {
            JSONObject body = request.json();
            JSONObject share = new JSONObject().put("oid", body.optString("oid", java.util.UUID.randomUUID().toString())).put("event", event)
                    .put("from", user).put("to", request.segment(7)).put("status", "requested");
            server.contactShares.add(share);
            return StandInServer.Response.json(share);
        }
        JSONArray cards = new JSONArray();
        for (JSONObject share : server.contactShares) {
            boolean received = user.equals(share.getString("to"));
            if (!event.equals(share.getString("event")) || "ignored".equals(share.getString("status"))) {
                continue;
            }
            if (("accept".equals(action) || "ignore".equals(action)) && received && share.getString("oid").equals(request.segment(7))) {
                share.put("status", "accept".equals(action) ? "accepted" : "ignored");
                return StandInServer.Response.json(share);
            }
            if ("list_received".equals(action) && received || "list_shared".equals(action) && user.equals(share.getString("from"))) {
                cards.put(card(server, received ? share.getString("from") : share.getString("to"))
                        .put("oid", share.getString("oid")).put("status", share.getString("status")));
            }
        }
        return "list_received".equals(action) || "list_shared".equals(action) ? StandInServer.Response.json(cards) : StandInServer.Response.status(404);
    }
}
