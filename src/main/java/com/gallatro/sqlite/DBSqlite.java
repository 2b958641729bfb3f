package com.gallatro.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.primitives.Ints;
import com.gallatro.chat.ChatConversation;
import com.gallatro.database.ChatGroup;
import com.gallatro.database.ChatGroupUser;
import com.gallatro.database.ChatMessage;
import com.gallatro.database.Friend;
import com.gallatro.database.FriendRequest;
import com.gallatro.database.Pet;
import com.gallatro.database.PetFriendly;
import com.gallatro.database.ShadowZone;
import com.gallatro.settings.Preferences;
import com.gallatro.utilities.DateUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Local SQLite store of the app: friends and their pets, friend requests, chat messages, groups
 * and channels with their members, the user's pets, the single professional PetFriendly and shadow
 * zones. Public methods fetch the writable database themselves and most close it on return. The
 * migration helpers at the end take the handle given to onUpgrade instead.
 */
public class DBSqlite extends SQLiteOpenHelper{

	// Database file name.
	private static final String DATABASE_NAME = "wiPet.db";
	
	// Database version.
	private static int version = 13;
	
	/**
	 * Needed for work beyond the database: reading Preferences in onUpgrade and saving member
	 * images in storeGroupMembers.
	 */
	private Context context;
	
	public DBSqlite(Context context) {
		// The version given here decides which path runs. A fresh install calls onCreate, and a
		// device holding an older file calls onUpgrade with its old number. Each upgrade block is
		// guarded by oldVersion < N, so a device on version 4 runs the blocks for 5 through 13 in
		// order. Raising the version needs a new guarded block at the end and the same change in
		// onCreate, since both paths must end at the same schema.
		super(context, DATABASE_NAME, null, version);
		this.context = context;
	}
	
	/**
	 * 	This is called to create tables of the database for
	 * the first time.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		
		// PetFriendly keeps the professional profile. addProfessionalPetFriendly refuses to insert
		// while any row exists, so the table holds at most one row written through this class.
		db.execSQL("CREATE TABLE PetFriendly (" +
					"id INTEGER, " +
					"author VARCHAR(255), " +
					"title VARCHAR(100), " +
					"description VARCHAR(200), " +
					"latitude REAL, " +
					"longitude REAL, " +
					"petfType INTEGER, " +
					"address VARCHAR(255), " +
					"web VARCHAR(200), " +
					"mail VARCHAR(200), " +
					"phone VARCHAR(200), " +
					"maxChannels INTEGER, " +
					"channelsMode INTEGER, " +
					"apiKey VARCHAR(255), " +
					"PRIMARY KEY(id) );");
		
		// friendID is an INTEGER PRIMARY KEY and so an alias of the SQLite rowid: addFriend leaves
		// it out and SQLite assigns the next number, starting at 1. The pet columns are still read
		// by the lookups and the version 5 migration, but addFriend never fills them.
		db.execSQL("CREATE TABLE Friend (" +
					"friendID INTEGER, " +
					"friendName VARCHAR(255), " +
					"petName VARCHAR(255), " +
					"petType VARCHAR(40), " +
					"petBreed VARCHAR(40),  " +
					"PRIMARY KEY(friendID) );");
		
		db.execSQL("CREATE TABLE DayResume (" +
					"date VARCHAR(45) NOT NULL, " +
					"walk INTEGER, " +
					"play INTEGER, " +
					"repose INTEGER, " +
					"lastDate VARCHAR(45), " +
					"challenge INTEGER,  " +
					"PRIMARY KEY(date) );");
		
		// Rows here go away with their DayResume day through the cascade, as long as foreign keys
		// are on for the connection doing the delete.
		db.execSQL("CREATE TABLE PetActivity (" +
					"date VARCHAR(45) NOT NULL, " +
					"DayResume_date VARCHAR(45) NOT NULL, " +
					"activity VARCHAR(20),  " +
					"PRIMARY KEY(date), " +
					"FOREIGN KEY(DayResume_date) REFERENCES DayResume(date) " +
					"ON DELETE CASCADE ON UPDATE CASCADE);");
		
		// Indexes the child column of the cascade so deleting or renaming a DayResume date finds
		// its activities without scanning the table.
		db.execSQL("CREATE INDEX PetActivity_FKIndex1 ON PetActivity (DayResume_date);");

		// A null petFriendlyId marks an ordinary group and a non-null one a channel;
		// isChannelGroup and isProfessionalChannelGroup rely on this, and storeGroupInfo leaves it
		// null. silence is 1 for a silenced group; anything else, including null, counts as not
		// silenced.
		db.execSQL("CREATE TABLE Groups (" +
					"id VARCHAR(255), " +
					"name VARCHAR(255), " +
					"createdAt VARCHAR(45), " +
					"silence INTEGER, " +
					"petFriendlyId INTEGER REFERENCES PetFriendly(id) ON DELETE CASCADE ON UPDATE CASCADE, " + 
					" PRIMARY KEY(id) );");
		
		// read uses 1 for unread and 0 for read. toGroupId is '' for a direct chat and the group
		// id for a group message; the direct-chat queries test toGroupId = '', so a null there
		// hides a message from them. lastUpdate and sentAt hold seconds since the epoch.
		db.execSQL("CREATE TABLE PushMessages (" +
					"id INTEGER, " +
					"fromUser VARCHAR(255), " +
					"toUser VARCHAR(255), " +
					"text VARCHAR(255) NOT NULL, " +
					"date VARCHAR(45) NOT NULL, " +
					"read INTEGER, " +
					"isInfo INTEGER, " +
					"fileName VARCHAR(255), " +
					"fileExtension VARCHAR(255), " +
					"toGroupId VARCHAR(255) " + 
						"REFERENCES Groups(id) ON DELETE CASCADE ON UPDATE CASCADE, " +
					"messageId VARCHAR(255), " + 
					"lastUpdate INTEGER, " + 
					"sentAt INTEGER, " +
					"PRIMARY KEY(id) );");
		
		// id is text supplied by the caller and must not be null. Column order matters: getPet,
		// getPetbyName and getPets read SELECT * by position (id, name, petType, breed, sex,
		// birthday, age, weight, owner), so new columns belong at the end.
		db.execSQL("CREATE TABLE Pets (" +
					"id VARCHAR(255) NOT NULL, " +
					"name VARCHAR(45) NOT NULL, " +
					"petType VARCHAR(45) NOT NULL, " +
					"breed VARCHAR(45), " +
					"sex VARCHAR(45), " +
					"birthday VARCHAR(45), " +
					"age VARCHAR(45), " +
					"weight VARCHAR(45), " +
					"owner VARCHAR(45),  " +
					"PRIMARY KEY(id) );");
		
		// accepted holds the response state; callers compare it with FriendRequest.NO_RESPONSE to
		// find pending requests. Values are written and compared as quoted literals, which the
		// INTEGER affinity of the column turns into integers, so '0' and 0 match.
		db.execSQL("CREATE TABLE FriendRequests (" +
					"id INTEGER, " +
					"fromUser VARCHAR(255), " +
					"toUser VARCHAR(255), " +
					"accepted INTEGER, " +
					"petName VARCHAR(255), " +
					"petType VARCHAR(40), " +
					"petBreed VARCHAR(40), " +
					"PRIMARY KEY(id) );");
		
		// ownerId points to the local friendID. Deleting a Friend with foreign keys on removes its
		// rows here. name and petType are NOT NULL, which is why addFriendPet and the version 5
		// migration turn missing values into ''.
		db.execSQL("CREATE TABLE FriendsPets (" +
					"id INTEGER, " +
					"name VARCHAR(45) NOT NULL, " +
					"petType VARCHAR(45) NOT NULL, " +
					"breed VARCHAR(45), " +
					"sex VARCHAR(45), " +
					"birthday VARCHAR(45), " +
					"age VARCHAR(45), " +
					"weight VARCHAR(45), " +
					"owner VARCHAR(45), " +
					"ownerId INTEGER, " +
					" PRIMARY KEY(id) FOREIGN KEY(ownerId) REFERENCES Friend(friendID) " +
					"ON DELETE CASCADE ON UPDATE CASCADE);");
		
		// A member with permisions of 10 or more is treated as admin by isGroupAdmin. Rows are
		// replaced wholesale by updateGroupMembers rather than updated one by one.
		db.execSQL("CREATE TABLE GroupUsers (" +
				"id INTEGER, " +
				"nickname VARCHAR(255), " +
				"permisions INTEGER, " +
				"groupId VARCHAR(255) REFERENCES Groups(id) ON DELETE CASCADE ON UPDATE CASCADE, " +
				"PRIMARY KEY(id) );");
		
		// id is a random UUID string made on insert, never taken from the caller's object.
		db.execSQL("CREATE TABLE ShadowZones (" + 
				"id VARCHAR(255), " + 
				"title VARCHAR(100), " +
				"description VARCHAR(200), " +
				"latitude REAL, " +
				"longitude REAL, " +
				"radius REAL, " + 
				"PRIMARY KEY(id) );");
	}

	/**
	 * 	This is called to update an older version of the database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Upgrade version 2.
		if (oldVersion < 2) {
			// Existing messages get 1, so every message stored before this column existed shows up
			// as unread.
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN read INTEGER DEFAULT 1");
		}
		
		// Upgrade version 3.
		if (oldVersion < 3) {
			// Created here without the pet columns; the version 4 block right after adds them, so
			// the two blocks must stay in this order.
			db.execSQL("CREATE TABLE FriendRequests ("
					+ "id INTEGER, "
					+ "fromUser VARCHAR(255), "
					+ "toUser VARCHAR(255), "
					+ "accepted INTEGER, "
					+ " PRIMARY KEY(id) );");
		}
		
		// Upgrade version 4.
		if (oldVersion < 4) {
			// Requests already stored get a placeholder default instead of null in the new pet
			// columns.
			db.execSQL("ALTER TABLE FriendRequests ADD COLUMN petName VARCHAR(255) DEFAULT nodata");
			db.execSQL("ALTER TABLE FriendRequests ADD COLUMN petType VARCHAR(40) DEFAULT nodata");
			db.execSQL("ALTER TABLE FriendRequests ADD COLUMN petBreed VARCHAR(40) DEFAULT nodata");
		}
		
		// Upgrade version 5.
		if (oldVersion < 5) {
			// Must exist before the loop below copies pet data into it, and references Friend,
			// which older versions already have.
			db.execSQL("CREATE TABLE FriendsPets ("
					+ "id INTEGER, "
					+ "name VARCHAR(45) NOT NULL, "
					+ "petType VARCHAR(45) NOT NULL, "
					+ "breed VARCHAR(45), "
					+ "sex VARCHAR(45), "
					+ "birthday VARCHAR(45), "
					+ "age VARCHAR(45), "
					+ "weight VARCHAR(45), "
					+ "owner VARCHAR(45), "
					+ "ownerId INTEGER, "
					+ " PRIMARY KEY(id) FOREIGN KEY(ownerId) REFERENCES Friend(friendID) "
					+ "ON DELETE CASCADE ON UPDATE CASCADE);");

			// Migrate the pet data of all Friends to FriendsPets.
			ArrayList<String> friends = this.getFriendsForMigrate(db);
			// Each friend's single pet, held in the old Friend columns, becomes one FriendsPets
			// row owned by that friend. The helpers take db instead of calling
			// getWritableDatabase, because asking the helper for the database while it is still
			// upgrading throws IllegalStateException.
			if (friends != null && friends.size() > 0) {
				for (String nickname : friends) {
					Friend friend = this.getFriendByNicknameForMigrate(db, nickname);
					this.migratePetFriendToPetsFriend(db, friend);
				}
			}
		}
		
		// Upgrade version 6.
		if (oldVersion < 6) {
			// Created without silence and petFriendlyId. The version 8 and 10 blocks add them, so
			// those blocks depend on this one having run first.
			db.execSQL("CREATE TABLE Groups ("
					+ "id VARCHAR(255), "
					+ "name VARCHAR(255), "
					+ "createdAt VARCHAR(45), "
					+ " PRIMARY KEY(id) );");
			// The '' default files every earlier message under direct chats, which the queries
			// find with toGroupId = ''.
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN toGroupId VARCHAR(255) DEFAULT '' "
					+ "REFERENCES Groups(id) ON DELETE CASCADE ON UPDATE CASCADE");
		}
		
		// Upgrade version 7.
		if (oldVersion < 7) {
			// References Groups, so this must come after the version 6 block.
			db.execSQL("CREATE TABLE GroupUsers ("
					+ "id INTEGER, "
					+ "nickname VARCHAR(255), "
					+ "permisions INTEGER, "
					+ "groupId VARCHAR(255) REFERENCES Groups(id) ON DELETE CASCADE ON UPDATE CASCADE, "
					+ "PRIMARY KEY(id) );");
		}
		
		// Upgrade version 8.
		if (oldVersion < 8) {
			// Existing groups start as not silenced.
			db.execSQL("ALTER TABLE Groups ADD COLUMN silence INTEGER DEFAULT 0");
		}
		
		// Upgrade version 9.
		if (oldVersion < 9) {
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN isInfo INTEGER DEFAULT 0");
		}
		
		// Upgrade version 10.
		if (oldVersion < 10) {
			// Created before the ALTER below, since the new Groups column references this table.
			db.execSQL("CREATE TABLE PetFriendly (" +
					"id INTEGER, " +
					"author VARCHAR(255), " +
					"title VARCHAR(100), " +
					"description VARCHAR(200), " +
					"latitude REAL, " +
					"longitude REAL, " +
					"petfType INTEGER, " +
					"address VARCHAR(255), " +
					"web VARCHAR(200), " +
					"mail VARCHAR(200), " +
					"phone VARCHAR(200), " +
					"maxChannels INTEGER, " +
					"channelsMode INTEGER, " +
					"apiKey VARCHAR(255), " +
					"PRIMARY KEY(id) );");
			// No default is given, so existing groups get null and stay ordinary groups rather
			// than channels.
			db.execSQL("ALTER TABLE Groups ADD COLUMN petFriendlyId INTEGER "
					+ "REFERENCES PetFriendly(id) ON DELETE CASCADE ON UPDATE CASCADE");
		}
		
		// Upgrade version 11.
		if (oldVersion < 11) {
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN fileName VARCHAR(255)");
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN fileExtension VARCHAR(255)");
		}
		
		// Upgrade version 12.
		if (oldVersion < 12) {
			// Create table
			db.execSQL("CREATE TABLE ShadowZones (" + 
					"id VARCHAR(255), " + 
					"title VARCHAR(100), " +
					"description VARCHAR(200), " +
					"latitude REAL, " +
					"longitude REAL, " +
					"radius REAL, " + 
					"PRIMARY KEY(id) );");
			
			// Migrate data from Preferences
			Preferences preferences = new Preferences(this.context);
			double latitude = preferences.getShadowZoneLatitude();
			double longitude = preferences.getShadowZoneLongitude();
			double radius = preferences.getShadowZoneRadius();
			// The old single shadow zone lived in Preferences. A zero in any of latitude,
			// longitude or radius is taken as no zone stored, and nothing is inserted.
			if (latitude != 0 && longitude != 0 && radius != 0) {
				ShadowZone shadowZone = new ShadowZone();
		        shadowZone.setLatitude(latitude);
		        shadowZone.setLongitude(longitude);
		        shadowZone.setRadius(radius);
				
				// Written through db rather than addShadowZone for the same reason as the version
				// 5 migration: addShadowZone asks the helper for the database, which it cannot
				// hand out during an upgrade.
				this.migrateShadowZone(db, shadowZone);
			}
		}
		
		// 	Upgrade version 13.
		if (oldVersion < 13) {
			// Store the current time as the chat messages last update.
			int secondsDateNow = DateUtilities.getSecondsDateNow();
			// The last update mark is set to the moment of the upgrade. The three columns below
			// have no default, so messages already stored keep null messageId, lastUpdate and
			// sentAt. SQLite sorts nulls lowest, so those rows come last under ORDER BY sentAt
			// DESC.
			Preferences preferences = new Preferences(this.context); 
			preferences.setChatMessagesLastUpdate(secondsDateNow);

			// Add columns.
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN messageId VARCHAR(255)");
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN lastUpdate INTEGER");
			db.execSQL("ALTER TABLE PushMessages ADD COLUMN sentAt INTEGER");
		}
	}

	
	/**
	 * Adds a new friend to the database.
	 * @param friend
	 * 	New friend.
	 * @throws NullPointerException
	 */
	public void addFriend(Friend friend) {
		// A friend whose nickname is already stored is not added again, so repeated calls leave
		// one row. Only friendName is written; friendID is assigned by SQLite and the pet columns
		// stay null.
		Friend friendCompare = getFriendByNickname(friend.getNickname());
		if (friendCompare == null){
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("INSERT INTO Friend(friendName) VALUES("
							+ DatabaseUtils.sqlEscapeString(friend.getNickname())			
						+ ")");
			db.close();
		}
	}
	
	/**
	 * Returns null when no friend with this nickname is stored; with several rows of the same
	 * name, only the first returned is used. The petName column goes into Friend.name, so name
	 * holds the pet's name here.
	 */
	public Friend getFriendByNickname (String nickname) {		
		Friend friend = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT friendID, petName, petType, petBreed "
							+ "FROM Friend "
							+ "WHERE friendName = "	+ DatabaseUtils.sqlEscapeString(nickname);
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);		
		if (cursor != null && cursor.moveToFirst()) {
			friend = new Friend();
			friend.setNickname(nickname);
			friend.setIdSqlite(cursor.getInt(0));
			friend.setName(cursor.getString(1));
			friend.setPetType(cursor.getString(2));
			friend.setBreed(cursor.getString(3));
		
			if (!cursor.isClosed()) {
				cursor.close();	
			}
			
			db.close();
		}
		else{
			cursor.close();
			db.close();
		}
		
		return friend;
	}
	
	/**
	 * Deletes a friend from database by friend's username.
	 * 
	 * @param username
	 * 	Friend's username.
	 */
	public void deleteFriendByUsername(String username) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Enforcement is turned on before the delete so the FriendsPets rows with this friend's
		// ownerId are removed by the cascade.
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		db.execSQL("DELETE FROM Friend "
				+ "WHERE friendName = "
				+ DatabaseUtils.sqlEscapeString(username));
		db.close();
	}
	
	/**
	 * Deletes all pets belong to a Friend.
	 * 
	 * @param friendIdSqlite
	 * 	id of friend.
	 */
	public void deleteFriendPets(int friendIdSqlite) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// Matches the local friendID, not a server id.
		db.execSQL("DELETE FROM FriendsPets "
				+ "WHERE ownerId = "
				+ friendIdSqlite);
		
		db.close();
	}
	
	/**
	 * Returns nicknames only, in table order; an empty table gives an empty list, never null.
	 */
	public ArrayList<String> getFriends() {
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<String> friends = new ArrayList<String>();
		String selectQuery = "SELECT friendName " +
							 "FROM Friend";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				String friend = cursor.getString(0);
				friends.add(friend);
			}
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
	    return friends;
	}

	/**
	 * 	Gets all friends stored on database.
	 * @return
	 */
	public ArrayList<Friend> getAllFriends() {
		// Like getFriendByNickname plus the nickname; the pet name goes into Friend.name. An empty
		// table gives an empty list.
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Friend> friends = new ArrayList<Friend>();
		String selectQuery = "SELECT friendID, friendName, petName, petType, petBreed FROM Friend";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				Friend friend = new Friend();
				friend.setIdSqlite(cursor.getInt(0));
				friend.setNickname(cursor.getString(1));
				friend.setName(cursor.getString(2));
				friend.setPetType(cursor.getString(3));
				friend.setBreed(cursor.getString(4));	
				
				friends.add(friend);
			}
			while (cursor.moveToNext());
		}
		
		cursor.close();
	    return friends;
	}
	
	/**
	 * Gets all Pets belong a Friend.
	 * 
	 * @return
	 */
	public ArrayList<Pet> getPetsFromFriend(Friend friend) {
		// Filters by the friend's local id; an id that matches no row gives an empty list. Column
		// 0 is selected but not read.
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Pet> pets = new ArrayList<Pet>();
		String selectQuery = "SELECT ownerId, name, petType, breed, sex, birthday "
							+ "FROM FriendsPets "
							+ "WHERE ownerId = "
							+ friend.getIdSqlite();
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				Pet pet = new Pet();
				pet.setUserNickname(friend.getNickname());
				
				String petName = cursor.getString(1);
				// Empty strings, which addFriendPet stores for missing values, leave the Pet field
				// unset instead of holding ''.
				if (petName != null && !petName.equals("")) {
					pet.setName(petName);
				}
				
				String petType = cursor.getString(2);
				if (petType != null &&  !petType.equals("")) {
					pet.setPetType(petType);
				}
				
				String petBreed = cursor.getString(3);
				if (petBreed != null &&  !petBreed.equals("")) {
					pet.setBreed(petBreed);
				}
				
				String sex = cursor.getString(4);
				if (sex != null &&  !sex.equals("")) {
					pet.setGender(sex);
				}
		
				String birthday = cursor.getString(5);
				if (birthday != null &&  !birthday.equals("")) {
					// The text is in the day-month-year form written by addFriendPet and is turned
					// back into a Date here.
					pet.setBirthday(Utilities.getReadyDate(birthday));
				}
				
				pets.add(pet);
			}
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
	    return pets;
	}
	
	/**
	 * Save request to be friends sent.
	 * 
	 * 
	 * @param user
	 * 	Current user's username.
	 * @param toUser
	 * 	Destinatary of the request.
	 */
	public void addFriendRequest(String user, String toUser, int accepted) {
		
		// No duplicate check is made here, unlike the six-argument form, and the pet columns stay
		// null.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("INSERT INTO FriendRequests(fromUser, toUser, accepted) VALUES("
				+ DatabaseUtils.sqlEscapeString(user) + ", "
				+ DatabaseUtils.sqlEscapeString(toUser) + ", "
				+ "'" + accepted + "'" + ")");
		db.close();
	}
	
	public void addFriendRequest(String user, String toUser, int accepted, String petName, String petType, String petBreed) {
		// Skipped when any pending request from this user is stored, whoever it was sent to.
		if (!this.isRequestReceived(user)) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("INSERT INTO FriendRequests(fromUser, toUser, accepted, petName, petType, petBreed) VALUES("
					+ DatabaseUtils.sqlEscapeString(user) + ", "
					+ DatabaseUtils.sqlEscapeString(toUser) + ", "
					+ "'" + accepted + "'" + ", "
					+ DatabaseUtils.sqlEscapeString(petName) + ", "
					+ DatabaseUtils.sqlEscapeString(petType) + ", "
					+ DatabaseUtils.sqlEscapeString(petBreed) + ")");
			db.close();
		}
	}
	
	public int getFriendRequestsReceivedNumber(String user) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT fromUser "
							+ "FROM FriendRequests "
							+ "WHERE toUser = "
							+ DatabaseUtils.sqlEscapeString(user)
							+ " AND accepted = '" + FriendRequest.NO_RESPONSE + "'";
		
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// Counts pending requests addressed to user.
		int counter = cursor.getCount();
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return counter;
	}
	
	/**
	 * Users that user has asked and who have not answered yet.
	 */
	public ArrayList<String> getFriendRequestsSended(String user) {
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<String> requests = new ArrayList<String>();
		
		String selectQuery = "SELECT toUser "
							+ "FROM FriendRequests "
							+ "WHERE fromUser = "
							+ DatabaseUtils.sqlEscapeString(user)
							+ " AND accepted = '" + FriendRequest.NO_RESPONSE + "'";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				String request = cursor.getString(0);
				requests.add(request);
			}
			while (cursor.moveToNext());
		}
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return requests;
	}
	
	/**
	 * Pending requests addressed to user. Each becomes a Friend whose nickname is the sender and
	 * whose name is the sender's pet name.
	 */
	public ArrayList<Friend> getFriendRequestsReceived(String user) {
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Friend> requests = new ArrayList<Friend>();
		
		String selectQuery = "SELECT fromUser, petName, petType, petBreed "
							+ "FROM FriendRequests "
							+ "WHERE toUser = "
							+ DatabaseUtils.sqlEscapeString(user)
							+ " AND accepted = '" + FriendRequest.NO_RESPONSE + "'";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				Friend futureFriend = new Friend();
				futureFriend.setNickname(cursor.getString(0));
				futureFriend.setName(cursor.getString(1));
				futureFriend.setPetType(cursor.getString(2));
				futureFriend.setBreed(cursor.getString(3));
				requests.add(futureFriend);
			}
			while (cursor.moveToNext());
		}
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return requests;
	}
	
	public void deleteAllFriendRequests() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// Clears requests in every direction and state.
		db.execSQL("DELETE FROM FriendRequests");
		db.close();
	}
	
	public void deleteFriendRequestReceived(String fromUser) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// Removes every request from this sender, whatever its recipient or state.
		db.execSQL("DELETE FROM FriendRequests "
					+ "WHERE fromUser = "
					+ DatabaseUtils.sqlEscapeString(fromUser));
		db.close();
	}
	
	public void deleteFriendRequestSended(String toUser) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// Removes every request to this recipient, whatever its sender or state.
		db.execSQL("DELETE FROM FriendRequests "
					+ "WHERE toUser = "
					+ DatabaseUtils.sqlEscapeString(toUser));
		db.close();
	}
	
	/**
	 * Check if a request has been sent to "toUser".
	 * 
	 * @param toUser
	 * 	Nickname of the destinatary.
	 * @return
	 * 	True if the request has been sent, false if not.
	 */
	public boolean isRequestSent(String toUser) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// True when any pending request to toUser is stored, regardless of who sent it.
		String selectQuery = "SELECT fromUser "
							+ "FROM FriendRequests " 
							+ "WHERE toUser = " 
							+ DatabaseUtils.sqlEscapeString(toUser)
							+ " AND accepted = '" + FriendRequest.NO_RESPONSE + "'";
		
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		int counter = cursor.getCount();
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return counter > 0;
	}
	
	public boolean isRequestReceived(String fromUser) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// True when any pending request from fromUser is stored, regardless of its recipient. The
		// six-argument addFriendRequest uses this to avoid storing the same sender twice.
		String selectQuery = "SELECT fromUser "
							+ "FROM FriendRequests "
							+ "WHERE fromUser = "
							+ DatabaseUtils.sqlEscapeString(fromUser)
							+ " AND accepted = '" + FriendRequest.NO_RESPONSE + "'";
		
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		int counter = cursor.getCount();
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return counter > 0;
	}

	
	/**
	 * Save WiPet's message in database.
	 * 
	 * @param txt
	 * 	The message itself.
	 * @param date
	 *  The date when the message was sent in string format.
	 */
	public void addMessage(String txt, String date) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// A message with no sender, recipient or group. fromUser, toUser and toGroupId stay null,
		// so getChatConversations skips it and the toGroupId = '' filters never return it. read
		// also stays null, so it is counted neither as read nor as unread.
		db.execSQL("INSERT INTO PushMessages(text, date) VALUES("
					+ DatabaseUtils.sqlEscapeString(txt) + ", " 
					+ DatabaseUtils.sqlEscapeString(date) + ")");
		db.close();
	}
	
	/**
	 * Save message in database.
	 * @param from
	 *  The sender of the message.
	 * @param to
	 *  The receiver of the message.
	 * @param txt
	 * 	The text of the message.
	 * @param dateTxt
	 *  The date when the message was sent in string format.
	 * @param read
	 * 	1 if the message has not been read yet, 0 if it has been read.
	 * @param groupId
	 * 	Indicates what group this message belong.
	 * @param isGroupInfo
	 * 	Indicates if the message contains group information.
	 */
	public void addMessage (String from, String to, String txt, String dateTxt, 
							int read, String groupId, int isGroupInfo) {
		// lastUpdate and sentAt are both set to the time of storing; dateTxt is stored only as
		// text.
		int seconds = DateUtilities.getSecondsDateNow();
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = OFF;");
		db.execSQL("INSERT INTO PushMessages(fromUser, toUser, text, date, read, toGroupId, isInfo, lastUpdate, sentAt) VALUES("
				+ DatabaseUtils.sqlEscapeString(from) + ", "
				+ DatabaseUtils.sqlEscapeString(to) + ", "
				+ DatabaseUtils.sqlEscapeString(txt) + ", "
				+ DatabaseUtils.sqlEscapeString(dateTxt) + ", "
				+ "'" + read + "', "
				+ DatabaseUtils.sqlEscapeString(groupId) + ", "
				+ "'" + isGroupInfo + "', "
				+ "'" + seconds + "', "
				+ "'" + seconds + "')");
	}
	
	/**
	 * 	Check if a message exists.
	 * 
	 * @param messageId
	 * 	Message id.
	 * @return
	 */
	public boolean messageExists(String messageId) {
		// A null id counts as absent, so messages without a server id are never treated as
		// duplicates.
		boolean exists = false;
		if (messageId != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT messageId " + 
					"FROM PushMessages " + 
					"WHERE messageId = " + DatabaseUtils.sqlEscapeString(messageId);
			
			db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
			Cursor cursor = db.rawQuery(selectQuery, null);
			int counter = cursor.getCount();
	
			// Close the cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}
	
			db.close();
			
			if (counter > 0) {
				exists = true;
			}
		}

		return exists;
	}
	
	/**
	 * 	Save a message in database.
	 * @param chatMessage
	 * 	The message.
	 * @param isGroupInfo
	 */
	public void addMessage(ChatMessage chatMessage, int isGroupInfo) {
		// Messages already stored under the same server id are ignored, so repeated delivery of
		// one message stores it once. A null group or recipient becomes '', so a direct message
		// matches the toGroupId = '' filters.
		if (!messageExists(chatMessage.getId())) {
			String groupId = chatMessage.getGroupId();
			if (groupId == null) {
				groupId = "";
			}
			
			String to = chatMessage.getTo();
			if (to == null) {
				to = "";
			}
			
			String serverId = chatMessage.getId();
			if (serverId != null) {
				// The id is escaped only when present. A null id concatenates as the word null,
				// which SQL reads as NULL rather than as text.
				serverId = DatabaseUtils.sqlEscapeString(chatMessage.getId());
			}
				
			
			int dateTimestamp = DateUtilities.getSecondsDateNow();
			long lastUpdateSeconds = dateTimestamp;
			if (chatMessage.getLastUpdate() != null) {
				// Milliseconds become whole seconds, e.g. 1500000000123 ms gives 1500000000.
				// Without a time from the server, the moment of storing is used.
				lastUpdateSeconds = chatMessage.getLastUpdate().getTime() / 1000;
			}
			
			long sentAtSeconds = dateTimestamp;
			if (chatMessage.getSentAt() != null) {
				sentAtSeconds = chatMessage.getSentAt().getTime() / 1000;
			
			}
				
			SQLiteDatabase db = this.getWritableDatabase();
			// Ints.checkedCast throws IllegalArgumentException for values past 2147483647 seconds,
			// so the whole insert fails rather than storing a wrapped number. The date text is
			// derived from sentAt, and read is fixed at 1, so every message stored here starts
			// unread.
			db.execSQL("INSERT INTO PushMessages(fromUser, toUser, text, date, read, toGroupId, isInfo, messageId, lastUpdate, sentAt) VALUES("
					+ DatabaseUtils.sqlEscapeString(chatMessage.getFrom()) + ", "
					+ DatabaseUtils.sqlEscapeString(to) + ", "
					+ DatabaseUtils.sqlEscapeString(chatMessage.getMessage()) + ", "
					+ DatabaseUtils.sqlEscapeString(DateUtilities.getTextDateMessageLocale(Ints.checkedCast(sentAtSeconds))) + ", "
					+ "'1', "
					+ DatabaseUtils.sqlEscapeString(groupId) + ", "
					+ "'" + isGroupInfo + "', "
					+ serverId + ", "
					+ Ints.checkedCast(lastUpdateSeconds) + ", " 
					+ Ints.checkedCast(sentAtSeconds) + ")");
		}
	}
	
	/**
	 * 	Save an, image message in database.
	 * @param chatMessage
	 * 	The message.
	 * @param read
	 */
	public void addMessageFile(ChatMessage chatMessage, int read) {
		String id = chatMessage.getId();
		if (id != null) {
			id = DatabaseUtils.sqlEscapeString(chatMessage.getId());
		}
		
		// Same duplicate rule as addMessage: a stored server id skips the insert, and a null one
		// never does.
		if (!messageExists(chatMessage.getId())) {
			String groupId = chatMessage.getGroupId();
			if (groupId == null) {
				groupId = "";
			}
			
			String to = chatMessage.getTo();
			if (to == null) {
				to = "";
			}
			
			int dateTimestamp = DateUtilities.getSecondsDateNow();
			long lastUpdateSeconds = dateTimestamp;
			if (chatMessage.getLastUpdate() != null) {
				lastUpdateSeconds = chatMessage.getLastUpdate().getTime() / 1000;
			}
			
			long sentAtSeconds = dateTimestamp;
			if (chatMessage.getSentAt() != null) {
				sentAtSeconds = chatMessage.getSentAt().getTime() / 1000;
			}
			
			// text is NOT NULL, so a file sent without a caption is stored with ''.
			String message = chatMessage.getMessage();
			if (message == null) {
				message = "";
			}
			
			SQLiteDatabase db = this.getWritableDatabase();
			// isInfo is always 0 here. Both fileName and fileExtension being non-null is what
			// makes getChatConversations show the image label instead of the text.
			db.execSQL("INSERT INTO PushMessages(fromUser, toUser, text, date, read, toGroupId, isInfo, fileName, fileExtension, messageId, lastUpdate, sentAt) VALUES("
				+ DatabaseUtils.sqlEscapeString(chatMessage.getFrom()) + ", "
				+ DatabaseUtils.sqlEscapeString(to) + ", "
				+ DatabaseUtils.sqlEscapeString(message) + ", "
				+ DatabaseUtils.sqlEscapeString(DateUtilities.getTextDateMessageLocale(Ints.checkedCast(sentAtSeconds))) + ", "
				+ "'" + read + "', "
				+ DatabaseUtils.sqlEscapeString(groupId) + ", "
				+ "'0', "
				+ DatabaseUtils.sqlEscapeString(chatMessage.getFileName()) + ", "
				+ DatabaseUtils.sqlEscapeString(chatMessage.getFileExtension()) + ", "
				+ id + ", "
				+ Ints.checkedCast(lastUpdateSeconds) + ", " 
				+ Ints.checkedCast(sentAtSeconds) + ")");
		}
	}
	
	/**
	 * Get a cursor with all non-group messages exchanged with a user.
	 * @param user
	 * 	Other user (no current one).
	 */
	public Cursor getChatMessagesCursorFromUser(String user) {
		// id is renamed _id because Android's CursorAdapter requires a column of that name. The
		// cursor is returned open, the caller owns it and must close it, and the database stays
		// open so the cursor can still be read. Only direct messages with user are returned, in
		// either direction.
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT id as _id, fromUser, text, date, isInfo, fileName, fileExtension, sentAt " +
							 "FROM PushMessages " +
							 "WHERE (fromUser = "
							 + DatabaseUtils.sqlEscapeString(user)
							 + " OR toUser = "
							 + DatabaseUtils.sqlEscapeString(user)
							 + ") "
							 + "AND "
								 + "toGroupId = ''";

		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		return cursor;
	}
	
	/**
	 * Every message of the group, info rows included. The cursor follows the same ownership rule
	 * as getChatMessagesCursorFromUser.
	 */
	public Cursor getChatMessagesCursorFromGroup(String groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT id as _id, fromUser, text, date, isInfo, fileName, fileExtension, sentAt " +
							 "FROM PushMessages " +
							 "WHERE (toGroupId = "
							 + DatabaseUtils.sqlEscapeString(groupId) + ")";
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		return cursor;
	}
	
	/**
	 * Get a list with all chat conversations stored on database.
	 * @param context
	 * 	Current context.
	 * @return
	 * 	List of ChatConversation object.
	 */
	public ArrayList<ChatConversation> getChatConversations(Context context){
		// Builds one entry per direct chat and per ordinary group, ordered by the newest sentAt.
		// toFrom remembers the keys already turned into entries.
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<ChatConversation> chats = new ArrayList<ChatConversation>();
		ArrayList<String> toFrom = new ArrayList<String>();

		// With MAX(sentAt), SQLite takes the other columns of each group from its newest row.
		String selectQuery = "SELECT toUser, fromUser, text, toGroupId, fileName, fileExtension, MAX(sentAt) FROM PushMessages "
							+ "WHERE text IS NOT NULL " 
							+ "GROUP BY toUser, fromUser, toGroupId ORDER BY sentAt DESC";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		Preferences preferences = new Preferences(context);
		// The current user's nickname decides which side of a direct chat is the other person.
		String nickname = preferences.getUserNickname();
		if (cursor.moveToFirst()) {
			do {
				String to = cursor.getString(0);
				String from = cursor.getString(1);
				String lastMessage = cursor.getString(2);
				String groupId = cursor.getString(3);
				String fileName = cursor.getString(4);
				String fileExtension = cursor.getString(5);
				
				// Rows from before version 13 have null sentAt, which Android's cursor reads back
				// as 0. For those rows no last-message date is set.
				int dateTimestamp = cursor.getInt(6);
				Date messageDate = DateUtilities.getDateFromTimeStamp(dateTimestamp);
				
				// Groups.
				if (groupId != null && !groupId.equals("")) {
					// Check if it is a Channel.
					boolean isChannel = isProfessionalChannelGroup(groupId);
					// Channels owned by the stored PetFriendly are left out here and listed by
					// getChannelAdminConversations.
					if (!isChannel) {
						// Check if group exists on chatConversations.
						if (!toFrom.contains(groupId)) {
							ChatConversation chat = new ChatConversation();
							
							// Set group title.
							String groupName = this.getGroupName(groupId);
							chat.setTitle(groupName);
							
							// Set group id.
							chat.setGroupId(groupId);
							
							if (dateTimestamp != 0) {
								// Set last message date.
								chat.setLastMessageDate(messageDate);
							}
							
							// Set last message.
							if (fileName != null && fileExtension != null) {
								// A row with both fileName and fileExtension shows the localized
								// image label instead of the message text.
								lastMessage = context.getString(R.string.chat_image);
							}
							
							chat.setLastMessage(lastMessage);
							
							// Set no read messages count
							int noReadMessagesCount = this.getNoReadMessagesCountGroupChat(groupId);
							chat.setNoReadMessagesCount(noReadMessagesCount);
							
							chats.add(chat);
							toFrom.add(groupId);
						}
					}
				}
				// Simple chat message.
				else {
					// Check if there are no chat with from or toUser.
					boolean fromAndToExist = ((from != null) & (to != null));
					// Both orders of the two names are stored as keys, so a conversation started
					// from either side gives one entry. For example, to "ana" and from "bo" add
					// "anabo" and "boana", and a later row from "ana" to "bo" finds them and is
					// skipped. Rows with a null sender or recipient are skipped.
					if (fromAndToExist && (!toFrom.contains(to + from) 
											|| !toFrom.contains(from + to))) {
						ChatConversation chat = new ChatConversation();
						
						// Set title and friendNickname.
						if (to.equals(nickname)) {
							chat.setTitle(from);
							chat.setFriendNickname(from);
						}
						else {
							chat.setFriendNickname(to);
							chat.setTitle(to);
						}
						
						if (dateTimestamp != 0) {
							// Set last message date.
							chat.setLastMessageDate(messageDate);
						}
						
						// Set last message.
						if (fileName != null && fileExtension != null) {
							lastMessage = context.getString(R.string.chat_image);
						}
						
						chat.setLastMessage(lastMessage);
						
						// Set not read messages count.
						int noReadMessagesCount = this.getNoReadMessagesCount(chat.getTitle());
						chat.setNoReadMessagesCount(noReadMessagesCount);
						
						chats.add(chat);
						toFrom.add(to + from);
						toFrom.add(from + to);
					}
				}
			}
			while (cursor.moveToNext());
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return chats;
	}
	
	/**
	 * 	Gets all channel admin conversations.
	 * @param context
	 * 	Current context.
	 * @return
	 */
	public ArrayList<ChatConversation> getChannelAdminConversations(Context context){
		// There is no GROUP BY here. Every message is read newest first, so the first row met for
		// each channel is its latest message, and later rows of that channel are skipped through
		// toFrom. Direct messages and ordinary groups are ignored.
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<ChatConversation> chats = new ArrayList<ChatConversation>();
		ArrayList<String> toFrom = new ArrayList<String>();
		
		String selectQuery = "SELECT toUser, fromUser, sentAt, text, toGroupId, fileName, fileExtension " +
							 "FROM PushMessages " +
							 "WHERE text IS NOT NULL " +
							 "ORDER BY sentAt DESC ";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				int dateTimestamp = cursor.getInt(2);
				Date messageDate = DateUtilities.getDateFromTimeStamp(dateTimestamp);
				String lastMessage = cursor.getString(3);
				String groupId = cursor.getString(4);
				
				String fileName = cursor.getString(5);
				String fileExtension = cursor.getString(6);
				
				if (groupId != null && !groupId.equals("")) {
					// Check if it is a Channel.
					boolean isChannel = isProfessionalChannelGroup(groupId);
					if (isChannel) {
						// Check if group exists on chatConversations.
						if (!toFrom.contains(groupId)) {
							ChatConversation chat = new ChatConversation();
							
							// Set group title.
							String groupName = this.getGroupName(groupId);
							chat.setTitle(groupName);
							
							// Set group id.
							chat.setGroupId(groupId);
							
							// Set last message date.
							chat.setLastMessageDate(messageDate);

							// Set last message.
							if (fileName != null && fileExtension != null) {
								lastMessage = context.getString(R.string.chat_image);
							}
							
							chat.setLastMessage(lastMessage);
							
							// Set not read messages count.
							int noReadMessagesCount = getNoReadMessagesCountGroupChat(groupId);
							chat.setNoReadMessagesCount(noReadMessagesCount);
							
							chats.add(chat);
							
							toFrom.add(groupId);
						}
					}
				}
			}
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return chats;
	}
	
	/**
	 * 	Deletes all messages from a user (friend).
	 * @param from
	 * 	Current user.
	 * @param to
	 * 	Other user.
	 */
	public void deleteMessages(String from, String to) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes messages in both directions between the two users, whatever their toGroupId.
		db.execSQL("DELETE FROM PushMessages " +
				   "WHERE (fromUser = "
				   + DatabaseUtils.sqlEscapeString(from)
				   + " AND "
				   + "toUser = "
				   + DatabaseUtils.sqlEscapeString(to)
				   + ") "
				   + "OR"
				   + "(fromUser = "
				   + DatabaseUtils.sqlEscapeString(to)
				   + " AND "
				   + "toUser = "
				   + DatabaseUtils.sqlEscapeString(from)
				   + ")");
	}
	
	/**
	 * Gets the number of messages that has not been read of a user
	 * stored on database.
	 * 
	 * @param fromUser
	 * 	From user (friend).
	 * @return
	 */
	public int getNoReadMessagesCount(String fromUser) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Counts direct messages from fromUser still marked 1 (unread). COUNT(*) always yields one
		// row, so an empty match gives 0.
		String selectQuery = "SELECT COUNT(*) " +
							 "FROM PushMessages " +
							 "WHERE fromUser = "
							 + DatabaseUtils.sqlEscapeString(fromUser)
							 + " AND "
							 + "toGroupId = ''"
		                     + " AND " + "read = 1";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
	    cursor.moveToFirst();
	    int count = cursor.getInt(0);
	    cursor.close();
	    
	    // Close the cursor
	  	if (!cursor.isClosed()) {
	  		cursor.close();
	  	}
	  	
	  	db.close();
	  					
		return count;
	}
	
	/**
	 * Gets the number of messages that has not been read of a Group
	 * conversation stored on database.
	 * 
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 */
	public int getNoReadMessagesCountGroupChat(String groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Same count for a group, over every sender.
		String selectQuery = "SELECT COUNT(*) " +
							 "FROM PushMessages " +
							 "WHERE toGroupId = "
							 + DatabaseUtils.sqlEscapeString(groupId)
		                     + " AND " + "read = 1";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
	    cursor.moveToFirst();
	    int count = cursor.getInt(0);
	    cursor.close();
	    
	    // Close the cursor
	  	if (!cursor.isClosed()) {
	  		cursor.close();
	  	}
	  	
	  	db.close();
	  					
		return count;
	}
	
	/**
	 * 	Sets to 0 all messages stored on database from a friend.
	 * @param from
	 * 	Sender of messages (friend).
	 */
	public void updateReadFriendMessages(String from) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// Marks as read only direct messages from this sender; IS '' acts like = '' here, since ''
		// is not null.
		db.execSQL("UPDATE PushMessages SET read=0 WHERE read=1 AND fromUser = " 
					+ DatabaseUtils.sqlEscapeString(from) + " AND toGroupId IS '';");
	}
	
	/**
	 * 	Sets to 0 all messages stored on database from a group.
	 * @param groupId
	 * 	Id of group
	 */
	public void updateReadGroupMessages(String groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// Marks every unread message of the group as read.
		db.execSQL("UPDATE PushMessages SET read=0 WHERE read=1 " 
					+ "AND toGroupId = " 
					+ DatabaseUtils.sqlEscapeString(groupId) + ";");
	}
	
	/**
	 * Saves current user's pet in database.
	 * 
	 * @param id
	 * 	Id of the pet.
	 * @param name
	 * 	Name of the pet.
	 * @param petType
	 * 	Type of pet.
	 * @param breed
	 * 	Breed of pet.
	 * @param gender
	 * 	Pet's gender.
	 * @param birthday
	 * 	Birthday of pet.
	 * @param age
	 * 	Age of pet.
	 * @param weight
	 * 	Weight of the pet.
	 * @param owner
	 * 	Username of the pet's owner.
	 */
	public void addPet(String id, String name, String petType, String breed,
						String gender, String birthday, String age, String weight,
						String owner) {
		// The duplicate check is by name, not id: a pet whose name is already stored is not added.
		if (!exitsPet(name)) {
			String ownerData = owner;
			if (ownerData == null) {
				ownerData = "";
			}
	
			// A null birthday becomes '' because the readers call equals on the stored text. Age
			// and weight are stored as given; the readers need age to be non-null and weight to
			// parse as a float.
			String birthdayData = birthday;
			if (birthday == null) {
				birthdayData = "";
			}
	
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("INSERT INTO Pets(id, name, petType, breed, sex, "
					+ "birthday, age, weight, owner) VALUES("
					+ DatabaseUtils.sqlEscapeString(id) + ", "
					+ DatabaseUtils.sqlEscapeString(name) + ", "
					+ DatabaseUtils.sqlEscapeString(petType) + ", "
					+ DatabaseUtils.sqlEscapeString(breed) + ", "
					+ DatabaseUtils.sqlEscapeString(gender) + ", "
					+ DatabaseUtils.sqlEscapeString(birthdayData) + ", "
					+ DatabaseUtils.sqlEscapeString(age) + ", "
					+ DatabaseUtils.sqlEscapeString(weight) + ", "
					+ DatabaseUtils.sqlEscapeString(ownerData)
					+ ")");
			db.close();
		}
	}
	
	/**
	 * 	Updates current user's pet in database.
	 * 
	 * @param id
	 * 	Id of the pet.
	 * @param name
	 * 	Name of the pet.
	 * @param petType
	 * 	Type of pet.
	 * @param breed
	 * 	Breed of pet.
	 * @param gender
	 * 	Pet's gender.
	 * @param birthday
	 * 	Birthday of pet.
	 * @param age
	 * 	Age of pet.
	 * @param weight
	 * 	Weight of the pet.
	 * @param owner
	 * 	Username of the pet's owner.
	 */
	public void updatePet(String id, String name, String petType, String breed, 
			String gender, String birthday, String age, String weight, String owner) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// The row is matched by id and every column is overwritten with what the caller passes;
		// there is no null-to-'' step as in addPet.
		db.execSQL("UPDATE Pets" +
				   " SET name=" + DatabaseUtils.sqlEscapeString(name)
				   + ", petType=" + DatabaseUtils.sqlEscapeString(petType)
				   + ", breed=" + DatabaseUtils.sqlEscapeString(breed)
				   + ", sex=" + DatabaseUtils.sqlEscapeString(gender)
				   + ", birthday=" + DatabaseUtils.sqlEscapeString(birthday)
				   + ", age=" + DatabaseUtils.sqlEscapeString(age)
				   + ", weight=" + DatabaseUtils.sqlEscapeString(weight)
				   + ", owner=" + DatabaseUtils.sqlEscapeString(owner)
				   + " WHERE id=" + DatabaseUtils.sqlEscapeString(id) + ";");
		
		db.close();
	}
	
	/**
	 * Gets current user's pet.
	 * 
	 * @return
	 * 	Current user's pet.
	 */
	public Pet getPet() {
		Pet pet = new Pet();
		SQLiteDatabase db = this.getWritableDatabase();
		// Reads the first row in table order; an empty table returns a Pet with no fields set.
		String selectQuery = "SELECT * " + "FROM Pets " + "LIMIT 1 ";
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				pet.setId(cursor.getString(0));
				pet.setName(cursor.getString(1));
				pet.setPetType(cursor.getString(2));
				pet.setBreed(cursor.getString(3));
				pet.setGender(cursor.getString(4));
				String birthday = cursor.getString(5);
				
				// '' is the marker addPet stores for no birthday.
				if (!birthday.equals("")) {
					Date readyDate = Utilities.getReadyDate(birthday);
					pet.setBirthday(readyDate);
				}
				
				String age = cursor.getString(6);
				
				if (!age.isEmpty()) {
					pet.setAge(Integer.valueOf(age));
				}
				
				// weight must be stored as text that Float.parseFloat accepts; an empty weight
				// throws NumberFormatException.
				pet.setWeight(Float.parseFloat(cursor.getString(7)));
				pet.setOwner(cursor.getString(8));
			}
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();

		return pet;
	}
	
	/**
	 * Gets a Pet by it's name.
	 * 
	 * @param petName
	 * 	Name of the pet.
	 * @return
	 * 	The pet.
	 */
	public Pet getPetbyName(String petName) {
		Pet pet = new Pet();
		SQLiteDatabase db = this.getWritableDatabase();
		// With several pets of the same name, the fields of the last row win; no match returns an
		// empty Pet, never null.
		String selectQuery = "SELECT * " +
						 	 "FROM Pets " +
						 	 "WHERE name = "
							+ DatabaseUtils.sqlEscapeString(petName);

		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				pet.setId(cursor.getString(0));
				pet.setName(cursor.getString(1));
				pet.setPetType(cursor.getString(2));
				pet.setBreed(cursor.getString(3));
				pet.setGender(cursor.getString(4));
				String birthday = cursor.getString(5);

				if (!birthday.equals("")) {
					Date readyDate = Utilities.getReadyDate(birthday);
					pet.setBirthday(readyDate);
				}

				String age = cursor.getString(6);
				if (!age.isEmpty()) {
					pet.setAge(Integer.valueOf(age));
				}

				pet.setWeight(Float.parseFloat(cursor.getString(7)));
				pet.setOwner(cursor.getString(8));
			}
			while (cursor.moveToNext());
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		db.close();

		return pet;
	}
	
	/**
	 * Gets a list of all pets stored on database.
	 * 
	 * @return
	 * 	List of pets.
	 */
	public ArrayList<Pet> getPets() {
		ArrayList<Pet> pets = new ArrayList<Pet>();
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT * "
							+ "FROM Pets";

		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				Pet pet = new Pet();
				pet.setId(cursor.getString(0));
				pet.setName(cursor.getString(1));
				pet.setPetType(cursor.getString(2));
				pet.setBreed(cursor.getString(3));
				pet.setGender(cursor.getString(4));
				String birthday = cursor.getString(5);
				
				if (!birthday.equals("")) {
					Date readyDate = Utilities.getReadyDate(birthday);
					pet.setBirthday(readyDate);
				}
				
				String age = cursor.getString(6);
				
				if (!age.isEmpty()) {
					pet.setAge(Integer.valueOf(age));
				}
				
				pet.setWeight(Float.parseFloat(cursor.getString(7)));
				pet.setOwner(cursor.getString(8));
				
				pets.add(pet);
			}
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();

		return pets;
	}
	
	/**
	 * Deletes a pet by it's name.
	 * 
	 * @param petName
	 * 	Name of the pet to delete.
	 * @param context
	 * 	Current context.
	 */
	public void deletePetByName(String petName, Context context) {		
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// The row is removed before the image file, and every pet with this name goes.
		db.execSQL("DELETE FROM Pets "
				+ "WHERE name = "
				+ DatabaseUtils.sqlEscapeString(petName));
		db.close();
		
		Utilities.deletePetImage(petName, context);
	}
	
	/**
	 * Check if pet already exists in database.
	 * 
	 * @param petName
	 * 	Name of the pet.
	 * @return
	 * 	Returns true if pet exists, false otherwise.
	 */
	public boolean exitsPet(String petName) {

		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT * "
							+ "FROM Pets "
							+ "WHERE name = "
							+ DatabaseUtils.sqlEscapeString(petName);
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		int counter = cursor.getCount();
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return counter > 0;
	}
	
	/**
	 * 	Save Friend's pet in database.
	 * @param friendId
	 * 	Local database id of the owner.
	 * @param pet
	 * 	The pet.
	 */
	public void addFriendPet(int friendId, Pet pet) {
		if (pet != null) {
			// Null pet fields become '', because name and petType are NOT NULL and
			// getPetsFromFriend treats '' as unset.
			String name = "";
			if (pet.getName() != null) {
				name = pet.getName();
			}
			
			String typePet = "";
			if (pet.getPetType() != null) {
				typePet = pet.getPetType();
			}
			
			String breed = "";
			if (pet.getBreed() != null) {
				breed = pet.getBreed();
			}
			
			String gender = "";
			if (pet.getGender() != null) {
				gender = pet.getGender();
			}
			
			String birthday = "";
			if (pet.getBirthday() != null) {
				// Date format Default.
				DateFormat formatterForDB = new SimpleDateFormat("dd-MM-yyyy");
				// Stored as a two-digit day, two-digit month and four-digit year joined by
				// hyphens, in the form getPetsFromFriend parses back.
				birthday = formatterForDB.format(pet.getBirthday());
			}
			
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("INSERT INTO FriendsPets(name, petType, breed, "
					+ "sex, birthday, ownerId) VALUES("
					+ DatabaseUtils.sqlEscapeString(name) + ", "
					+ DatabaseUtils.sqlEscapeString(typePet) + ", "
					+ DatabaseUtils.sqlEscapeString(breed) + ", "
					+ DatabaseUtils.sqlEscapeString(gender) + ", "
					+ DatabaseUtils.sqlEscapeString(birthday) + ", "
					+ friendId
					+ ")");
			db.close();
		}
	}
	
	/**
	 * 	Save Group General Information.
	 * @param chatGroup
	 * 	Group information.
	 */
	public void storeGroupInfo(ChatGroup chatGroup) {
		SQLiteDatabase db = this.getWritableDatabase();
		// petFriendlyId and silence stay null, so the group is ordinary and not silenced. An id
		// already stored fails on the primary key; storeGroup checks isInGroup first.
		String date = DateUtilities.getTextDate(chatGroup.getCreatedAt());
		db.execSQL("INSERT INTO Groups(id, name, createdAt) VALUES("
				+ DatabaseUtils.sqlEscapeString(chatGroup.getId()) + ", "
				+ DatabaseUtils.sqlEscapeString(chatGroup.getName()) + ", "
				+ DatabaseUtils.sqlEscapeString(date)
				+ ")");
		db.close();
		
	}
	
	/**
	 * 	Save Channel General Information.
	 * @param chatGroup
	 * 	Channel information.
	 */
	public void storeChannelInfo(ChatGroup chatGroup) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Enforcement is switched off so a channel can be stored with a petFriendlyId that has no
		// row in PetFriendly. The ordinary group path in storeGroupInfo leaves petFriendlyId null
		// and has no such step.
		db.execSQL("PRAGMA FOREIGN_KEYS = OFF;");
		String date = DateUtilities.getTextDate(chatGroup.getCreatedAt());
		// chatGroup.getPetFriendly() must not be null here.
		db.execSQL("INSERT INTO Groups(id, name, createdAt, petFriendlyId) VALUES("
				+ DatabaseUtils.sqlEscapeString(chatGroup.getId()) + ", "
				+ DatabaseUtils.sqlEscapeString(chatGroup.getName()) + ", "
				+ DatabaseUtils.sqlEscapeString(date) + ", "
				+ chatGroup.getPetFriendly().getId()
				+ ")");
		
		db.close();
	}
	
	/**
	 * 	Save all Group Users.
	 * @param chatGroup
	 * 	Group with users.
	 */
	public void storeGroupMembers(ChatGroup chatGroup) {
		// One handle serves every insert of the loop, and a null member list inserts nothing. Rows
		// are added without checking for existing ones, which is why updateGroupMembers deletes
		// first. A member image is saved under the nickname only when the picture decodes to a
		// Bitmap.
		SQLiteDatabase db = this.getWritableDatabase();
		if (chatGroup.getMembers() != null) {
			for (ChatGroupUser user : chatGroup.getMembers()) {
				db.execSQL("INSERT INTO GroupUsers(nickname, permisions, groupId) VALUES("
						+ DatabaseUtils.sqlEscapeString(user.getNickname()) + ", "
						+ user.getPermisions() + ", "
						+ DatabaseUtils.sqlEscapeString(chatGroup.getId())
						+ ")");

				if (user.getPicture() != null) {
					Bitmap userImage = ImageUtilities.getBitmapFromString(user.getPicture());
					if (userImage != null) {
						ImageUtilities.saveUserImageToInternalStorage(user.getNickname(), 
																	  userImage, context);
					}
				}
			}
		}
		db.close();
	}
	
	/**
	 * 	Update general group information.
	 * @param chatGroup
	 * 	Group information.
	 */
	public void updateGroupInfo(ChatGroup chatGroup) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE Groups" +
				   " SET name=" + DatabaseUtils.sqlEscapeString(chatGroup.getName())
				   + " WHERE id=" + DatabaseUtils.sqlEscapeString(chatGroup.getId()) + ";");
		db.close();
	}
	
	/**
	 * 	Updates (delete and add) group's users information.
	 * @param chatGroup
	 * 	Group information.
	 */
	public void updateGroupMembers(ChatGroup chatGroup) {
		// Old members are deleted before the new list is stored, so the group ends up with exactly
		// the members of chatGroup.
		this.deleteGroupMembers(chatGroup.getId());
		this.storeGroupMembers(chatGroup);
	}
	
	/**
	 * 	Deletes all group's users from database.
	 * @param groupId
	 * 	Id of the group.
	 */
	public void deleteGroupMembers(String groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		db.execSQL("DELETE FROM GroupUsers WHERE groupId = "
				+ DatabaseUtils.sqlEscapeString(groupId));
		db.close();
	}
	
	/**
	 * 	Returns the name of group.
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 *	The name of the group.
	 */
	public String getGroupName(String groupId) {
		// Returns null when the group is not stored.
		String name = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT name "
							+ "FROM Groups "
							+ "WHERE id = "	+ DatabaseUtils.sqlEscapeString(groupId);
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);		
		if (cursor != null && cursor.moveToFirst()) {
			name = cursor.getString(0);
		}
		if (!cursor.isClosed()) {
			cursor.close();	
		}
		
		return name;
	}
	
	/**
	 * 	Indicates if the user belong to group.
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 */
	public boolean isInGroup(String groupId) {
		boolean exitsGroup = false;
		// Existence is judged by a non-null name, so a stored group whose name is null counts as
		// absent.
		String groupName = getGroupName(groupId);
		if (groupName != null) {
			exitsGroup = true;
		}

		return exitsGroup;
	}
	
	/**
	 * 	Returns all the users of group.
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 * 	List of the group users.
	 */
	public ArrayList<ChatGroupUser> getGroupUsers(String groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT nickname, permisions "
							+ "FROM GroupUsers "
							+ "WHERE groupId = " + DatabaseUtils.sqlEscapeString(groupId);
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);

		ArrayList<ChatGroupUser> users = new ArrayList<ChatGroupUser>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ChatGroupUser user = new ChatGroupUser();

				user.setNickname(cursor.getString(0));
				user.setPermisions(cursor.getInt(1));
				
				users.add(user);
			} 
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return users;
	}
	
	/**
	 * 	Set group silence property.
	 * @param silence
	 * 	True if group remain in silence and false to leave in normal mode.
	 * @param groupId
	 * 	Id of the group.
	 */
	public void setGroupSilence(Boolean silence, String groupId) {
		int silenceData = 0;
		// true becomes 1 and false 0; a null Boolean throws NullPointerException when unboxed.
		if (silence) {
			silenceData = 1;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE Groups" +
				   " SET silence=" + silenceData
				   + " WHERE id=" + DatabaseUtils.sqlEscapeString(groupId) + ";");
		db.close();
	}
	
	/**
	 * 	Indicate if group remain in silence.
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 *	True if the group is in silence, false otherwise.
	 */
	public boolean isGroupInSilence(String groupId) {
		// Only a stored value of exactly 1 counts as silenced; an unknown group gives false.
		boolean inSilence = true;
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT silence "
							+ "FROM Groups "
							+ "WHERE id = "	+ DatabaseUtils.sqlEscapeString(groupId);
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);		
		if (cursor != null && cursor.moveToFirst()) {
			int silence = cursor.getInt(0);	
			if (!cursor.isClosed()) {
				cursor.close();	
			}
			
			db.close();
			
			if (silence != 1) {
				inSilence = false;
			}
		}
		else {
			inSilence = false;
		}
		
		return inSilence;
	}
	
	/**
	 * 	Indicates if current user is admin of a group.
	 * @param userNickname
	 * 	Nickname of current user.
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 */
	public boolean isGroupAdmin(String userNickname, String groupId) {
		boolean isAdmin = false;
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Admins are members with permisions of 10 or above.
		String selectQuery = "SELECT nickname "
				+ "FROM GroupUsers "
				+ "WHERE groupId = " + DatabaseUtils.sqlEscapeString(groupId)
				+ " AND permisions >= 10";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String name = cursor.getString(0);
				if (name.equals(userNickname)) {
					isAdmin = true;
				}
			}
			while (!isAdmin && cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return isAdmin;
	}
	
	/**
	 * 	Indicates if the current user is Channel admin.
	 * @param groupId
	 * 	Group id.
	 * @return
	 * 	True if the user is admin.
	 */
	public boolean isChannelAdmin(String groupId) {
		// True when the group's petFriendlyId equals the id of the stored PetFriendly; an unknown
		// group gives false.
		PetFriendly professionalPetFriendly = getProfessionalPetFriendly();
		
		boolean isAdmin = false;
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT petFriendlyId "
				+ "FROM Groups "
				+ "WHERE id = " + DatabaseUtils.sqlEscapeString(groupId);
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(0);
			
			if (!cursor.isNull(0) && professionalPetFriendly.getId() == id) {
				isAdmin = true;
			}
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return isAdmin;
	}
	
	/**
	 * Update all group information (general, users...).
	 * 
	 * @param context
	 * 	Contex for ImageUtilities.saveGroupImageToInternalStorage.
	 * @param chatGroup
	 * 	New datat o be stored.
	 * @param groupId
	 * 	Id of the group.
	 */
	public void updateGroup(Context context, ChatGroup chatGroup, String groupId) {
		// The database is written first, then the picture is saved, and only then are the refresh
		// intents sent, so listeners reading on receipt see the new data. The text "null" counts
		// as no picture, like null. groupId names the picture file, while rows are matched by
		// chatGroup's own id.
		this.updateGroupInfo(chatGroup);
		this.updateGroupMembers(chatGroup);
		
		String picture = chatGroup.getGroupPicture();
		if (picture != null && !picture.equals("null")) {
			ImageUtilities.saveGroupImageToInternalStorage(groupId, picture, context);
		}
		
		IntentsUtilities.sendRefreshGroupInfoIntent(context);
		IntentsUtilities.sendRefreshChatsHomeIntent(context);
	}
	
	/**
	 * 	Store all group information. Users, general info, etc...
	 * @param chatGroup
	 * 	Group information.
	 * @param context
	 * 	Context for the group image and the notification message.
	 * @param userNickname
	 * 	Nickname of current user for the notification message.
	 * @param dateTxt
	 * 	Date for the notification message.
	 */
	public void storeGroup(ChatGroup chatGroup, Context context,
							String userNickname, String dateTxt) 
	{	
		// Nothing happens for a group already stored. The group row is written before the members,
		// so the members' groupId reference has a row to point to.
		boolean inGroup = isInGroup(chatGroup.getId());
		if (!inGroup) {
			this.storeGroupInfo(chatGroup);
			this.storeGroupMembers(chatGroup);
			
			String picture = chatGroup.getGroupPicture();
			if (picture != null && !picture.equals("null")) {
				ImageUtilities.saveGroupImageToInternalStorage(chatGroup.getId(), picture, context);
			}
			
			// Show notification.
			String notificationMessage = context.getString(R.string.group_readded_notification);
			// The notice is stored from and to the current user with read 0 and isInfo 1, so it
			// shows in the group without raising its unread count.
			this.addMessage(userNickname, userNickname, notificationMessage, dateTxt, 0, chatGroup.getId(), 1);
		}
	}
	
	/**
	 * 	Store all Channel information. Users, general info, etc...
	 * @param chatGroup
	 * 	Group information.
	 * @param context
	 * 	Context for ImageUtilities.saveGroupImageToInternalStorage.
	 * @param userNickname
	 * 	Nickname of current user for the notification message.
	 * @param dateTxt
	 * 	Date for the notification message.
	 */
	public void storeChannel(ChatGroup chatGroup, Context context,
							String userNickname, String dateTxt) 
	{	
		boolean inGroup = isInGroup(chatGroup.getId());
		if (!inGroup) {
			// Same steps as storeGroup, but storeChannelInfo records the PetFriendly id that makes
			// the group a channel.
			this.storeChannelInfo(chatGroup);
			this.storeGroupMembers(chatGroup);
			
			String picture = chatGroup.getGroupPicture();
			if (picture != null && !picture.equals("null")) {
				ImageUtilities.saveGroupImageToInternalStorage(chatGroup.getId(), picture, context);
			}
			
			// Show notification.
			String notificationMessage = context.getString(R.string.channel_readded_notification);
			this.addMessage(userNickname, userNickname, notificationMessage, dateTxt, 0, chatGroup.getId(), 1);
		}
	}
	
	/**
	 * 	Delete all group data.
	 * @param groupId
	 * 	Group id.
	 */
	public void deleteGroup(String groupId) {
		// Messages and members are deleted before the group row, so the result is the same whether
		// or not the cascades are enforced on this connection.
		this.deleteGroupMessages(groupId);
		this.deleteGroupMembers(groupId);
		this.deleteGroupInfo(groupId);
	}
	

	/**
	 * 	Deletes all group message registers.
	 * @param groupId
	 * 	Group id.
	 */
	public void deleteGroupMessages(String groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		db.execSQL("DELETE FROM PushMessages WHERE toGroupId = "
				+ DatabaseUtils.sqlEscapeString(groupId));
        db.close();
	}
	
	/**
	 * 	Delete General Group Information.
	 * @param groupId
	 * 	Group id.
	 */
	private void deleteGroupInfo(String groupId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		db.execSQL("DELETE FROM Groups WHERE id = "
				+ DatabaseUtils.sqlEscapeString(groupId));
        db.close();
	}
	
	/**
	 * 	Indicates if current user belong to group.
	 * @param userNickname
	 * 	Current user nickname.
	 * @param groupId
	 * 	Id of group.
	 * @return
	 * 	True if the user belong to "groupId".
	 */
	public boolean isUserInGroup(String userNickname, String groupId) {
		boolean isInGroup = false;
		
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT nickname FROM GroupUsers WHERE groupId = "
				+ DatabaseUtils.sqlEscapeString(groupId) + " AND nickname = "
				+ DatabaseUtils.sqlEscapeString(userNickname);
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// Membership means exactly one matching row.
		if (cursor.getCount() == 1) {
			isInGroup = true;
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return isInGroup;
	}
	
	/**
	 * 	Store current Professional PetFriendly information.
	 * @param id
	 * 	ID of Professiona PetFriendly
	 * @param author
	 * 	Username of the author.
	 * @param title
	 * 	Title of the Professional PetFriendly.
	 * @param petfType
	 * 	Professional PetFriendly type.
	 * @param maxChannels
	 * 	Max channels can be created.
	 * @param channelsMode
	 * 	Channels mode: professional makes the channels, or users.
	 * @param apiKey
	 * 	Api key of the PetFriendly.
	 */
	public void addProfessionalPetFriendly(int id, String author, String title, int petfType, 
			int maxChannels, int channelsMode, String apiKey) 
	{	
		// The insert happens only when the table is empty, so a second profile, even with another
		// id, is never stored by these methods.
		boolean petFriendlyExists = exitsPetFriendly(id);
		if (!petFriendlyExists && !isProfessionalData()) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("INSERT INTO PetFriendly(id, author, title, "
					+ "petfType, maxChannels, channelsMode, apiKey) VALUES("
					+ id + ", "
					+ DatabaseUtils.sqlEscapeString(author) + ", "
					+ DatabaseUtils.sqlEscapeString(title) + ", "
					+ petfType + ", "
					+ maxChannels + ", "
					+ channelsMode + ", "
					+ DatabaseUtils.sqlEscapeString(apiKey)
					+ ")");
			db.close();
		}
	}
	
	/**
	 * 	Store current Professional PetFriendly information.
	 * @param petFriendly
	 * 	PetFriendly object.
	 */
	public void addProfessionalPetFriendly(PetFriendly petFriendly) {
		if (petFriendly != null) {
			boolean exists = this.exitsPetFriendly(petFriendly.getId());
			
			if (!exists && !isProfessionalData()) {
				int id = petFriendly.getId();
				// Null texts become '', so later reads return empty strings rather than null.
				String author = "";
				if (petFriendly.getAuthor() != null) {
					author = petFriendly.getAuthor();
				}
				
				String title = "";
				if (petFriendly.getTitle() != null) {
					title = petFriendly.getTitle();
				}
				
				String description = "";
				if (petFriendly.getDescription() != null) {
					description = petFriendly.getDescription();
				}
				
				double latitude = petFriendly.getLatitude();
				double longitude = petFriendly.getLongitude();
				
				int type = petFriendly.getType();
				
				String address = "";
				if (petFriendly.getAddress() != null) {
					address = petFriendly.getAddress();
				}
				
				String web = "";
				if (petFriendly.getWeb() != null) {
					web = petFriendly.getWeb();
				}
				
				String mail = "";
				if (petFriendly.getMail() != null) {
					mail = petFriendly.getMail();
				}
				
				String phone = "";
				if (petFriendly.getPhone() != null) {
					phone = petFriendly.getPhone();
				}
				
				int maxChannels = petFriendly.getMaxChannels();
				int channelsMode = petFriendly.getChannelsMode();
				
				String apiKey = "";
				if (petFriendly.getApiKey() != null) {
					apiKey = petFriendly.getApiKey();
				}
				
				SQLiteDatabase db = this.getWritableDatabase();
				db.execSQL("INSERT INTO PetFriendly(id, author, title, description, "
						+ "latitude, longitude, petfType, address, web, mail, phone, "
						+ "maxChannels, channelsMode, apiKey) VALUES("
						+ id + ", "
						+ DatabaseUtils.sqlEscapeString(author) + ", "
						+ DatabaseUtils.sqlEscapeString(title) + ", "
						+ DatabaseUtils.sqlEscapeString(description) + ", "
						+ latitude + ", "
						+ longitude + ", "
						+ type + ", "
						+ DatabaseUtils.sqlEscapeString(address) + ", "
						+ DatabaseUtils.sqlEscapeString(web) + ", "
						+ DatabaseUtils.sqlEscapeString(mail) + ", "
						+ DatabaseUtils.sqlEscapeString(phone) + ", "
						+ maxChannels + ", "
						+ channelsMode + ", "
						+ DatabaseUtils.sqlEscapeString(apiKey)
						+ ")");
				db.close();
			}
		}
	}
	
	/**
	 * 	Update Professional PetFriendly coordinates.
	 * @param id
	 * 	ID of Professiona PetFriendly
	 * @param locationPoint
	 * 	Geographic point with coordinates.
	 */
	public void updateProfessionalPetFriendly(int id, LatLng locationPoint) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// Doubles are concatenated in Java's decimal form, e.g. 40.4168 is written as 40.4168.
		db.execSQL("UPDATE PetFriendly"
				+ " SET latitude="
				+ locationPoint.latitude
				+ ", longitude="
				+ locationPoint.longitude
				+ " WHERE id="
				+ id + ";");
		db.close(); 
	}
	
	/**
	 * 	Update Professional PetFriendly channels mode.
	 * @param id
	 * 	ID of Professional PetFriendly
	 * @param usersChannelsMode
	 * 	New channels mode.
	 */
	public void updateProfessionalPetFriendly(int id, int usersChannelsMode) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		db.execSQL("UPDATE PetFriendly"
				+ " SET channelsMode="
				+ usersChannelsMode
				+ " WHERE id="
				+ id + ";");
		db.close();
	}
	
	/**
	 * 	Update Professional PetFriendly information.
	 * @param petFriendly
	 * 	PetFriendly ojbect.
	 */
	public void updateProfessionalPetFriendly(PetFriendly petFriendly) {
		int id = petFriendly.getId();
		String title = petFriendly.getTitle();
		String description = petFriendly.getDescription();
		String address = petFriendly.getAddress();
		String web = petFriendly.getWeb();
		String mail = petFriendly.getMail();
		String phone = petFriendly.getPhone();
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		// id is set to the value it is matched on, so the row keeps its id. Only the text fields
		// change; location, type and channel settings stay.
		db.execSQL("UPDATE PetFriendly"
				+ " SET id="
				+ id
				+ ", title="
				+ DatabaseUtils.sqlEscapeString(title)
				+ ", description="
				+ DatabaseUtils.sqlEscapeString(description)
				+ ", address="
				+ DatabaseUtils.sqlEscapeString(address)
				+ ", web="
				+ DatabaseUtils.sqlEscapeString(web)
				+ ", mail="
				+ DatabaseUtils.sqlEscapeString(mail)
				+ ", phone="
				+ DatabaseUtils.sqlEscapeString(phone)
				+ " WHERE id="
				+ id + ";");
		db.close();
	}
	
	/**
	 * 	Verify if Professional PetFriendly exist.
	 * @param id
	 * 	ID of Professiona PetFriendly
	 * @return
	 * 	True if the Professional PetFriendly exists.
	 */
	public boolean exitsPetFriendly(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT id FROM PetFriendly WHERE id = " + id;
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		int counter = cursor.getCount();
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return counter > 0;
	}
	
	/**
	 * 	Verify if Professional data exist in SQLite.
	 */
	public boolean isProfessionalData() {
		// True when any PetFriendly row exists, whatever its id.
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT id " +
							 "FROM PetFriendly";
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		int counter = cursor.getCount();
		
		// Close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		db.close();
		
		return counter > 0;
	}
	
	/**
	 * 	Returns the title of the Professional PetFriendly.
	 * @return
	 * 	Title of the PetFriendly or an empty string.
	 */
	public String getProfessionalPetFriendlyName() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the title of the first row, '' when the table is empty, or null when that title
		// is null.
		String selectQuery = "SELECT title " +
							 "FROM PetFriendly";
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		String title = null;
		if (cursor != null && cursor.moveToFirst()) {
			title = cursor.getString(0);
			if (!cursor.isClosed()) {
				cursor.close();
			}
			
			db.close();
		}
		else {
			db.close();
			title = "";
		}
		
		return title;
	}
	
	/**
	 * 	Returns the Professional PetFriendly stored on SQLite.
	 * @return
	 * 	Professiona PetFriendly.
	 */
	public PetFriendly getProfessionalPetFriendly() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT id, apiKey, channelsMode, latitude, "
							+ "longitude, title, description, address, "
							+ "web, mail, phone "
							+ "FROM PetFriendly";
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// Never null: with an empty table, the returned object keeps the defaults of a new
		// PetFriendly.
		PetFriendly petFriendly = new PetFriendly();
		
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(0);
			petFriendly.setId(id);
			
			String apiKey = cursor.getString(1);
			petFriendly.setApiKey(apiKey);
			
			int channelsMode = cursor.getInt(2);
			petFriendly.setChannelsMode(channelsMode);
			
			double latitude = cursor.getDouble(3);
			petFriendly.setLatitude(latitude);
			
			double longitude = cursor.getDouble(4);
			petFriendly.setLongitude(longitude);
			
			String title = cursor.getString(5);
			petFriendly.setTitle(title);
			
			String description = cursor.getString(6);
			petFriendly.setDescription(description);
			
			String address = cursor.getString(7);
			petFriendly.setAddress(address);
			
			String web = cursor.getString(8);
			petFriendly.setWeb(web);
			
			String mail = cursor.getString(9);
			petFriendly.setMail(mail);
			
			String phone = cursor.getString(10);
			petFriendly.setPhone(phone);
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return petFriendly;
	}
	
	/**
	 * 	Indicate if a Group is Channel.
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 * 	True if the group is a Channel.
	 */
	public boolean isChannelGroup(String groupId) {
		boolean isChannel = false;
		
		SQLiteDatabase db = this.getWritableDatabase();
		// A group counts as a channel when its petFriendlyId is not null, whichever PetFriendly it
		// names; an unknown group gives false.
		String selectQuery = "SELECT petFriendlyId "
				+ "FROM Groups "
				+ "WHERE id = " + DatabaseUtils.sqlEscapeString(groupId);
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			boolean petFriendlyIdIsNull = cursor.isNull(0);
			if (!cursor.isClosed()) {
				cursor.close();
			}
			
			if (!petFriendlyIdIsNull) {
				isChannel = true;
			}
		}

		return isChannel;
	}
	
	/**
	 * 	Indicate if a Group is Professional Channel.
	 * @param groupId
	 * 	Id of the group.
	 * @return
	 * 	True if the group is a Channel.
	 */
	public boolean isProfessionalChannelGroup(String groupId) {
		boolean isChannel = false;
		PetFriendly petFriendly = getProfessionalPetFriendly();
		if (petFriendly != null) {
			int id = petFriendly.getId();
			
			SQLiteDatabase db = this.getWritableDatabase();
			// The group's petFriendlyId must also equal the stored PetFriendly id, so channels of
			// other profiles do not count.
			String selectQuery = "SELECT petFriendlyId "
					+ "FROM Groups "
					+ "WHERE id = " + DatabaseUtils.sqlEscapeString(groupId)
					+ " AND petFriendlyId = " + id;
			
			db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				boolean petFriendlyIdIsNull = cursor.isNull(0);
				if (!cursor.isClosed()) {
					cursor.close();
				}
				
				db.close();
				
				if (!petFriendlyIdIsNull) {
					isChannel = true;
				}
			}
			else {
				db.close();
			}
		}

		return isChannel;
	}
	
	
	/**
	 * 	Store one ShadowZone on SQLite.
	 * @param shadowZone
	 * 	Object with information.
	 */
	public void addShadowZone(ShadowZone shadowZone) {
		if (shadowZone != null) {
			// A fresh UUID is made on every call, ignoring any id on shadowZone, so adding the
			// same zone twice stores two rows.
			String id = UUID.randomUUID().toString();
			
			String title = "";
			if (shadowZone.getTitle() != null) {
				title = shadowZone.getTitle();
			}
			
			String description = "";
			if (shadowZone.getDescription() != null) {
				description = shadowZone.getDescription();
			}
			
			double latitude = shadowZone.getLatitude();
			double longitude = shadowZone.getLongitude();
			double radius = shadowZone.getRadius();
			
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("INSERT INTO ShadowZones(id, title, description, latitude, "
					+ "longitude, radius) VALUES("
					+ DatabaseUtils.sqlEscapeString(id) + ", "
					+ DatabaseUtils.sqlEscapeString(title) + ", "
					+ DatabaseUtils.sqlEscapeString(description) + ", "
					+ latitude + ", "
					+ longitude + ", "
					+ radius
					+ ")");
			db.close();
		}
	}
	
	/**
	 * 	Gets all ShadowZones stored on SQLite.
	 * @return
	 * 	ArrayList of ShadowZones.
	 */
	public ArrayList<ShadowZone> getShadowZones() {
		ArrayList<ShadowZone> shadowZones = new ArrayList<ShadowZone>();
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT * "
							+ "FROM ShadowZones";

		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				// Columns are read by position in table order: id, title, description, latitude,
				// longitude, radius.
				ShadowZone shadowZone = new ShadowZone(cursor.getString(0),
													   cursor.getString(1), 
													   cursor.getString(2), 
													   cursor.getDouble(3), 
													   cursor.getDouble(4), 
													   cursor.getDouble(5));
				shadowZone.setId(cursor.getString(0));
				
				shadowZones.add(shadowZone);
			}
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();

		return shadowZones;
	}
	
	/**
	 * 	Updates data of ShadowZone stored on SQLite.
	 * @param shadowZone
	 * 	ShadowZon to update.
	 */
	public void updateShadowZone(ShadowZone shadowZone) {
		if (shadowZone != null) {
			// Matched by id, so the zone must carry an id read from getShadowZones; an unknown id
			// changes nothing.
			String id = shadowZone.getId();
			
			String title = shadowZone.getTitle();
			
			String description = shadowZone.getDescription();
			
			double latitude = shadowZone.getLatitude();
			double longitude = shadowZone.getLongitude();
			double radius = shadowZone.getRadius();
			
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
			db.execSQL("UPDATE ShadowZones"
					+ " SET title="
					+ DatabaseUtils.sqlEscapeString(title)
					+ ", description="
					+ DatabaseUtils.sqlEscapeString(description)
					+ ", latitude="
					+ latitude
					+ ", longitude="
					+ longitude
					+ ", radius="
					+ radius 
					+ " WHERE id="
					+ DatabaseUtils.sqlEscapeString(id) + ";");
			db.close();
		}
	}
	
	/**
	 * 	Delete ShadowZone data from SQLite;
	 * @param shadowZone
	 * 	ShadowZon to remove.
	 */
	public void deleteShadowZone(ShadowZone shadowZone) {
		if (shadowZone != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
			// Matched by the stored id, like updateShadowZone.
			db.execSQL("DELETE FROM ShadowZones WHERE id = "
					+ DatabaseUtils.sqlEscapeString(shadowZone.getId()));
	        db.close();
		}
	}
	
	//-----------------------------------------------------------------------------------//
	//---------------------------------- MIGRATIONS -------------------------------------//
	//-----------------------------------------------------------------------------------//
	/**
	 * 	Migration for one Friend to a FriendsPet.
	 * @param db
	 * 	Current SQLiteDatabase.
	 * @param friend
	 * 	Friend to migrate.
	 */
	public void migratePetFriendToPetsFriend(SQLiteDatabase db, Friend friend) {
		// friendID values assigned by SQLite start at 1, so 0 means no id and the friend is
		// skipped. The text "null" and real nulls both become '', because name and petType are NOT
		// NULL. The upgrade's handle is used and never closed; SQLiteOpenHelper owns it and needs
		// it for the remaining upgrade steps.
		int id = friend.getIdSqlite();
		
		if (id != 0) {
			String name = friend.getName();
			if (name == null || name.equals("null")) {
				name = "";
			}
			
			String petType = friend.getPetType();
			if (petType == null || petType.equals("null")) {
				petType = "";
			}
			
			String breed = friend.getBreed();
			if (breed == null || breed.equals("null")) {
				breed = "";
			}
					
			db.execSQL("INSERT INTO FriendsPets(name, petType, breed, ownerId) VALUES("
					+ DatabaseUtils.sqlEscapeString(name) + ", "
					+ DatabaseUtils.sqlEscapeString(petType) + ", "
					+ DatabaseUtils.sqlEscapeString(breed) + ", "
					+ id
					+ ")");
		}
	}
	
	/**
	 * 	Gets all firends stored on database to migrate Friend to Friend_pet.
	 * @param db
	 * 	Current SQLiteDatabase.
	 * @return
	 * 	ArrayList of friend nicknames.
	 */
	public ArrayList<String> getFriendsForMigrate(SQLiteDatabase db) {
		// Same as getFriends, but on the upgrade's handle and without closing it.
		ArrayList<String> friends = new ArrayList<String>();
		String selectQuery = "SELECT friendName " +
							 "FROM Friend";
		
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				String friend = cursor.getString(0);
				friends.add(friend);
			}
			while (cursor.moveToNext());
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
	    return friends;
	}
	
	/**
	 * 	Returns a Friend for migrate.
	 * @param db
	 * 	Current SQLiteDatabase.
	 * @param nickname
	 *	Nickname of the Friend to migrate.
	 * @return
	 * 	Friend object.
	 */
	public Friend getFriendByNicknameForMigrate(SQLiteDatabase db, String nickname) {
		// Same as getFriendByNickname, but on the upgrade's handle and without closing it; null
		// when no row matches.
		Friend friend = null;
		String selectQuery = "SELECT friendID, petName, petType, petBreed "
				+ "FROM Friend "
				+ "WHERE friendName = "	+ DatabaseUtils.sqlEscapeString(nickname);
		db.execSQL("PRAGMA FOREIGN_KEYS = ON;");
		Cursor cursor = db.rawQuery(selectQuery, null);		
		if (cursor != null && cursor.moveToFirst()) {
			friend = new Friend();
			friend.setNickname(nickname);
			friend.setIdSqlite(cursor.getInt(0));
			friend.setName(cursor.getString(1));
			friend.setPetType(cursor.getString(2));
			friend.setBreed(cursor.getString(3));
		
			if (!cursor.isClosed()) {
				cursor.close();	
			}
		}
		
		return friend;
	}
	
	/**
	 * 	Migrate old user data to ShadowZone table.
	 * 	@param db
	 * 	@param shadowZone
	 * 	User's shadow zone.
	 */
	private void migrateShadowZone(SQLiteDatabase db, ShadowZone shadowZone) {
		if (shadowZone != null) {
			String id = UUID.randomUUID().toString();
			// title and description are left null for the migrated zone.
			db.execSQL("INSERT INTO ShadowZones(id, latitude, longitude, radius) VALUES("
					+ DatabaseUtils.sqlEscapeString(id) + ", "
					+ shadowZone.getLatitude() + ", "
					+ shadowZone.getLongitude() + ", "
					+ shadowZone.getRadius()
					+ ")");
		}
	}
}
