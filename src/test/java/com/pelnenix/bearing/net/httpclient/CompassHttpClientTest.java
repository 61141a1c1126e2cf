package com.pelnenix.bearing.net.httpclient;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompassHttpClientTest extends AppTest {
    /**
     * Server started for the current test; the retry test stops it and assigns a fresh one.
     */
    private StandInServer server;

    /** Records what the callbacks are told. */
    static class Outcome implements HttpClientResultCallback<Object> {
        /**
         * Holds each result passed to didFinishRequest, in order; done() tests emptiness rather
         * than null, so a request whose result is null still counts as finished.
         */
        final List<Object> results = new ArrayList<>();
        int status;
        HubError error;

        /**
         * Records nothing: the tests only inspect finish and error.
         */
        public void didStartRequest() {
        }

        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            status = statusCode;
            results.add(result);
        }

        public void didFinishWithError(HubError hubError) {
            error = hubError;
        }

        /**
         * Condition passed to waitFor: true once either the finish or the error callback has
         * fired.
         */
        boolean done() {
            return !results.isEmpty() || error != null;
        }
    }

    /** A retried request's callback, made by name when its stored request is sent again. */
    public static class NoteCallback extends HttpDispatch.Callback {
        /**
         * Static, because the instance is created from its class name when the stored request is
         * resent, so the test has no reference to it and reads what it recorded through the class.
         */
        static final List<Object> completed = new ArrayList<>();

        @Override
        public void onComplete(HttpRequestDetails request, JsonHttpResult result) {
            // Keeps only the JSON body; the retry test waits until this list is non-empty.
            completed.add(result.json);
        }
    }

    @Before
    public void signedInToAnEvent() throws Exception {
        // Single-quoted JSON arrays: ann is the only user and ev1 the only event, with no content
        // tables.
        server = standIn("[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann'}]",
                "[{'oid':'ev1','name':'Expo','short_name':'expo','content':{'tables':{}}}]");
        // The event is saved and selected before signing in, so the notes URL points at ev1's
        // notes, as the server paths checked below show.
        Event event = Event.fromJSON(server.event("ev1"));
        event.save();
        Event.setSelectedEvent(event);
        // signIn is false when the login page gives no redirect or authentication fails, so a
        // failed sign-in stops here instead of showing up later as a client error.
        assertTrue(signIn("ann@mail.example", "pw", "ev1"));
    }

    private String notesUrl() {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).toString();
    }

    @Test
    public void requestsCarryTheStandardHeadersAndTheServerKeepsWhatTheySend() throws Exception {
        // synchronousPost returns on this thread, so the status and the server's stored note can
        // be checked right away.
        CompassHttpResult posted = CompassHttpClient.getInstance().synchronousPost(notesUrl(), new JSONObject(q("{'oid':'n1','message':'hi'}")));
        assertEquals(200, posted.getStatusCode());
        assertEquals("hi", server.collection("ann", "client/v3/user/events/ev1/notes").get(0).getString("message"));
        // lastHeaders is the most recent request's headers: the token must be the signed-in
        // user's, and udid, release and user agent must all be present.
        assertEquals(token(), server.lastHeaders().get("access-token"));
        assertNotNull(server.lastHeaders().get("udid"));
        assertEquals(HttpHeaders.PELNENIX_RELEASE_VALUE, server.lastHeaders().get("pelnenix-release"));
        assertTrue(server.lastHeaders().get("user-agent").startsWith("Bearing/"));

        Outcome got = new Outcome();
        // get answers through the callback; the body arrives as a String holding a JSON array
        // whose first element is the note posted above.
        CompassHttpClient.getInstance().get(notesUrl(), got);
        waitFor(got::done);
        assertEquals(200, got.status);
        assertEquals("n1", new JSONArray((String) got.results.get(0)).getJSONObject(0).getString("oid"));

        Outcome deleted = new Outcome();
        // Delete addresses the note by appending its oid to the collection URL; success is judged
        // by the server's collection being empty.
        CompassHttpClient.getInstance().delete(notesUrl() + "/n1", deleted);
        waitFor(deleted::done);
        assertTrue(server.collection("ann", "client/v3/user/events/ev1/notes").isEmpty());
    }

    private static String token() {
        return User.getInstance().getAccessToken();
    }

    @Test
    public void aJpegIsUploadedAsMultipartAndDownloadedBack() throws Exception {
        // Seven bytes compared exactly after upload and after download, so any change to the body
        // in either direction fails the test.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Outcome uploaded = new Outcome();
        // params.key becomes the stored file's name under photos, as server.file reads it back.
        CompassHttpClient.getInstance().uploadJpeg("http://127.0.0.1:8089/s3/photos", jpeg, new JSONObject(q("{'params':{'key':'p1.jpg'}}")), uploaded);
        waitFor(uploaded::done);
        assertEquals(201, uploaded.status);
        assertArrayEquals(jpeg, server.file("photos/p1.jpg"));

        Outcome downloaded = new Outcome();
        // The download result is a byte array, unlike get's String body.
        CompassHttpClient.getInstance().getFileAsync("http://127.0.0.1:8089/s3/photos/p1.jpg", null, (HttpClientResultCallback) downloaded);
        waitFor(downloaded::done);
        assertArrayEquals(jpeg, (byte[]) downloaded.results.get(0));

        // a connection lost while the answer is read ends in an error
        Outcome cut = new Outcome();
        // Same upload, aimed at a server that cuts its answer short.
        CompassHttpClient.getInstance().uploadJpeg("http://127.0.0.1:" + droppingServer() + "/photos", jpeg, new JSONObject(q("{'params':{'key':'p2.jpg'}}")), cut);
        waitFor(cut::done);
        // Reported as GENERIC_EXCEPTION, unlike the refused connection in failuresBecomeHubErrors,
        // which gives CONNECT_EXCEPTION.
        assertEquals(HubError.HubErrorCode.GENERIC_EXCEPTION, cut.error.getStatusCode());
    }

    /** A server that takes one request and closes the connection partway through its answer. */
    private static int droppingServer() throws IOException {
        // Port 0 makes the system choose a free port; backlog 1 on loopback, since only one
        // connection is expected.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Try-with-resources closes both the listener and the client socket when the exchange
            // ends, releasing the port.
            try (ServerSocket closing = listener; Socket client = closing.accept()) {
                // The client keeps its side open while it waits for the answer, so read never
                // returns -1; the 500 ms timeout ends the request read instead.
                client.setSoTimeout(500);
                try {
                    while (client.getInputStream().read(new byte[8192]) != -1) {
                    }
                } catch (SocketTimeoutException requestRead) {
                }
                // Declares 100 body bytes but sends only eight before closing, so the client hits
                // end of stream partway through the body.
                client.getOutputStream().write("HTTP/1.1 201 Created\r\nContent-Length: 100\r\n\r\n{\"photo\"".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
            }
        }).start();
        // The listener is already bound, so the upload can connect before the thread reaches
        // accept.
        return listener.getLocalPort();
    }

    @Test
    public void failuresBecomeHubErrors() throws Exception {
        Outcome unauthorized = new Outcome();
        // The server refuses the forged access_token, and the client reports it as
        // UNAUTHORIZED_REQUEST.
        CompassHttpClient.getInstance().get(notesUrl() + "?access_token=forged", unauthorized);
        waitFor(unauthorized::done);
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, unauthorized.error.getStatusCode());

        // With the server stopped and the device still online, the connection fails.
        StandInServer.stop();
        assertEquals(HubError.HubErrorCode.CONNECT_EXCEPTION, CompassHttpClient.getInstance().synchronousGet(notesUrl()).getError().getStatusCode());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same request fails as DEVICE_OFFLINE instead, so being
        // offline is told apart from an unreachable server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(HubError.HubErrorCode.DEVICE_OFFLINE, CompassHttpClient.getInstance().synchronousGet(notesUrl()).getError().getStatusCode());
    }

    @Test
    public void aFailedRequestIsStoredAndSentAgainWithFreshHeaders() throws Exception {
        // Stopping the server first makes the post fail, so it gets stored for retry.
        StandInServer.stop();
        // post builds the request without sending it; dispatch sends it with the callback named by
        // class, so it can be recreated when resent.
        HttpRequest request = CompassHttpClient.getInstance().post(notesUrl(), new JSONObject(q("{'oid':'n2','message':'later'}")), (JSONObject) null);
        request.dispatch(NoteCallback.class);
        // Stored entries are looked up per event oid; this waits until exactly one exists for ev1.
        waitFor(() -> CachedHttpRetry.entries(app, "ev1").size() == 1);
        CachedHttpRetry stored = CachedHttpRetry.entries(app, "ev1").get(0);
        // The stored method code for this post is 1, and the callback is kept as its class name.
        assertEquals(1, stored.httpMethod());
        assertEquals(NoteCallback.class.getName(), stored.callbackClassName());

        server = standIn("[{'ident':'ann','email':'ann@mail.example','password':'pw'}]", "[{'oid':'ev1','name':'Expo','content':{'tables':{}}}]");
        assertTrue(signIn("ann@mail.example", "pw", "ev1"));
        // Resends ev1's stored requests; the request is built again with current headers, and its
        // entry is removed once it succeeds, as the last two assertions check.
        HttpRequest.retryStored("ev1");
        waitFor(() -> !NoteCallback.completed.isEmpty());
        assertEquals("later", server.collection("ann", "client/v3/user/events/ev1/notes").get(0).getString("message"));
        assertEquals(token(), server.lastHeaders().get("access-token"));
        assertTrue(CachedHttpRetry.entries(app, "ev1").isEmpty());
    }
}
