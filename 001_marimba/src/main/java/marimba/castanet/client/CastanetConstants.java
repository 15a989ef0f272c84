package marimba.castanet.client;

import java.util.Date;

import marimba.castanet.http.HTTPConstants;

/**
 * Castanet client public constants. These constants are organized
 * into logical groups of numeric ranges.
 */
public interface CastanetConstants extends HTTPConstants {
    /**
     * The CASTANET_START notification is send to an observer when
     * a transmitter or channel is started.
     */
    static final int CASTANET_START = 100; // object

    /**
     * The CASTANET_STOP notification is send to an observer when
     * a transmitter or channel is stopped.
     */
    static final int CASTANET_STOP = 101; // object

    /**
     * The CASTANET_CLOSE notification is send to an observer when
     * a transmitter or channel is removed.
     */
    static final int CASTANET_CLOSE = 102; // object

    /**
     * The CASTANET_BUSY notification is send to an observer when
     * a channel or the Castanet workspace has limited active connections
     * due to resource shortage.
     */
    static final int CASTANET_BUSY = 103; // maxconn

    /**
     * The CASTANET_IDLE notification is send to an observer when
     * a channel or the Castanet workspace has no activity.
     */
    static final int CASTANET_IDLE = 104; // -

    /**
     * The CASTANET_CONNECTIONS notification is send to an observer when
     * a channel or the Castanet workspace has changed the maximum number
     * of active connections.
     */
    static final int CASTANET_CONNECTIONS = 105; // maxconn

    /**
     * The CASTANET_EXCEPTION notification is send to an observer when
     * an exception occurs on a channel or the Castanet workspace. This can
     * be an error, warning or verbose message. The third argument contains
     * a CastanetException.
     */
    static final int CASTANET_EXCEPTION = 106; // detail

        // 100-199 reserved for user activity notification

    /**
     * The CASTANET_ADD notification is send to an observer when
     * a channel or transmitter is added.
     */
    static final int CASTANET_ADD = 110; // -

    /**
     * The CASTANET_DELETE notification is send to an observer when
     * a channel or transmitter is deleted. This notification is not
     * throw when a channel or transmitter is scheduled for deletion at
     * some time in the future.
     */
    static final int CASTANET_DELETE = 111; // -

    /**
     * The CASTANET_CHANGE notification is send to an observer when
     * a channel or transmitter setting changes.
     */
    static final int CASTANET_CHANGE = 112; // -

    /**
     * The CASTANET_SELECT notification is send to an observer when
     * a channel or transmitter is selected by user interface.
     */
    static final int CASTANET_SELECT = 113; // -

    /**
     * Sent to observers like the other 11x notifications. The trailing comment gives no argument
     * for it.
     */
    static final int CASTANET_SHOW = 114; // -

        // 200-499 reserved for interface state

    static final int CASTANET_TRANSMITTER_EMPTY = 300;
    static final int CASTANET_TRANSMITTER_LISTED = 301;
    static final int CASTANET_TRANSMITTER_UNSUBSCRIBED = 302;
    static final int CASTANET_TRANSMITTER_SUBSCRIBED = 303;
    static final int CASTANET_TRANSMITTER_RUNNING = 304;

    /**
     * Channel states are compared by number. getChannels() keeps a channel whose state is at least
     * the requested minimum and below CASTANET_CHANNEL_REMOVED (409). SUBSCRIBING, UPDATING,
     * STARTED and STOPPED are numbered above 409, so that filter leaves them out. Renumbering any
     * state changes which channels are listed.
     */
    static final int CASTANET_CHANNEL_REPAIRING = 400;
    static final int CASTANET_CHANNEL_LISTED = 401;
    static final int CASTANET_CHANNEL_UNSUBSCRIBED = 402;
    static final int CASTANET_CHANNEL_SUBSCRIBED = 403;
    static final int CASTANET_CHANNEL_NOTIFYING = 404; // notify code execute
    static final int CASTANET_CHANNEL_STARTING = 405; // start code execute
    static final int CASTANET_CHANNEL_RUNNING = 406;
    static final int CASTANET_CHANNEL_STOPPING = 407; // stop code execute
    static final int CASTANET_CHANNEL_KILLING = 408; // kill code execute
    static final int CASTANET_CHANNEL_REMOVED = 409;
    static final int CASTANET_CHANNEL_SUBSCRIBING = 410; // before notify()
    static final int CASTANET_CHANNEL_UPDATING = 411; // update() states
    static final int CASTANET_CHANNEL_STARTED = 420;
    static final int CASTANET_CHANNEL_STOPPED = 421;

    /**
     * Request states use 500-509. The progress notifications below use 5009-5012, so the two sets
     * never share a value.
     */
    static final int CASTANET_REQUEST_QUEUED = 500;
    static final int CASTANET_REQUEST_CONNECTING = 501;
    static final int CASTANET_REQUEST_SENDING = 502;
    static final int CASTANET_REQUEST_WAITING = 503;
    static final int CASTANET_REQUEST_RECEIVING = 504;
    static final int CASTANET_REQUEST_INSTALLING = 505;
    static final int CASTANET_REQUEST_REPAIRING = 506;
    static final int CASTANET_REQUEST_DONE = 507;
    static final int CASTANET_REQUEST_ERROR = 508;
    static final int CASTANET_REQUEST_CANCELLED = 509;

    /**
     * The CASTANET_PROGRESS_START notification is send to an observer when
     * progressive monitoring begins. Two arguments are given with this
     * notification, the total number of files comprising the operation and
     * the total number of bytes to be transfer for the entire operation.
     */
    static final int CASTANET_PROGRESS_START = 5009;

    /**
     * The CASTANET_PROGRESS_UPDATE notification is send to an observer when
     * a progress update to the state of the operation has occured. Two
     * arguments are given with this notification, the number of files
     * completed and the total number of bytes thus far transfered.
     */
    static final int CASTANET_PROGRESS_UPDATE = 5010;

    /**
     * The CASTANET_PROGRESS_PERCENT notification is send to an observer when
     * the percent done has changed. The argument of this message gives the
     * percent completion of the operation (an integer percentage from 0 to 100).
     * This progress is based soley on the number of bytes thus far transfered
     * and not the numbers of files.
     */
    static final int CASTANET_PROGRESS_PERCENT = 5011;

    /**
     * The CASTANET_PROGRESS_DONE notification is send to an observer when
     * progressive monitoring has ended. Two arguments are given with this
     * notification, the total number of files comprising the operation and
     * the total number of bytes to be transfer for the entire operation. In
     * short, the same arguments as are given for a CASTANET_PROGRESS_START.
     */
    static final int CASTANET_PROGRESS_DONE = 5012;

    /**
     * Codes 601-616 are the main error code of a CastanetException, returned by getErrorCode().
     * For example, a host that cannot be resolved raises UNKNOWN_HOST with detail -1 and the host
     * name as the argument.
     */
    static final int CASTANET_ERROR_CACHE = 601;
    static final int CASTANET_ERROR_CHANNEL = 602;
    static final int CASTANET_ERROR_CONNECT_FAILED = 603;
    static final int CASTANET_ERROR_FILESYSTEM = 604;
    static final int CASTANET_ERROR_ILLEGAL_ARGUMENT = 605;
    static final int CASTANET_ERROR_ILLEGAL_CHANNEL_STATE = 606;
    static final int CASTANET_ERROR_INTERNAL = 607;
    static final int CASTANET_ERROR_NETWORK = 608;
    static final int CASTANET_ERROR_UNKNOWN_HOST = 609;
    static final int CASTANET_ERROR_PROTOCOL_NOT_SUPPORTED = 610;
    static final int CASTANET_ERROR_NO_SUCH_CHANNEL = 611;
    static final int CASTANET_ERROR_TRANSMITTER_BUSY = 612;
    static final int CASTANET_ERROR_AUTHENTICATION = 613;
    static final int CASTANET_ERROR_TRANSMITTER_EXPIRED = 614;
    static final int CASTANET_ERROR_TRANSMITTER_ERROR = 615;
    static final int CASTANET_ERROR_TRANSMITTER_USER_LIMIT = 616;

    /**
     * Codes from 800 up serve as the detail code, returned by getErrorDetail(), which narrows a
     * 6xx code. For example, setOwner() reports ILLEGAL_ARGUMENT with detail OWNER_SET. A
     * transmitter directory that cannot be removed reports FILESYSTEM with detail RMDIR.
     */
    static final int CASTANET_ERROR_NETWORK_DISABLED = 800;
    static final int CASTANET_ERROR_BAD_FILE_COMMAND = 801;
    static final int CASTANET_ERROR_BAD_MAGIC_NUMBER = 802;
    static final int CASTANET_ERROR_BAD_REPLY_CODE = 803;
    static final int CASTANET_ERROR_BAD_CHECKSUM = 804;
    static final int CASTANET_ERROR_CONNECTION_COUNT = 805;
    static final int CASTANET_ERROR_HTTP_REPLY = 806;
    static final int CASTANET_ERROR_LOST_CONNECTION = 807;
    static final int CASTANET_ERROR_MAKE_WORKSPACE = 820;
    static final int CASTANET_ERROR_MAKE_TRANSMITTER = 821;
    static final int CASTANET_ERROR_MAKE_CHANNEL = 822;
    static final int CASTANET_ERROR_MISSING_FILE = 823;
    static final int CASTANET_ERROR_MKDIR = 824;
    static final int CASTANET_ERROR_MKFILE = 825;
    static final int CASTANET_ERROR_NO_SUCH_FILE = 826;
    static final int CASTANET_ERROR_OFFSET_MISMATCH = 827;
    static final int CASTANET_ERROR_READ = 828;
    static final int CASTANET_ERROR_RMDIR = 829;
    static final int CASTANET_ERROR_RMFILE = 830;
    static final int CASTANET_ERROR_UNEXPECTED_FILE = 831;
    static final int CASTANET_ERROR_UNKNOWN_REQUEST = 832;
    static final int CASTANET_ERROR_OWNER_SET = 840;
    static final int CASTANET_ERROR_PROTOCOL_UNSUPPORTED = 841;
    static final int CASTANET_ERROR_MALFORMED_URL = 842;
    static final int CASTANET_ERROR_TERMINATED = 843;
    static final int CASTANET_ERROR_TRANS_ID = 844;
    static final int CASTANET_ERROR_UNEXPECTED = 845;
    static final int CASTANET_ERROR_LAUNCH_MESSAGE = 846;
    static final int CASTANET_ERROR_CLASSPATH = 860;
    static final int CASTANET_ERROR_ZIPFILE = 861;
    static final int CASTANET_ERROR_NO_MAIN = 862;
    static final int CASTANET_ERROR_NO_CLASS = 864;
    static final int CASTANET_ERROR_NO_INSTANCE = 865;
    static final int CASTANET_ERROR_NO_PERMISSION = 866;
    /**
     * CONSTRUCTOR takes 863, between NO_MAIN (862) and NO_CLASS (864), although it is listed after
     * NO_PERMISSION. Check the whole 860s block for a free value before adding a code.
     */
    static final int CASTANET_ERROR_CONSTRUCTOR = 863;
    static final int CASTANET_ERROR_NOT_APPLICATION = 867;
    static final int CASTANET_ERROR_SET_CONTEXT = 868;
    static final int CASTANET_ERROR_NOTIFY = 869;
    static final int CASTANET_ERROR_START = 870;
    static final int CASTANET_ERROR_AVAILABLE = 871;
    static final int CASTANET_ERROR_STOP = 872;

    /**
     * While parsing schedule data for a channel, indicate that
     * a certain time of day grouping should never be scheduled.
     */
    public static final int CASTANET_TIME_NEVER = 4;

    /**
     * While parsing schedule data for a channel, indicate that
     * any time of day grouping is acceptable for scheduling.
     */
    public static final int CASTANET_TIME_ANY = 5;

    /**
     * While parsing schedule data for a channel, indicate that
     * the 925 time grouping is acceptable for scheduling.
     */
    public static final int CASTANET_TIME_925 = 6;

    /**
     * While parsing schedule data for a channel, indicate that
     * all times outside the 925 grouping are acceptable for
     * scheduling.
     */
    public static final int CASTANET_TIME_NOT925 = 7;

    // Special update frequency cases

    /**
     * For a channel update frequency, indicate that the update
     * frequency of this channel is unknown.
     */
    public static final int CASTANET_UPDATE_UNKNOWN = -2;

    /**
     * For a channel update frequency, indicate that this channel
     * does not auto update.
     */
    public static final int CASTANET_UPDATE_NEVER = -1;

    /**
     * For a channel update frequency, indicate that this channel
     * wants to update with the same frequency as the transmitter
     * update.
     */
    public static final int CASTANET_UPDATE_FREQUENTLY = 1;

    /**
     * Update frequencies are counted in minutes. HOURLY is 60, DAILY is 24 * 60 = 1440, and WEEKLY
     * is 7 * 1440 = 10080. The negative values above are special cases and do not count minutes.
     */
    public static final int CASTANET_UPDATE_15MIN = 15;
    public static final int CASTANET_UPDATE_30MIN = 30;
    public static final int CASTANET_UPDATE_HOURLY = 60;
    public static final int CASTANET_UPDATE_DAILY = 1440;
    public static final int CASTANET_UPDATE_WEEKLY = 10080;

    public static final int MAX_CHANNEL_NAME_LEN = 25;

    static final int MAX_PROFILE_SIZE = 10000; // bytes
    static final int MAX_LOG_SIZE = 75000; // bytes
    static final int MAX_CONCURRENT_NETWORK = 4; // files
    static final int MAX_CONCURRENT_LOCAL = 2; // files
    static final int MAX_CONCURRENT_HTTP = 4; // files
    static final int HTTP_BUF_SIZE = 4096; // bytes

    /**
     * An informative notification sent by the Media Manager indicating
     * that a download has begun.
     */
    static final int CASTANET_HTTP_START = 701; // resource

    /**
     * An informative notification sent by the Media Manager indicating
     * that a download has ended.
     */
    static final int CASTANET_HTTP_STOP = 702; // resource

    /**
     * An informative notification sent by the Media Manager indicating
     * that an HTTP get url command has been completed.
     */
    static final int CASTANET_HTTP_GET = 703; // resource

    /**
     * Date.getTimezoneOffset() returns minutes, and this line turns them into milliseconds. At
     * UTC-8 it returns 480, giving 480 * 60 * 1000 = 28,800,000. The value is taken once, when the
     * interface is initialized, for the date at that moment. A later change of zone or of daylight
     * saving time is therefore not reflected.
     */
    static final long TIMEZONE_OFFSET = new Date().getTimezoneOffset() * 60 * 1000L;

    /**
     * This is a constant expression, so classes that use it take its value when they are compiled.
     * Changing it means rebuilding those classes too.
     */
    static final boolean VERBOSE = false;
}
