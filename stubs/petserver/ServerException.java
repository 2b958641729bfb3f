// Part of the in-process replacement of the app's server (its custom APIs can't be had): the error
// a server API answers with. Its code is what the client's callback gets as the exception message,
// and what com.gallatro.server.ServerErrorCodes turns into a message.
package petserver;

public class ServerException extends Exception {

    /** A required field is missing or has a value the API does not take. */
    public static final String INVALID_DATA = "1";
    /** Another account already has this nickname. */
    public static final String NICKNAME_TAKEN = "2";
    /** Another account already has this mail. */
    public static final String MAIL_TAKEN = "3";
    /** No account has this mail and password. */
    public static final String WRONG_LOGIN = "4";
    /** The account id of the caller is unknown. */
    public static final String NO_ACCOUNT = "5";
    /** The account has no such pet. */
    public static final String NO_PET = "6";
    /** No account has this nickname. */
    public static final String NO_USER = "7";
    /** A friend request to oneself. */
    public static final String SELF_REQUEST = "8";
    /** The two accounts are friends already. */
    public static final String ALREADY_FRIENDS = "9";
    /** A friend request between the two accounts is waiting for an answer already. */
    public static final String REQUEST_PENDING = "10";
    /** No friend request waits for this answer. */
    public static final String NO_REQUEST = "11";
    /** The two accounts are not friends. */
    public static final String NOT_FRIENDS = "12";
    /** No such chat group or channel. */
    public static final String NO_GROUP = "13";
    /** The account is not a member of the group or channel. */
    public static final String NOT_MEMBER = "14";
    /** No such place. */
    public static final String NO_PLACE = "15";
    /** The account may not do this (not the place's author, not a group admin). */
    public static final String NOT_ALLOWED = "16";
    /** The professional place, its account and its api key don't match. */
    public static final String PROFESSIONAL_AUTH = "17";
    /** The professional place has as many channels as it may have. */
    public static final String CHANNEL_LIMIT = "18";
    /** No API has this name. */
    public static final String UNKNOWN_API = "19";

    private final String mCode;

    public ServerException(String code) {
        super(code);
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
