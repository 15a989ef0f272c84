/*
 * Holds the status codes that reply stores as its result, plus values outside the HTTP range that
 * the package uses for its own outcomes. Classes implement the interface to use these names
 * unqualified.
 */
package marimba.castanet.http;

/**
 * HTTP status codes and local error codes.
 */

public
interface HTTPConstants {
    /**
     * The 2xx to 5xx values are the standard HTTP status codes.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_CREATED = 201;
    public static final int HTTP_ACCEPTED = 202;
    public static final int HTTP_NON_AUTHORITATIVE_INFO = 203;
    public static final int HTTP_NO_CONTENT = 204;
    public static final int HTTP_RESET_CONTENT = 205;
    public static final int HTTP_PARTIAL_CONTENT = 206;
    public static final int HTTP_MULTIPLE_CHOICES = 300;
    public static final int HTTP_MOVE_PERMANENT = 301;
    public static final int HTTP_MOVE_TEMPORARY = 302;
    public static final int HTTP_SEE_OTHER = 303;
    public static final int HTTP_NOT_MODIFIED = 304;
    public static final int HTTP_USE_PROXY = 305;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_PAYMENT_REQUIRED = 402;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_METHOD_NOT_ALLOWED = 405;
    public static final int HTTP_NONE_ACCEPTABLE = 406;
    public static final int HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;
    public static final int HTTP_REQUEST_TIMEOUT = 408;
    public static final int HTTP_CONFLICT = 409;
    public static final int HTTP_GONE = 410;
    public static final int HTTP_LENGTH_REQUIRED = 411;
    public static final int HTTP_UNLESS_TRUE = 412;
    public static final int HTTP_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_NOT_IMPLEMENTED = 501;
    public static final int HTTP_BAD_GATEWAY = 502;
    public static final int HTTP_SERVICE_UNAVAILABLE = 503;
    public static final int HTTP_GATEWAY_TIMEOUT = 504;
    /**
     * Returned by reply instead of a status when a pooled connection yields no status line, so the
     * caller can send the request again.
     */
    public static final int HTTP_RETRY = -1;

    /**
     * Thrown by HTTPManager.connect when the environment's enableNetwork returns false.
     */
    public static final int HTTP_ERROR_NETWORK_DISABLED = 1000;
    /**
     * Thrown by reply when a freshly opened connection yields no status line.
     */
    public static final int HTTP_ERROR_EOF_REPLY = 1001;
    /**
     * Thrown by reply when the status line lacks two spaces or its code is not a number.
     */
    public static final int HTTP_ERROR_MALFORMED_HEADER = 1002;
    /**
     * Thrown when a reply is read through a null connection or stream.
     */
    public static final int HTTP_ERROR_CONNECTION_CLOSED = 1003;
}
