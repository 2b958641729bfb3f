/*
 * Holds the shared constants: intent actions for alarms, services and refresh broadcasts, integer
 * status and privacy values, fragment tags, an extra key, pet-sex strings and push-message codes.
 * Senders and receivers match only on equal values. For example, AccountSettings listens for
 * REFRESH_HOME_MENU and broadcasts LOGOUT, so changing a value here changes both sides of each
 * pairing together.
 */
package com.gallatro.settings;

public class Codes {
	/******ALARMS*****/
	public static final String SEND_SMARTPHONE_LOCATION="enviarPosicionTelefono";
	public static final String FRIENDSPET_ALARM_INTENT="actualizarAmigos";
	public static final String BACKGROUND_TIME_ALARM_INTENT="appInBackgroundTimeCompleted";
	/**
	 * AccountSettings.logout sends this as the action of a broadcast PendingIntent.
	 */
	public static final String LOGOUT="wipetlogout";

	/******SERVICES******/
	public static final String START_SYNC_SERVICE="com.gallatro.intent.START_SYNC_SERVICE";
	public static final String START_UPDATE_SERVICE="com.gallatro.intent.START_UPDATE_SERVICE";
	
	/******CHANGE STATUS*******/
	public static final int ALARM_OFF=0;
	/**
	 * These two values are the only states the alarm-status constants define: 0 for off, 1 for on.
	 */
	public static final int ALARM_ON=1;

	/******PRIVACY OPTIONS*******/
	public static final int PRIVACY_ALL=0;
	/**
	 * The privacy levels run 0 to 2, from everyone to friends only to nobody.
	 */
	public static final int PRIVACY_FRIENDS=1;
	public static final int PRIVACY_NONE=2;

	/*******COORDINATES*******/
	public final static String NORTH_DIRECTION="N";
	public final static String SOUTH_DIRECTION="S";
	public final static String EAST_DIRECTION="E";
	public final static String WEST_DIRECTION="W";

	/******REFRESH PET STATUS*****/
	public static final int NO_REFRESH_PET = 0;
	/**
	 * These are int flags (0 or 1), not intent actions.
	 */
	public static final int REFRESH_PET = 1;

	/*******REFRESH DATA INTENTS*******/
	public static final String REFRESH_FRIEND_DATA = "refreshFriendData";
	public static final String REFRESH_FRIEND_REQUESTS = "refreshFriendRequests";
	public static final String REFRESH_FRIENDS = "refreshFriends";
	public static final String REFRESH_PET_FRIENDLY="refreshPetFriendly";
	public static final String REFRESH_PET_DATE="refreshPetDate";
	public static final String REFRESH_CHAT_HOME = "refresChatHome";
	/**
	 * AccountSettings registers for this action to reload the profile picture.
	 */
	public static final String REFRESH_HOME_MENU = "refreshMenu";

	/********CHAT********/
	public static final String REFRESH_CHAT="com.gallatro.intent.REFRESH_CHAT";
	public static final String CHAT_GROUP_UPDATED="chatGroupUpdated";

	/*******FRAGMENTS*****/
	public final static String FRAGMENT_TAG_CHAT_FRIEND = "ChatWithFriend";
	public final static String FRAGMENT_TAG_CHAT_HOME = "ChatHome";
	/**
	 * Fragment tags are string keys, so the same value must be used wherever a fragment is added
	 * and looked up by tag.
	 */
	public final static String FRAGMENT_TAG_FRIENDS_PET_MAP = "FriendsPetMap";
	public final static String FRAGMENT_TAG_PROFESSIONAL = "ProfessionalHome";
	public final static String FRAGMENT_TAG_FRIENDS_HOME = "FriendsHome";
	
	/********OPEN MENU OPTION*********/
	public static final String OPEN_LATERAL_MENU="com.gallatro.open_lateral_menu";
	
	/*********EXTRA OPTIONS** ******/
	public static final String FRAGMENT_TO_SHOW="fragment";
	public static final String PET_SEX_MALE="Macho";
	public static final String PET_SEX_FEMALE="Hembra";
	public static final String PET_FRIENDLY_SNIPPET="PetFriendly-";
	
	/*********PUSH CODES*********/
	public static final String PUSH_SEARCH="1";
	public static final String PUSH_CHAT_MESSAGE="2";
	public static final String PUSH_FRIEND_REQUEST="3";
	public static final String PUSH_FRIEND_REQUEST_RESPONSE="4";
	public static final String PUSH_DELETE_FRIEND="6";
	public static final String PUSH_UPDATE_FRIEND_IMAGE="7";
	public static final String PUSH_UPDATE_FRIEND_COMPLETE="8";
	public static final String PUSH_CHAT_NEW_GROUP="9";
	public static final String PUSH_CHAT_GROUP_MESSAGE="10";
	public static final String PUSH_CHAT_GROUP_UPDATE="11";
	public static final String PUSH_CHAT_GROUP_USER_DELETED="12";
	public static final String PUSH_CHAT_GROUP_UPDATE_IMAGE="14";
	public static final String PUSH_CHAT_GROUP_UPDATE_NAME="15";
	public static final String PUSH_PROFESSIONAL_ACTIVATE="16";
	public static final String PUSH_NEW_CHANNEL="17";
	public static final String PUSH_CHANNEL_DELETED="18";
	public static final String PUSH_CHANNEL_UPDATE="19";

	/****MESSAGE BROADCAST ****/
	public static final String ACTION_BAR_NOTIFICATION_PUSHED_INTENT="notificacionPulsada";
}
