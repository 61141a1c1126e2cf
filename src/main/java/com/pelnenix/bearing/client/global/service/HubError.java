/*
 * A mutable record of a failed server request: a code, an optional message from the server and an
 * optional underlying exception. getMessage prefers the server's text and falls back to the code's
 * name.
 */
package com.pelnenix.bearing.client.global.service;

/**
 * Why a request to the servers failed.
 */
public class HubError {

    public enum HubErrorCode {
        GENERIC_EXCEPTION,
        CONNECT_EXCEPTION,
        DEVICE_OFFLINE,
        UNAUTHORIZED_REQUEST,
        IMAGE_UPLOAD_TIMEOUT,
        ERROR_PROCESSING_ITEM,
        GATEWAY_TIMEOUT,
        NETWORK_REQUEST_TIMEOUT,
        SERVER_CLIENT_ERROR
    }

    /**
     * Aliases so callers can name these two codes directly on HubError.
     */
    public static final HubErrorCode IMAGE_UPLOAD_TIMEOUT = HubErrorCode.IMAGE_UPLOAD_TIMEOUT;
    public static final HubErrorCode SERVER_CLIENT_ERROR = HubErrorCode.SERVER_CLIENT_ERROR;

    private HubErrorCode statusCode;
    private String hubErrorMessage;
    private Exception exception;

    /**
     * Leaves the code, message and exception null until the setters fill them in.
     */
    public HubError() {
    }

    public HubError(HubErrorCode statusCode, String hubErrorMessage) {
        this.statusCode = statusCode;
        this.hubErrorMessage = hubErrorMessage;
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage) {
        this.hubErrorMessage = hubErrorMessage;
    }

    public String getMessage() {
        // E.g. a DEVICE_OFFLINE code with no server message gives "DEVICE_OFFLINE"; with both
        // fields null, the result is "null".
        return hubErrorMessage != null ? hubErrorMessage : String.valueOf(statusCode);
    }

    /**
     * The failure behind the error, when there was one.
     */
    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Shows the code and message even when they are null; the exception is not included.
        return "HubError{" + statusCode + ", " + hubErrorMessage + "}";
    }
}
