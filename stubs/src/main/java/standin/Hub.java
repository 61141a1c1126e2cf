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
                case "game":
                    return Game.route(server, request, event);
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
        // client/v3/user/event/<event>/aggregate: the user's own content of the event, by table.
        if ("user".equals(request.segment(2)) && "event".equals(request.segment(3)) && "aggregate".equals(request.segment(5))) {
            return StandInServer.Response.json(aggregate(server, user, request.segment(4)));
        }
        // client/v3/user/events/<event>/social_connections, shares/<oid>/comments and shares/<oid>/report: the feed.
        if ("user".equals(request.segment(2)) && "events".equals(request.segment(3)) && server.events.containsKey(request.segment(4))) {
            if ("social_connections".equals(request.segment(5))) {
                return StandInServer.Response.json(new JSONObject().put("data", feed(server, request.segment(4))));
            }
            if ("shares".equals(request.segment(5)) && "comments".equals(request.segment(7))) {
                return comments(server, request, request.segment(4), request.segment(6));
            }
            if ("shares".equals(request.segment(5)) && "report".equals(request.segment(7))) {
                server.reports.add(new JSONObject().put("oid", request.segment(6)).put("type", request.json().optString("type")).put("by", user));
                return StandInServer.Response.status(201);
            }
            if ("photos".equals(request.segment(5)) && path.size() == 6 && "POST".equals(request.method)) {
                return reservePhoto(server, request, user, request.segment(4));
            }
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

    /**
     * A photo post: the photo's record (flat, as the gallery lists it), the upload form whose target
     * is the event's area of the upload storage, and the finish form naming where the stored file
     * will be.
     */
    private static StandInServer.Response reservePhoto(StandInServer server, StandInServer.Request request, String user, String event) throws JSONException {
        JSONObject photo = request.json().optJSONObject("photo") != null ? request.json().getJSONObject("photo") : new JSONObject();
        String oid = java.util.UUID.randomUUID().toString();
        String target = "http://" + server.proxyAddress + "/s3/photos/" + event;
        String path = "photos/" + event + "/" + oid + ".jpg";
        photo.put("oid", oid).put("caption", photo.optString("caption")).put("created_at", StandInServer.now()).put("updated_at", StandInServer.now())
                .put("asset_url", target + "/" + oid + ".jpg").put("asset_path", path).put("asset_thumb_url", target + "/" + oid + ".jpg").put("asset_thumb_path", path);
        server.collectionOf(user, "client/v3/user/events/" + event + "/photos").put(oid, photo);
        return StandInServer.Response.json(new JSONObject().put("photo", photo)
                .put("_upload_form", new JSONObject().put("target", target).put("params", new JSONObject().put("key", oid + ".jpg")))
                .put("_finish_form", new JSONObject().put("target", target + "/" + oid + ".jpg")));
    }

    /** The user's collections directly under the event, each as its table; notes, photos and shares with their item type. */
    private static JSONObject aggregate(StandInServer server, String user, String event) throws JSONException {
        JSONObject tables = new JSONObject();
        String base = user + ":client/v3/user/events/" + event + "/";
        for (java.util.Map.Entry<String, java.util.LinkedHashMap<String, JSONObject>> collection : server.store.entrySet()) {
            String table = collection.getKey().startsWith(base) ? collection.getKey().substring(base.length()) : "";
            if (table.isEmpty() || table.contains("/")) {
                continue;
            }
            JSONArray rows = new JSONArray();
            for (JSONObject item : collection.getValue().values()) {
                JSONObject row = new JSONObject(item.toString());
                if (table.equals("notes") || table.equals("photos") || table.equals("shares")) {
                    row.put("item_type", table.substring(0, table.length() - 1));
                }
                rows.put(row);
            }
            tables.put(table, rows);
        }
        return new JSONObject().put("timestamp", StandInServer.now()).put("tables", tables);
    }

    private static final int COMMENTS_PAGE_SIZE = 5;

    /**
     * The event's posts, newest first: those in its data ("feed") and every user's shares and
     * photos, a photo with the URL of its stored file once it is uploaded.
     */
    private static JSONArray feed(StandInServer server, String event) throws JSONException {
        List<JSONObject> posts = new java.util.ArrayList<>();
        JSONArray data = server.events.get(event).optJSONArray("feed");
        for (JSONObject post : StandInServer.objects(data != null ? data : new JSONArray())) {
            posts.add(feedItem(server, event, post.optString("user"), post, post.optString("body")));
        }
        String base = "client/v3/user/events/" + event + "/";
        for (java.util.Map.Entry<String, java.util.LinkedHashMap<String, JSONObject>> collection : server.store.entrySet()) {
            String[] ownerAndPath = collection.getKey().split(":", 2);
            boolean photos = ownerAndPath[1].equals(base + "photos");
            if (photos || ownerAndPath[1].equals(base + "shares")) {
                for (JSONObject item : collection.getValue().values()) {
                    JSONObject post = feedItem(server, event, ownerAndPath[0], item, item.optString(photos ? "caption" : "message"));
                    String file = "photos/" + event + "/" + item.optString("oid") + ".jpg";
                    if (photos && server.files.containsKey(file)) {
                        post.put("photo_url", "http://" + server.proxyAddress + "/s3/" + file);
                    }
                    posts.add(post);
                }
            }
        }
        java.util.Collections.sort(posts, (a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return new JSONArray(posts);
    }

    /** A post or comment as the feed gives it: its text and its author's name, ident and avatar. */
    private static JSONObject feedItem(StandInServer server, String event, String ident, JSONObject source, String body) throws JSONException {
        JSONObject author = server.users.containsKey(ident) ? server.users.get(ident) : new JSONObject();
        String created = source.has("created_at") ? source.getString("created_at") : source.optString("updated_at");
        return new JSONObject().put("oid", source.optString("oid")).put("body", body).put("created_at", created)
                .put("contact_ident", ident).put("contact_avatar", author.optString("avatar_url"))
                .put("contact_name", (author.optString("first_name") + " " + author.optString("last_name")).trim())
                .put("links", new JSONObject().put("comments", "https://hub.pelnenix.example/client/v3/user/events/" + event + "/shares/" + source.optString("oid") + "/comments"));
    }

    /** A post's comments, oldest first, COMMENTS_PAGE_SIZE a page (?page=N), links.next naming the next page. */
    private static StandInServer.Response comments(StandInServer server, StandInServer.Request request, String event, String post) throws JSONException {
        JSONArray all = new JSONArray();
        JSONArray data = server.events.get(event).optJSONArray("feed");
        for (JSONObject item : StandInServer.objects(data != null ? data : new JSONArray())) {
            if (post.equals(item.optString("oid")) && item.optJSONArray("comments") != null) {
                all = item.getJSONArray("comments");
            }
        }
        int page = request.query.containsKey("page") ? Integer.parseInt(request.query.get("page")) : 1;
        JSONArray comments = new JSONArray();
        for (int i = (page - 1) * COMMENTS_PAGE_SIZE; i < Math.min(all.length(), page * COMMENTS_PAGE_SIZE); i++) {
            JSONObject comment = all.getJSONObject(i);
            comments.put(feedItem(server, event, comment.optString("user"), comment, comment.optString("body")));
        }
        JSONObject links = new JSONObject();
        if (page * COMMENTS_PAGE_SIZE < all.length()) {
            links.put("next", "https://hub.pelnenix.example/client/v3/user/events/" + event + "/shares/" + post + "/comments?page=" + (page + 1));
        }
        return StandInServer.Response.json(new JSONObject().put("data", comments).put("links", links));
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
