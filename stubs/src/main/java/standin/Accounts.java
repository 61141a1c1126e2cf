// Part of the stand-in server (see StandInServer): the accounts server. Sign-in is a plain
// stand-in: its page posts a user's credentials from users.json, and the server redirects to the
// app's callback with a code, which the app exchanges for a token.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

class Accounts {

    static StandInServer.Response route(StandInServer server, StandInServer.Request request) throws JSONException {
        String path = request.joined(0);
        if (path.startsWith("oauth/event_site") && path.endsWith("authorize")) {
            String event = request.path.size() == 4 ? request.segment(2) : "";
            String page = "<html><body><form method=\"post\" action=\"/accounts/oauth/login\">"
                    + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + request.query.get("redirect_uri") + "\"/>"
                    + "<input type=\"hidden\" name=\"event\" value=\"" + event + "\"/>"
                    + "<button type=\"submit\">Log In</button></form></body></html>";
            return new StandInServer.Response(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        }
        switch (path) {
            case "oauth/login":
                return login(server, form(request.body));
            case "oauth/access_token":
                String[] signIn = server.codes.remove(request.query.get("code"));
                if (signIn == null) {
                    return StandInServer.Response.status(401);
                }
                String token = UUID.randomUUID().toString();
                server.tokens.put(token, new String[]{signIn[0], signIn[1].isEmpty() ? null : signIn[1]});
                JSONObject tokenJson = new JSONObject().put("access_token", token).put("user_ident", signIn[0]);
                if (!signIn[1].isEmpty()) {
                    tokenJson.put("limited_to", signIn[1]);
                }
                return StandInServer.Response.json(tokenJson);
            case "oauth/user.json":
                String ident = request.user();
                return ident != null ? StandInServer.Response.json(userJson(server.users.get(ident))) : StandInServer.Response.status(401);
            case "client/v3/user/avatar":
                String owner = request.user();
                Object photo = Uploads.multipart(request).get("data");
                if (owner == null || photo == null) {
                    return StandInServer.Response.status(owner == null ? 401 : 400);
                }
                server.files.put("avatars/" + owner + ".jpg", (byte[]) photo);
                String avatarUrl = "http://" + server.proxyAddress + "/s3/avatars/" + owner + ".jpg";
                server.users.get(owner).put("avatar_url", avatarUrl);
                return StandInServer.Response.json(new JSONObject().put("avatar_url", avatarUrl));
            case "oauth/logout":
                server.tokens.remove(request.query.get("access_token"));
                return StandInServer.Response.status(200);
            default:
                return StandInServer.Response.html("Accounts " + path);
        }
    }

    private static StandInServer.Response login(StandInServer server, Map<String, String> form) {
        for (JSONObject user : server.users.values()) {
            boolean named = user.optString("email").equals(form.get("username")) || user.optString("ident").equals(form.get("username"));
            if (named && user.optString("password").equals(form.get("password"))) {
                String code = UUID.randomUUID().toString();
                String event = form.containsKey("event") ? form.get("event") : "";
                server.codes.put(code, new String[]{user.optString("ident"), event});
                StandInServer.Response redirect = new StandInServer.Response(302, "text/html", new byte[0]);
                try {
                    redirect.headers.put("Location", form.get("redirect_uri") + "?response_type=code&code=" + URLEncoder.encode(code, "UTF-8")
                            + (event.isEmpty() ? "" : "&event=" + URLEncoder.encode(event, "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                return redirect;
            }
        }
        return new StandInServer.Response(401, "text/html", "<html><body>Wrong e-mail or password</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    /**
     * What oauth/user.json says of a user: its fields (but the password) under "extra", the
     * e-mail under "info", and an md5 that changes whenever they do.
     */
    static JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject extra = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"password".equals(key)) {
                extra.put(key, user.get(key));
            }
        }
        extra.put("oid", user.optString("ident"));
        if (!extra.has("event_oids")) {
            extra.put("event_oids", new JSONArray());
        }
        JSONObject info = new JSONObject().put("email", user.optString("email"));
        return new JSONObject().put("extra", extra).put("info", info).put("md5", md5(extra.toString() + info));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
