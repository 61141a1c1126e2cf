package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CalabashHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Builds URIs for the Compass service endpoints.
 */
public final class CompassUriBuilder {

    public static final String TAG = CompassUriBuilder.class.getSimpleName();

    public static final String HUB_URL;
    public static final String ACCOUNTS_URL;
    public static final String EVENT_CENTER_URL;
    public static final String EVENT_GUIDE_URL;
    private static final String NX_URL;
    private static final String CHAT_URL;
    private static final String ATTENDEE_DIRECTORY_URL;
    private static final String AUTHENTICATION_SERVICE_URL;
    private static final String LIVE_QA_URL;

    private Uri.Builder builder = new Uri.Builder();
    // flag to easily check if we were initialized with a valid type.
    private boolean initialized;

    // a mapping between the URL type and its endpoint string, both those at app launch and
    // those specific to the currently selected event.
    private static HashMap<UrlType, String> urlMapper = new HashMap<UrlType, String>();
    /**
     * This holds the keys added for the selected event. It is null until the first event refresh.
     */
    private static Set<UrlType> eventSpecificUrls;

    static {
        // These reads happen the first time the class is used, so ApplicationDelegate must already
        // hold a context by then, or class initialization fails.
        HUB_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_basesync);
        ACCOUNTS_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_accounts);
        EVENT_CENTER_URL = ApplicationDelegate.getContext().getString(R.string.cc_event_center_basesync);
        EVENT_GUIDE_URL = ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide);
        NX_URL = ApplicationDelegate.getContext().getString(R.string.cc_url_scheme);
        CHAT_URL = ApplicationDelegate.getContext().getString(R.string.cc_chat);
        ATTENDEE_DIRECTORY_URL = ApplicationDelegate.getContext().getString(R.string.cc_attendee_directory_basesync);
        AUTHENTICATION_SERVICE_URL = ApplicationDelegate.getContext().getString(R.string.cc_authentication_service);
        LIVE_QA_URL = ApplicationDelegate.getContext().getString(R.string.cc_live_qa_basesync);
        // This must run after the base URLs above are assigned, because every hub-wide URL is
        // built from them.
        refreshUrlMapping();
    }

    /**
     * Constructor for initializing with an empty uri.
     */
    public CompassUriBuilder() {

    }

    /**
     * Constructor which initializes the builder based on the type passed in.
     * 
     * @param type the URL type to use.
     */
    public CompassUriBuilder(UrlType type) {
        init(type);
    }

    /**
     * Constructor which initializes the builder based on its url param.
     * 
     * @param url the url to use as a base.
     */
    public CompassUriBuilder(String url) {
        init(url);
    }

    /**
     * Constructor for passing in a url that has a variable for "time", which can't be hard-coded
     * into the constructor. This method will use {@link DateUtility} to format the date into a url
     * friendly format.
     * 
     * @param url the url template to create the URI with.
     * @param date the date to insert into the url template.
     */
    public CompassUriBuilder(String url, Date date) {
        if (url != null) {
            // Every ":time" placeholder is replaced, not just the first. The formatted date is
            // percent-encoded so that characters such as ':' or '+' in it cannot be read as URI
            // syntax. A null url skips the replacement and leaves the builder uninitialized.
            String timeReplacementString = Uri.encode(DateUtility.formatDatetimeForRESTURL(date));
            url = url.replace(":time", timeReplacementString);
        }
        init(url);
    }

    /**
     * Initializes the builder with the given url.
     * 
     * @param url the url to use when building the Uri.
     */
    private void init(String url) {
        // Both null and "" leave the default empty builder in place and mark it uninitialized.
        // Later append calls still work, but they build a relative URI.
        if (!TextUtils.isEmpty(url)) {
            Uri baseUri = Uri.parse(url);
            builder = baseUri.buildUpon();
            initialized = true;
        } else {
            initialized = false;
        }
    }

    /**
     * Initializes the builder based on the type passed in.
     *
     * @param type the URL type to use.
     */
    private void init(UrlType type) {
        // Event-specific types are present only after refreshEventSpecificUrlMapping has run with
        // a selected event. Hub-wide types are present from class load onward.
        if (urlMapper.containsKey(type)) {
            Uri baseUri = Uri.parse(urlMapper.get(type));
            builder = baseUri.buildUpon();
            initialized = true;
        } else {
            CCLogger.error(TAG, CompassUriBuilder.class.getSimpleName(), String.format("could not resolve URL from type. type = %s", type));
            initialized = false;
        }
    }

    /**
     * This is false when the base came from an empty string or from a type that is not currently
     * mapped.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Constructor for building URLs that are constructed based on an event id. For
     * {@link UrlType#V3_CHECK_EVENT_ACCESS} the event ID and "check_access" are appended as path
     * segments.
     * 
     * @param type the URL that we'll use as the base of our builder.
     * @param eventId and an event to use when building the URL.
     */
    public CompassUriBuilder(UrlType type, String eventId) {
        // If the type is unmapped, this(type) leaves the empty builder, and the segments below are
        // appended to it anyway.
        this(type);

        if (type == UrlType.V3_CHECK_EVENT_ACCESS) {
            builder.appendPath(eventId);
            builder.appendPath("check_access");
        }
    }

    /**
     * Constructor for URLs which include an event OID and a datetime string.
     * 
     * @param type the URL that we'll use as the base of our builder.
     * @param eventId and an event to use when building the URL.
     * @param datetime a datetime to use in the url.
     */
    public CompassUriBuilder(UrlType type, String eventId, Date datetime) {
        this(type);

        // The guard stops the event, segment and date parts from being added when the base URL is
        // unknown.
        if (urlMapper.containsKey(type)) {
            builder.appendPath(eventId);

            String mappedPathSegment = null;
            switch (type) {
                case V3_SYNC_NEW_UPDATED:
                    mappedPathSegment = "new_and_updated";
                    break;
                case V3_SYNC_DELETED:
                    mappedPathSegment = "deleted";
                    break;
                default:
                    break;
            }
            builder.appendPath(mappedPathSegment);

            // The pattern quotes 'T' and 'Z' as literal text. Combined with the UTC zone, it
            // yields a form like yyyy-MM-ddTHH:mm:ssZ, which becomes the final segment with ".js"
            // added. Locale.US keeps the digits ASCII whatever the device locale.
            SimpleDateFormat backendDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            String formattedDateTime = DateUtility.localDateStringForDateAndFormat(datetime, backendDateFormat, DateFormatterConstants.UTC_TZ);

            // The path ends up as base, then event id, then the sync segment, then the datetime
            // followed by ".js".
            builder.appendPath(formattedDateTime + ".js");
        }
    }

    /**
     * Returns the app_oid defined in strings.xml
     */
    public static String getAppOid() {
        return ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
    }

    /**
     * Rebuilds the urlMapper map based on current values in string.xml.
     */
    private static void refreshUrlMapping() {
        // putAll only adds or replaces entries, so any event-specific entries already in the map
        // survive this call.
        HashMap<UrlType, String> extraUrls = getHubSpecificUrls();
        urlMapper.putAll(extraUrls);
    }

    /**
     * These URLs depend only on resource strings, not on the selected event, so they are built
     * once when the class loads.
     */
    private static HashMap<UrlType, String> getHubSpecificUrls() {
        HashMap<UrlType, String> urls = new HashMap<UrlType, String>();
        urls.put(UrlType.NX_AUTHENTICATE_CALLBACK, buildUrl(getNxAppOidBaseUrl(), ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_authentication_host), ""));
        urls.put(UrlType.NX_WEBVIEWDONE_CALLBACK, buildUrl(getNxAppOidBaseUrl(), "nxwebviewdone", ""));
        urls.put(UrlType.V3_BASE_URL, buildUrl("https", getHubBaseUrl(), ""));
        urls.put(UrlType.V3_CLIENT, buildUrl("https", getHubBaseUrl(), "client/v3/"));
        urls.put(UrlType.V3_EVENT_FETCH_URL, buildUrl("https", getHubBaseUrl(), "client/v3/events"));
        urls.put(UrlType.V3_EVENT_FETCH_SCOPED_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/apps/%s/events", getAppOid())));
        urls.put(UrlType.V3_OAUTH_AUTHENTICATE_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/event_site/authorize"));
        urls.put(UrlType.V3_EVENT_REQUEST_ATTENDANCE, buildUrl("https", getHubBaseUrl(),"client/v3/user/request_attendance"));
        urls.put(UrlType.V3_OAUTH_LOGOUT_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/logout"));
        urls.put(UrlType.V3_OAUTH_TOKEN_FETCH_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/access_token"));
        urls.put(UrlType.V3_OAUTH_USER_FETCH_URL, buildUrl("https", getAccountAuthBaseUrl(),"oauth/user.json"));
        urls.put(UrlType.V3_COMPASS_USER_ACCOUNT_URL, buildUrl("https", getAccountAuthBaseUrl(), "user/edit"));
        urls.put(UrlType.V3_COMPASS_USER_PROFILE_URL, buildUrl("https", getAccountAuthBaseUrl(), "user/profile"));
        urls.put(UrlType.V3_USER_AVATAR_URL, buildUrl("https", getAccountAuthBaseUrl(), "client/v3/user/avatar"));
        // The app OID is read from resources at build time and embedded in the path.
        urls.put(UrlType.V3_USER_DOWNLOADS, buildUrl("https", getHubBaseUrl(), String.format("/client/v3/user/apps/%s/event_downloads", getAppOid())));
        urls.put(UrlType.V3_CHECK_EVENT_ACCESS, buildUrl("https", getHubBaseUrl(), "/client/v3/events"));
        urls.put(UrlType.V3_ASSOCIATED_EVENT_URL, buildUrl("https", getHubBaseUrl(), "client/v3/user/event_associations"));
        urls.put(UrlType.V3_PUSH_NOTIFICATIONS, buildUrl("https", getEventCenterBaseUrl(),"notifications"));

        return urls;
    }

    /**
     * A method that DI's a Uri.Builder for the calabash server when running integration tests,
     * and builds based off the passed in parameters otherwise.
     *
     * @param scheme The base schema for the Builder.
     * @param authority The encoded authority for the Builder. If not overridden by calabash, it
     *                  also determines if the builder should be replaced by one targeting the
     *                  calabash server.
     * @param path The forward slash separated file path to be appended to the path of the builder.
     * @return The built uri.
     */
    private static String buildUrl(String scheme, String authority, String path) {
        Uri.Builder uriBuilder = null;

        // In integration test runs, authorities handled by the test proxy are redirected. If the
        // mapping returns null, the normal URL below is built instead.
        if (CalabashHelper.TESTING_INTEGRATION && CalabashHelper.isProxied(authority)) {
            String calabashUrl = CalabashHelper.mapUrl(authority, path);
            if (calabashUrl != null) uriBuilder = Uri.parse(calabashUrl).buildUpon();
        }
        if (uriBuilder == null) {
            uriBuilder = new Uri.Builder();
            uriBuilder.scheme(scheme);
            // The authority is taken as already encoded, so the resource strings must hold a bare
            // host (with an optional port) and no scheme or path.
            uriBuilder.encodedAuthority(authority);
            // Because an authority is set, the built URI always has an absolute path.
            // "client/v3/events" and "/client/v3/events" therefore give the same result, which is
            // why the mixed leading slashes in the tables are harmless.
            uriBuilder.path(path);
        }
        return uriBuilder.build().toString();
    }

    /**
     * Adds the URLs specific to the Selected Event to the urlMapper map. If there is no Selected
     * Event, then the method will clear out existing Event URLs and do nothing else.
     */
    public static void refreshEventSpecificUrlMapping() {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            // With no selected event, all event-specific types are removed. Building from any of
            // them then logs an error and leaves the builder uninitialized.
            clearEventSpecificUrls();
        } else {
            HashMap<UrlType, String> selectedEventUrls = generateEventSpecficUrls(event.getOid());
            // Every event-specific key is written on each refresh, so putAll overwrites the
            // previous event's URLs rather than keeping them alongside the new ones.
            urlMapper.putAll(selectedEventUrls);
        }
    }
    
    /**
     * Bulds the event-specific URLs based on a given event OID
     * @param eventOid The unique identifier of an event
     */
    private static HashMap<UrlType, String> generateEventSpecficUrls(String eventOid) {
        // Every URL in this map includes the event OID, so the map must be rebuilt whenever the
        // selected event changes.
        HashMap<UrlType, String> selectedEventUrls = new HashMap<UrlType, String>();


        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_URL, buildUrl("https", getHubBaseUrl(), String.format("/%s/contacts/", eventOid)));
        selectedEventUrls.put(UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL, buildUrl("https", getAccountAuthBaseUrl(), String.format("oauth/event_site/%s/authorize", eventOid)));
        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_received", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_received/all", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL,buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_shared", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_ACCEPT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/accept", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_IGNORE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/ignore", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/share_contact", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_CONTACT_SHARING_UNSHARE_CONTACT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/unshare_contact", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_SESSION_REGISTRATION_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/scheduled_activities", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_SESSION_UNREGISTRATION_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/scheduled_activities", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_NOTES_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/notes", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_CHECKIN_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/checkins", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_SHARES_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/shares", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_ATTENDEE_DIRECTORY_URL, buildUrl("https", getAttendeeDirectoryBaseUrl(), String.format("attendee_directory/%s/sync", eventOid)));
        selectedEventUrls.put(UrlType.V3_EVENT_THEME, buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/theme", eventOid)));
        selectedEventUrls.put(UrlType.V3_EVENT_SURVEYS, buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/surveys", eventOid)));
        selectedEventUrls.put(UrlType.V3_BOOKMARK_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/bookmarks", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_RATING_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/ratings", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_SYNC_USER_AGGREGATE, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/event/%s/aggregate", eventOid)));
        selectedEventUrls.put(UrlType.V3_DOCUMENT_VIEWER_URL, buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s/documents/named", eventOid)));
        selectedEventUrls.put(UrlType.V3_SYNC_NEW_UPDATED, buildUrl("https", getEventCenterBaseUrl(), "e"));
        selectedEventUrls.put(UrlType.V3_SYNC_DELETED, buildUrl("https", getEventCenterBaseUrl(), "e"));
        selectedEventUrls.put(UrlType.V3_ACTIVITIY_FETCH_EXTRAS, buildUrl("https", getHubBaseUrl(), String.format("client/v3/events/%s/activities.json", eventOid)));

        String subdomain = "";
        // The event is read again here, so the guide URLs use the current selected event's short
        // name, not the OID that was passed in.
        Event event = Event.getSelectedEvent();
        if (event != null) subdomain = event.getShortName();
        // Without a selected event the subdomain stays empty, giving a path of "/" for the guide
        // and "//post/" for the post URL.
        selectedEventUrls.put(UrlType.V3_ONLINE_EVENT_GUIDE, buildUrl("https", getOnlineEventGuideBaseUrl(), String.format("/%s", subdomain)));
        selectedEventUrls.put(UrlType.V3_ONLINE_EVENT_GUIDE_POST, buildUrl("https", getOnlineEventGuideBaseUrl(), String.format("/%s/post/", subdomain)));

        selectedEventUrls.put(UrlType.V3_PHOTO_UPLOAD_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos", eventOid)));
        selectedEventUrls.put(UrlType.V3_GALLERY_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos/for_entity/Activity/", eventOid)));

        selectedEventUrls.put(UrlType.V3_CHECK_CREDENTIALS, buildUrl("https", getHubBaseUrl(),String.format("oauth/%s/check.json", eventOid)));
        selectedEventUrls.put(UrlType.V3_REG_CODE_USER_PROFILE_URL, buildUrl("https", getAccountAuthBaseUrl(),String.format("registrations/%s/profile", eventOid)));

        selectedEventUrls.put(UrlType.V3_SOCIAL_FEED, buildUrl("https", getHubBaseUrl(),String.format("/client/v3/user/events/%s/social_connections", eventOid)));
        selectedEventUrls.put(UrlType.V3_MESSAGING_CHANNELS, buildUrl("https", getChatBaseUrl(),String.format("/api/e/%s/chat/channels", eventOid)));
        selectedEventUrls.put(UrlType.V3_MESSAGING_SUBSCRIPTIONS, buildUrl("https", getChatBaseUrl(),String.format("/api/e/%s/chat/subscriptions", eventOid)));
        selectedEventUrls.put(UrlType.V3_MESSAGING_BLOCK, buildUrl("https", getChatBaseUrl(),String.format("/api/e/%s/chat/block", eventOid)));
        selectedEventUrls.put(UrlType.V3_MESSAGING_CARBON_COPY, buildUrl("https", getChatBaseUrl(),String.format("/api/e/%s/chat/publish", eventOid)));

        selectedEventUrls.put(UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/events/%s/attendee_directory", eventOid)));
        selectedEventUrls.put(UrlType.V3_LIVE_QA_STATE, buildUrl("https", getAuthenticationServiceUrl(), String.format("questions/events/%s/periods", eventOid)));
        selectedEventUrls.put(UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW, buildUrl("https", getLiveQaUrl(), String.format("%s/questions", eventOid)));
        selectedEventUrls.put(UrlType.V3_SOCIAL_FEED_COMMENT_POST,buildUrl("https", getAccountAuthBaseUrl(), String.format("client/v3/user/events/%s/shares/", eventOid)));

        // These two use their own host resources instead of one of the cached base URLs. The
        // resources are read on each refresh.
        selectedEventUrls.put(UrlType.V3_EXTERNAL_APPOINTMENT,buildUrl("https", ApplicationDelegate.getContext().getString(R.string.cc_events_host), String.format("%s/%s/external_appointments", "client/v3/user/events", eventOid)));
        selectedEventUrls.put(UrlType.V3_ATTENDEE_PROFILE, buildUrl("https", ApplicationDelegate.getContext().getString(R.string.cc_profile_host), String.format("%s/%s", "events", eventOid)));

        // The key set is a live view of the local map, not a copy, so clearing it later also
        // empties that map. It is kept so the event-specific keys can be found and removed when
        // the selected event goes away. Each call replaces it with the newest set, and every call
        // puts the same keys, so no event key can be left untracked.
        eventSpecificUrls = selectedEventUrls.keySet();
        return selectedEventUrls;
    }

    /**
     * Clears out {@link #urlMapper} of the Selected-Event-specific URLs.
     */
    static void clearEventSpecificUrls() {
        if (eventSpecificUrls != null) {
            for (UrlType urlType : eventSpecificUrls) {
                urlMapper.remove(urlType);
            }
            // This clears the remembered key view and, through it, the map it came from, so a
            // second call finds nothing to remove.
            eventSpecificUrls.clear();
        }
    }

    /**
     * @return base sync URL for event center.
     */
    public static String getEventCenterBaseUrl() {
        return EVENT_CENTER_URL;
    }

    private static String getNxAppOidBaseUrl() {
        return NX_URL;
    }

    /**
     * @return base url for the central hub service.
     */
    public static String getHubBaseUrl() {
        return HUB_URL;
    }

    /**
     * @return base url for the auth service.
     */
    public static String getAccountAuthBaseUrl() {
        return ACCOUNTS_URL;
    }

    /**
     * @return base url for the online event guide.
     */
    public static String getOnlineEventGuideBaseUrl() {
        return EVENT_GUIDE_URL;
    }

    /**
     * @return base url for the chat service.
     */
    private static String getChatBaseUrl() {
        return CHAT_URL;
    }

    /**
     * @return base url for the attendee directory service.
     */
    private static String getAttendeeDirectoryBaseUrl() {
        return ATTENDEE_DIRECTORY_URL;
    }

    /**
     * @return base url for the authentication service.
     */
    private static String getAuthenticationServiceUrl() {
        return AUTHENTICATION_SERVICE_URL;
    }

    /**
     * @return base url for the live Q&A service.
     */
    private static String getLiveQaUrl() {
        return LIVE_QA_URL;
    }

    /**
     * Adds an encoded path to the URI.
     * 
     * @param path the path to append.
     * @return the builder itself, to support chaining.
     */
    public CompassUriBuilder appendEncodedPath(String path) {
        // The segment is added as given. Unlike appendPath, a '/' inside it starts a new segment
        // and '%' sequences are not encoded again.
        builder.appendEncodedPath(path);
        return this;
    }

    /**
     * Adds a path to the URI.
     * 
     * @param path the path to append.
     * @return the builder itself, to support chaining.
     */
    public CompassUriBuilder appendPath(String path) {
        // The segment is percent-encoded, so a '/' inside it stays part of one segment.
        builder.appendPath(path);
        return this;
    }

    /**
     * Adds a query parameter to the URI.
     * 
     * @param key the name of the param.
     * @param value the value of the param.
     * @return the builder itself, to support chaining.
     */
    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }
    
    /**
     * When the user is not authenticated, nothing is appended and the same builder is returned, so
     * the URL has no access_token parameter.
     */
    public CompassUriBuilder appendAccessToken() {
        if(!AuthenticationHelper.isAuthenticated()) {
            return this;
        }

        // The token is sent as a query parameter, so it appears in the full URL string.
        return appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken());
    }

    /**
     * Builds the URI.
     * 
     * @return the built URI.
     * @see {@link Uri.Builder#build()}
     */
    public Uri build() {
        return builder.build();
    }

    @Override
    public String toString() {
        // Each call builds a new Uri from the builder's current state.
        return builder.build().toString();
    }

    /**
     * Calls the inner {@link Uri.Builder}'s method, {@link Uri.Builder#encodedPath(String)}.
     * 
     * @param encodedPath the encoded path to use.
     */
    public void encodedPath(String encodedPath) {
        // This replaces the whole current path, including any base path that came from the mapped
        // URL.
        builder.encodedPath(encodedPath);
    }

    /**
     * Builds a url that is used by online event guide in order to display the data details.
     * @param modelClassName The name of the database table to lookup the path for in order to build the url.
     * @param oid The OID to use when building the URL.
     * @return The URI string for the detail page.
     */
    public static String buildOEGDetailPageUrl(String modelClassName, String oid) {
        // The lookup turns a table name into a model class name. A null result means the table is
        // unknown, and no URL is built.
        String type = EntityMetadata.modelClassNameForTableName(modelClassName);
        if (type == null) {
            return null;
        } else {
            CompassUriBuilder lBuilder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE);
            // Locale.US keeps the lowercasing stable on devices whose locale changes letter case
            // rules.
            lBuilder.appendPath(type.toLowerCase(Locale.US)).appendPath(oid);
            return lBuilder.toString();
        }
    }

    public static String getSurveyRespondentUrl(String surveyId) {
        // Both null and empty ids return null instead of a URL that ends in "/respondents".
        if (TextUtils.isEmpty(surveyId)) {
            return null;
        }

        CompassUriBuilder urlBuilder = new CompassUriBuilder(UrlType.V3_EVENT_FETCH_URL);
        urlBuilder.appendPath(surveyId).appendPath("respondents");

        return urlBuilder.toString();
    }

    /**
     *
     * @param appId the id appended to the online event guide post url
     * @return Social sharing url
     */
    public static String getSocialShareUrl(String appId) {
        // If the guide post type is not mapped because no event is selected, the result is only
        // the relative appId path.
        CompassUriBuilder urlBuilder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE_POST);
        urlBuilder.appendPath(appId);

        return urlBuilder.toString();
    }

    /**
     * list of registered URL types. Each type is mapped to its URL string in {@link #urlMapper}.
     * 
     * Include the prefix V3_ for all new v3 urls.
     */
    public enum UrlType {
        NX_AUTHENTICATE_CALLBACK,
        NX_WEBVIEWDONE_CALLBACK,
        V3_CLIENT,
        V3_BASE_URL,
        V3_EVENT_FETCH_SCOPED_URL,
        V3_EVENT_FETCH_URL,
        V3_ASSOCIATED_EVENT_URL,
        V3_OAUTH_AUTHENTICATE_URL,
        V3_OAUTH_LOGOUT_URL,
        V3_OAUTH_TOKEN_FETCH_URL,
        V3_OAUTH_USER_FETCH_URL,
        V3_EVENT_REQUEST_ATTENDANCE,
        V3_OAUTH_AUTHENTICATE_EVENT_URL,
        V3_COMPASS_USER_ACCOUNT_URL,
        V3_COMPASS_USER_PROFILE_URL,
        V3_REG_CODE_USER_PROFILE_URL,
        V3_USER_AVATAR_URL,
        V3_USER_HIDE_ON_ATTENDEE_LIST_URL,
        V3_CONTACT_SHARING_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
        V3_CONTACT_SHARING_LIST_SHARED_URL,
        V3_CONTACT_SHARING_ACCEPT_URL,
        V3_CONTACT_SHARING_IGNORE_URL,
        V3_CONTACT_SHARING_SHARE_CONTACT_URL,
        V3_CONTACT_SHARING_UNSHARE_CONTACT_URL,
        V3_MY_SCHEDULE_LIST_ITEMS_URL,
        V3_MY_SCHEDULE_ADD_ITEM_URL,
        V3_MY_SCHEDULE_UPDATE_ITEM_URL,
        V3_MY_SCHEDULE_DELETE_ITEM_URL,
        V3_SESSION_UNREGISTRATION_URL,
        V3_MY_SCHEDULE_ADD_INVITEE_URL,
        V3_MY_SCHEDULE_UPDATE_INVITEE_URL,
        V3_SESSION_REGISTRATION_URL,
        V3_SYNC_NEW_UPDATED,
        V3_SYNC_DELETED,
        V3_SYNC_USER_AGGREGATE,
        V3_USER_DOWNLOADS,
        V3_CHECK_EVENT_ACCESS,
        V3_BOOKMARK_URL,
        V3_RATING_URL,
        V3_DOCUMENT_VIEWER_URL,
        V3_NOTES_URL,
        V3_CHECKIN_URL,
        V3_SHARES_URL,
        V3_ATTENDEE_DIRECTORY_URL,
        V3_EVENT_THEME,
        V3_EVENT_SURVEYS,
        V3_PUSH_NOTIFICATIONS,
        V3_ACTIVITIY_FETCH_EXTRAS,
        V3_ONLINE_EVENT_GUIDE,
        V3_ONLINE_EVENT_GUIDE_POST,
        V3_PHOTO_UPLOAD_URL,
        V3_GALLERY_URL,
        V3_CHECK_CREDENTIALS,
        V3_SOCIAL_FEED,
        V3_MESSAGING_CHANNELS,
        V3_MESSAGING_SUBSCRIPTIONS,
        V3_MESSAGING_BLOCK,
        V3_MESSAGING_CARBON_COPY,
        V3_LIVE_QA_STATE,
        V3_LIVE_QA_MODERATOR_WEBVIEW,
        V3_SOCIAL_FEED_COMMENT_POST,
        V3_EXTERNAL_APPOINTMENT,
        V3_ATTENDEE_PROFILE
    }
}
