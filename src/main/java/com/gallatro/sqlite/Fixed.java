/*
 * Holds the SQLite table and column names as string constants, grouped by table, so code that
 * builds tables and queries uses one shared spelling of each name. Column constants are prefixed
 * with their table's name. Several constants carry the same value, such as "id" or "petType",
 * because they name columns in different tables.
 */
package com.gallatro.sqlite;

public class Fixed {

    // Database table
    public static final String FRIEND_TABLE = "Friend";
    public static final String PET_FRIENDLY_TABLE = "PetFriendly";
    public static final String PETS_TABLE = "Pets";
    public static final String PUSHMESSAGES_TABLE = "PushMessages";
    public static final String GROUPS_TABLE = "Groups";
    public static final String GROUPS_USERS_TABLE = "GroupUsers";
    public static final String SHADOW_ZONE_TABLE = "ShadowZones";
    public static final String FRIEND_PETS_TABLE = "FriendsPets";
    public static final String FRIEND_REQUESTS_TABLE = "FriendRequests";
    public static final String DAYRESUME_TABLE = "DayResume";
    public static final String PETACTIVITY_TABLE = "PetActivity";


    // Attributes
    public static final String FRIEND_ID = "friendID";
    public static final String FRIEND_NAME = "friendName";
    public static final String FRIEND_PET_NAME = "petName";
    public static final String FRIEND_PET_TYPE = "petType";
    public static final String FRIEND_PET_BREED = "petBreed";

    /**
     * Columns of PET_FRIENDLY_TABLE. PET_FRIENDLY_TYPE uses "petfType", so it does not share a
     * value with the pet type columns of other tables.
     */
    public static final String PET_FRIENDLY_ID = "id";
    public static final String PET_FRIENDLY_TITLE = "title";
    public static final String PET_FRIENDLY_TYPE = "petfType";
    public static final String PET_FRIENDLY_DESCRIPTION = "description";
    public static final String PET_FRIENDLY_WEB = "web";
    public static final String PET_FRIENDLY_PHONE = "phone";
    public static final String PET_FRIENDLY_MAIL = "mail";
    public static final String PET_FRIENDLY_ADDRESS = "address";
    public static final String PET_FRIENDLY_LATITUDE = "latitude";
    public static final String PET_FRIENDLY_LONGITUDE = "longitude";
    public static final String PET_FRIENDLY_AUTHOR = "author";
    public static final String PET_FRIENDLY_API_KEY = "apiKey";
    public static final String PET_FRIENDLY_MAX_CHANNELS = "maxChannels";
    public static final String PET_FRIENDLY_CHANNELS_MODE = "channelsMode";

    /**
     * Columns of PETS_TABLE. PET_TYPE has the same value as FRIEND_PET_TYPE and
     * FRIEND_REQUESTS_PET_TYPE, so a query must pair it with PETS_TABLE to address the right
     * column.
     */
    public static final String PET_ID = "id";
    public static final String PET_SEX = "sex";
    public static final String PET_NAME = "name";
    public static final String PET_TYPE = "petType";
    public static final String PET_BREED = "breed";
    public static final String PET_BIRTHDAY = "birthday";
    public static final String PET_AGE = "age";
    public static final String PET_OWNER = "owner";
    public static final String PET_OWNER_ID = "ownerId";
    public static final String PET_WEIGHT = "weight";

    public static final String GROUPS_ID = "id";
    public static final String GROUPS_NAME = "name";
    public static final String GROUPS_CREATED_DATE = "createdAt";
    public static final String GROUPS_PET_FRIENDLY_ID = "petFriendlyId";
    public static final String GROUPS_SILENCE = "silence";

    /**
     * Columns of GROUPS_USERS_TABLE, whose value is "GroupUsers". The column "permisions" is
     * spelled as shown, and any SQL that names it must use that exact spelling.
     */
    public static final String GROUP_USER_ID = "id";
    public static final String GROUP_USER_GROUP_ID = "groupId";
    public static final String GROUP_USER_PERMISIONS = "permisions";
    public static final String GROUP_USER_NICKNAME = "nickname";

    /**
     * Columns of PUSHMESSAGES_TABLE. PUSHMESSAGES_ID and PUSHMESSAGES_SERVER_ID are two separate
     * columns, "id" and "messageId". PUSHMESSAGES_GROUP_ID maps to "toGroupId", not "groupId".
     */
    public static final String PUSHMESSAGES_ID = "id";
    public static final String PUSHMESSAGES_TO_USER = "toUser";
    public static final String PUSHMESSAGES_GROUP_ID = "toGroupId";
    public static final String PUSHMESSAGES_FROM_USER = "fromUser";
    public static final String PUSHMESSAGES_TEXT = "text";
    public static final String PUSHMESSAGES_FILE_NAME = "fileName";
    public static final String PUSHMESSAGES_FILE_EXTENSION = "fileExtension";
    public static final String PUSHMESSAGES_READ = "read";
    public static final String PUSHMESSAGES_DATE = "date";
    public static final String PUSHMESSAGES_SENT_AT = "sentAt";
    public static final String PUSHMESSAGES_SERVER_ID = "messageId";
    public static final String PUSHMESSAGES_LAST_UPDATE = "lastUpdate";
    public static final String PUSHMESSAGES_GROUP_IS_INFO = "isInfo";

    /**
     * Columns of SHADOW_ZONE_TABLE: a centre point given as latitude and longitude, plus a radius.
     * The values reuse "latitude" and "longitude", as the PetFriendly columns do.
     */
    public static final String SHADOW_ZONE_ID = "id";
    public static final String SHADOW_ZONE_TITLE = "title";
    public static final String SHADOW_ZONE_DESCRIPTION = "description";
    public static final String SHADOW_ZONE_LATITUDE = "latitude";
    public static final String SHADOW_ZONE_LONGITUDE = "longitude";
    public static final String SHADOW_ZONE_RADIUS = "radius";

    /**
     * Columns of FRIEND_REQUESTS_TABLE. Its pet columns share their values with FRIEND_PET_NAME,
     * FRIEND_PET_TYPE and FRIEND_PET_BREED of the Friend table.
     */
    public static final String FRIEND_REQUESTS_ID = "id";
    public static final String FRIEND_REQUESTS_FROM_USER = "fromUser";
    public static final String FRIEND_REQUESTS_TO_USER = "toUser";
    public static final String FRIEND_REQUESTS_ACCEPTED = "accepted";
    public static final String FRIEND_REQUESTS_PET_NAME = "petName";
    public static final String FRIEND_REQUESTS_PET_TYPE = "petType";
    public static final String FRIEND_REQUESTS_PET_BREED = "petBreed";

    /**
     * Columns of DAYRESUME_TABLE, which has no id constant. DAYRESUME_DATE shares the value "date"
     * with PETACTIVITY_DATE and PUSHMESSAGES_DATE.
     */
    public static final String DAYRESUME_DATE = "date";
    public static final String DAYRESUME_WALK = "walk";
    public static final String DAYRESUME_PLAY = "play";
    public static final String DAYRESUME_REPOSE = "repose";
    public static final String DAYRESUME_CHALLENGE = "challenge";
    public static final String DAYRESUME_LASTDATE = "lastDate";

    public static final String PETACTIVITY_DATE = "date";
    public static final String PETACTIVITY_ACTIVITY = "activity";
    /**
     * This is an index name, not a column name.
     */
    public static final String PETACTIVITY_FKINDEX = "PetActivity_FKIndex1";
    /**
     * Its value joins the DayResume table name and its date column name with an underscore.
     */
    public static final String PETACTIVITY_DATEFROMDAY = "DayResume_date";
}
