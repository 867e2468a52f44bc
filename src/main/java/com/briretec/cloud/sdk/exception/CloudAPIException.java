/*
 * Unchecked exception that carries an ErrorCode, a message, an HTTP status and a server code as a
 * string. Unless a constructor is given other values, httpCode is 0 and serverCode is "0". The
 * constructor that wraps an Exception copies code, HTTP status and server code from another
 * CloudAPIException and ignores its own code argument in that case. getMessage returns this
 * class's own message field, because no constructor passes the message to the superclass.
 */
package com.briretec.cloud.sdk.exception;

import android.text.TextUtils;

import java.io.Serializable;

public class CloudAPIException extends RuntimeException implements Serializable {

    private static final long serialVersionUID = 3836767764528777669L;

    public enum ErrorCode {
        ERROR_NOT_IMPLEMENTED,
        ERROR_LOST_CONNECTION,
        ERROR_PARSING_DATE,
        ERROR_NETWORK,
        ERROR_IO,
        ERROR_FILE_NOT_FOUND,
        ERROR_HTTP_CODE,
        ERROR_HTTP_ABORT,
        ERROR_ILLEGAL_ARGUEMENT,
        ERROR_GENERIC,
        ERROR_OPERATION_IN_PROGRESS,
        ERROR_NO_SPACE,
        ERROR_OUT_OF_MEMORY,
        ERROR_UNABLE_SEND,
        ERROR_UNABLE_TO_CONNECT,
        ERROR_INVALID_LOGIN,
        ERROR_DOWNLOAD,
        ERROR_UPLOAD,
        ERROR_FILE_TOO_LARGE,
        OPERATION_FAILED,
        OPERATION_UNAUTHORIZED,
        USER_UNAUTHORIZED,
        INVALID_PARAMETER,
        OPERATION_PAUSED,
        OPERATION_CANCELED,
        OTHER_EXCEPTION,
        ERROR_PERMISSION_DENIED,
        ERROR_INVALID_QUERY_TYPE,
        ERROR_INVALID_SORT_TYPE,
        ERROR_INVALID_SEARCH_QUERY,
        ERROR_FILE_ALREADY_EXIST,
        ERROR_INVALID_APPLICATION,
        REQUEST_DENIED
    }

    private Exception cause;

    protected ErrorCode code;
    protected String message;
    protected int httpCode;
    /**
     * Default "0" stands for "no server code"; each constructor sets it again explicitly.
     */
    protected String serverCode = "0";


    public CloudAPIException(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
        httpCode = 0;
        this.serverCode = "0";
    }

    public CloudAPIException(ErrorCode code, int httpCode, String message) {
        this.code = code;
        this.message = message;
        this.httpCode = httpCode;
        this.serverCode = "0";
    }

    public CloudAPIException(ErrorCode code, int httpCode, String serverCode, String message) {
        this.code = code;
        this.httpCode = httpCode;
        this.message = message;

        // A null or empty serverCode is replaced with "0", so getServerCode does not return null
        // or "" from this constructor.
        if (!TextUtils.isEmpty(serverCode)) {
            this.serverCode = serverCode;
        } else {
            this.serverCode = "0";
        }
    }

    /**
     * The message always comes from e.getMessage(). Wrapping a CloudAPIException that has
     * ERROR_HTTP_CODE, 404 and server code "12" keeps those three values whatever code is passed
     * in; wrapping any other exception uses the passed code, 0 and "0".
     */
    public CloudAPIException(ErrorCode code, Exception e) {
        super();
        cause = e;
        message = e.getMessage();
        if (e instanceof CloudAPIException) {
            CloudAPIException cae = (CloudAPIException) e;
            this.code = cae.getCode();
            httpCode = cae.getHttpCode();
            this.serverCode = cae.getServerCode();
        } else {
            this.code = code;
            httpCode = 0;
            this.serverCode = "0";
        }
    }

    /**
     * Overridden because super() receives no message, so the inherited getMessage would return
     * null.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getServerCode() {
        return serverCode;
    }
}
