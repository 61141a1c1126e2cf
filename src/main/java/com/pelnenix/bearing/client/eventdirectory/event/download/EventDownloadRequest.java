package com.pelnenix.bearing.client.eventdirectory.event.download;

import org.json.JSONObject;

/**
 * A request to EventDownloadManager. Task type 3 downloads and prepares an event from its directory
 * info URL; type 4 syncs an event's whole database from its database URL. The event's JSON and
 * database URL are filled in from the directory info once it is read.
 */
public class EventDownloadRequest {
    private int taskType;
    /**
     * This flag is passed to the callbacks as isForceDownload.
     */
    private boolean userInitiated;
    private String directoryInfoUrl;
    private String eventOid;
    private String databaseUrl;
    private JSONObject eventJSON;

    public int getTaskType() {
        return taskType;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }

    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    /**
     * Package-private so only the download code sets it, from "database_url" in the directory
     * info. It is null until that info is read.
     */
    void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public JSONObject getEventJSON() {
        return eventJSON;
    }

    /**
     * This is set together with the database URL and holds the directory info's "event" object.
     */
    void setEventJSON(JSONObject eventJSON) {
        this.eventJSON = eventJSON;
    }

    /**
     * build() returns the same object the builder fills, so setters called after build still
     * change that request. Use one builder per request.
     */
    public static class Builder {
        private final EventDownloadRequest request = new EventDownloadRequest();

        public Builder taskType(int taskType) {
            request.taskType = taskType;
            return this;
        }

        public Builder isUserInitiated(boolean userInitiated) {
            request.userInitiated = userInitiated;
            return this;
        }

        public Builder directoryInfoUrl(String directoryInfoUrl) {
            request.directoryInfoUrl = directoryInfoUrl;
            return this;
        }

        public Builder eventOid(String eventOid) {
            request.eventOid = eventOid;
            return this;
        }

        public EventDownloadRequest build() {
            return request;
        }
    }
}
