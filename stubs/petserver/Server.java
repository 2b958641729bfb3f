// In-process replacement of the app's server: its custom APIs can't be had, so this keeps accounts,
// pets, friends and friend requests, chat groups and channels with their members, messages, places,
// positions and alerts in memory and does each API's work on them. The Azure client replacement
// (com.microsoft.windowsazure.mobileservices.MobileServiceClient) hands it every invokeApi call.
// No push service is rebuilt: what a push would bring is fetched through the APIs.
package petserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The server. {@link #call} runs one API on a JSON body (the fields of the app's request class) and
 * answers JSON (the fields of the app's result class), or throws a {@link ServerException} carrying
 * an error code.
 */
public class Server {

    /** Map privacy of an account: everyone, friends only, nobody sees its position. */
    public static final int PRIVACY_ALL = 0;
    public static final int PRIVACY_FRIENDS = 1;
    public static final int PRIVACY_NONE = 2;
    /** Type of a professional place. */
    public static final int PROFESSIONAL_PLACE_TYPE = 8;
    /** Permission levels of group members (the app's Params). */
    public static final int MEMBER_PERMISIONS = 0;
    public static final int GROUP_ADMIN_PERMISIONS = 10;
    public static final int CHANNEL_ADMIN_PERMISIONS = 20;
    /** Channels mode of a professional place in which only its owner writes in its channels. */
    public static final int CHANNEL_MODE_OWNER_WRITES = 1;
    /** FriendRequestResponse answers. */
    public static final int REQUEST_ACCEPTED = 1;
    public static final int REQUEST_REJECTED = 2;

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final double EARTH_RADIUS_METERS = 6371000;

    private static Server sServer = new Server();

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final List<FriendRequest> mRequests = new ArrayList<>();
    private final Map<String, Group> mGroups = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> mPlaces = new LinkedHashMap<>();
    private final List<JsonObject> mAlerts = new ArrayList<>();
    private int mNextId = 1;
    private long mLastTime;

    /** An account with everything the server keeps for it. */
    private static class Account {
        String id;
        String nickname;
        String mail;
        String password;
        String deviceId;
        JsonElement birthday;
        JsonElement gender;
        String picture;
        int mapPrivacy = PRIVACY_ALL;
        int shadowZone;
        int alarmMode;
        Double latitude;
        Double longitude;
        long gpsDate;
        Integer placeId;
        final List<JsonObject> pets = new ArrayList<>();
        final Set<String> friends = new LinkedHashSet<>();
        final List<JsonObject> inbox = new ArrayList<>();
    }

    /** A friend request waiting for its answer. */
    private static class FriendRequest {
        final String fromId;
        final String toId;

        FriendRequest(String fromId, String toId) {
            this.fromId = fromId;
            this.toId = toId;
        }
    }

    /** A chat group, or a channel when it belongs to a professional place. */
    private static class Group {
        String id;
        String name;
        String picture;
        String creatorId;
        String dateTxt;
        long createdAt;
        Integer placeId;
        final Map<String, Integer> members = new LinkedHashMap<>();
    }

    public static synchronized Server get() {
        return sServer;
    }

    /** Forgets everything: the next call finds an empty server. */
    public static synchronized void reset() {
        sServer = new Server();
    }

    /** The text the server and the client give a date: UTC, milliseconds included. */
    public static String dateText(long time) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(time));
    }

    /** The time of a date text made by {@link #dateText}, or null when it is none. */
    public static Long parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** Runs the API {@code api} on {@code body}; the answer is a JSON object, array or null. */
    public synchronized JsonElement call(String api, JsonElement body) throws ServerException {
        JsonObject b = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        switch (api) {
            // Accounts
            case "CreateAccount": return createAccount(b);
            case "Login": return login(b);
            case "UpdateAccount": return updateAccount(b);
            case "UpdateProfilePicture": return updateProfilePicture(b);
            case "UpdatePrivacy": return updatePrivacy(b);
            case "SetShadowZone": return setShadowZone(b);
            case "SetAlarmMode": return setAlarmMode(b);
            case "SendPosition": return sendPosition(b);
            // Pets
            case "AddPetV2": return addPet(b);
            case "UpdatePetV2": return updatePet(b);
            case "DeletePet": return deletePet(b);
            // Friends
            case "SendFriendRequestV2": return sendFriendRequest(b);
            case "GetFriendRequests": return getFriendRequests(b);
            case "SendFriendRequestResponseV2": return sendFriendRequestResponse(b);
            case "DeleteFriend": return deleteFriend(b);
            case "GetProfilePicture": return getProfilePicture(b);
            case "GetUserInfoV3": return getUserInfo(b);
            // Map
            case "GetMapInfoByLocationV2": return getMapInfoByLocation(b);
            case "MapSearchV2": return mapSearch(b);
            // Chat
            case "SendChatMessage": return sendChatMessage(b);
            case "SendChatMessageToGroup": return sendChatMessageToGroup(b);
            case "GetChatMessages": return getChatMessages(b);
            case "CreateChatGroup": return createChatGroup(b);
            case "GetChatGroups": return getChatGroups(b);
            case "GetChannelMembers": return getChannelMembers(b);
            case "AddMemberToGroup": return addMemberToGroup(b);
            case "DeleteMemberFromGroup": return deleteMemberFromGroup(b);
            case "ExitGroup": return exitGroup(b);
            case "UpdateGroupInfo": return updateGroupInfo(b);
            case "UpdateGroupPicture": return updateGroupPicture(b);
            // Places and professional accounts
            case "AddPetFriendly": return addPetFriendly(b);
            case "UpdatePetFriendly": return updatePetFriendly(b);
            case "JoinChannel": return joinChannel(b);
            case "ExitChannel": return exitGroup(b);
            case "CreateProfessionalChannel": return createProfessionalChannel(b);
            case "DeleteChannel": return deleteChannel(b);
            case "GetPetFriendlyChannels": return getPetFriendlyChannels(b);
            case "UpdateProfessionalPetFriendly": return updateProfessionalPetFriendly(b);
            case "UpdateChannelMode": return updateChannelMode(b);
            default: throw new ServerException(ServerException.UNKNOWN_API);
        }
    }

    // ------------------------------------------------------------------ operator console

    /**
     * Operator's console, not an API: makes the account with this nickname professional by giving
     * it a professional place (type 8) at the given position, allowed {@code maxChannels} channels
     * and with a fresh api key. An account that has a place already keeps it, with the new title,
     * position and channel limit. Answers the place, api key included, as Login hands it on.
     */
    public synchronized JsonObject makeProfessional(String nickname, String title, double latitude,
                                                    double longitude, int maxChannels)
            throws ServerException {
        Account account = accountByNickname(nickname);
        JsonObject place = account.placeId == null ? null : mPlaces.get(account.placeId);
        if (place == null) {
            place = new JsonObject();
            int id = mNextId++;
            place.addProperty("id", id);
            place.addProperty("type", PROFESSIONAL_PLACE_TYPE);
            place.addProperty("author", account.id);
            place.addProperty("apiKey", UUID.randomUUID().toString());
            place.addProperty("channelsMode", 0);
            mPlaces.put(id, place);
            account.placeId = id;
        }
        place.addProperty("title", title);
        place.addProperty("latitude", latitude);
        place.addProperty("longitude", longitude);
        place.addProperty("maxChannels", maxChannels);
        return place.deepCopy();
    }

    // ------------------------------------------------------------------ accounts

    private JsonElement createAccount(JsonObject b) throws ServerException {
        String nickname = str(b, "nickname");
        String mail = str(b, "mail");
        String password = str(b, "password");
        if (isEmpty(nickname) || isEmpty(mail) || isEmpty(password)) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        for (Account other : mAccounts.values()) {
            if (other.nickname.equalsIgnoreCase(nickname)) {
                throw new ServerException(ServerException.NICKNAME_TAKEN);
            }
        }
        if (findByMail(mail) != null) {
            throw new ServerException(ServerException.MAIL_TAKEN);
        }
        Account account = new Account();
        account.id = "u" + mNextId++;
        account.nickname = nickname;
        account.mail = mail;
        account.password = password;
        account.deviceId = str(b, "deviceId");
        account.birthday = b.get("birthday");
        account.gender = b.get("gender");
        mAccounts.put(account.id, account);
        JsonObject result = b.deepCopy();
        result.addProperty("id", account.id);
        return result;
    }

    private JsonElement login(JsonObject b) throws ServerException {
        String mail = str(b, "mail");
        String password = str(b, "password");
        Account account = mail == null ? null : findByMail(mail);
        if (account == null || !account.password.equals(password)) {
            throw new ServerException(ServerException.WRONG_LOGIN);
        }
        String deviceId = str(b, "deviceId");
        if (deviceId != null) {
            account.deviceId = deviceId;
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", account.id);
        result.addProperty("nickname", account.nickname);
        result.addProperty("mail", account.mail);
        result.add("birthday", account.birthday == null ? JsonNull.INSTANCE : account.birthday.deepCopy());
        result.add("gender", account.gender == null ? JsonNull.INSTANCE : account.gender.deepCopy());
        result.addProperty("picture", account.picture);
        result.addProperty("mapPrivacy", account.mapPrivacy);
        result.add("pets", petsOf(account));
        JsonArray friends = new JsonArray();
        for (String friendId : account.friends) {
            friends.add(mAccounts.get(friendId).nickname);
        }
        result.add("friends", friends);
        JsonObject place = account.placeId == null ? null : mPlaces.get(account.placeId);
        result.add("petFriendly", place == null ? JsonNull.INSTANCE : place.deepCopy());
        return result;
    }

    private JsonElement updateAccount(JsonObject b) throws ServerException {
        Account account = account(str(b, "id"));
        String mail = str(b, "mail");
        String password = str(b, "password");
        if (mail != null) {
            Account other = findByMail(mail);
            if (other != null && other != account) {
                throw new ServerException(ServerException.MAIL_TAKEN);
            }
            if (mail.isEmpty()) {
                throw new ServerException(ServerException.INVALID_DATA);
            }
            account.mail = mail;
        }
        if (password != null) {
            if (password.isEmpty()) {
                throw new ServerException(ServerException.INVALID_DATA);
            }
            account.password = password;
        }
        return b;
    }

    /** Body {id, picture}: the account's (large) profile picture, Base64. */
    private JsonElement updateProfilePicture(JsonObject b) throws ServerException {
        Account account = account(str(b, "id", "idAppUser", "userId"));
        account.picture = str(b, "picture");
        return b;
    }

    /** Body {idAppUser, privacy}: who sees the account's position on the map (0 all, 1 friends, 2 nobody). */
    private JsonElement updatePrivacy(JsonObject b) throws ServerException {
        Account account = account(str(b, "idAppUser", "id", "userId"));
        Integer privacy = integer(b, "privacy", "mapPrivacy");
        if (privacy == null || privacy < PRIVACY_ALL || privacy > PRIVACY_NONE) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        account.mapPrivacy = privacy;
        return b;
    }

    /** Body {idAppUser, shadowZone}: 1 while the account is inside one of its shadow zones (hidden), else 0. */
    private JsonElement setShadowZone(JsonObject b) throws ServerException {
        Account account = account(str(b, "idAppUser", "id", "userId"));
        Integer state = integer(b, "shadowZone", "shadowZoneState", "state");
        if (state == null || (state != 0 && state != 1)) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        account.shadowZone = state;
        return b;
    }

    /**
     * Body {idAppUser, alarmMode, deviceId, nickname, pets, message, dateTxt}: starts (1) or ends (0)
     * the account's lost-pet search; each change is kept as an alert with a server id.
     */
    private JsonElement setAlarmMode(JsonObject b) throws ServerException {
        Account account = account(str(b, "idAppUser", "id", "userId"));
        Integer mode = integer(b, "alarmMode", "mode", "state");
        if (mode == null || (mode != 0 && mode != 1)) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        account.alarmMode = mode;
        JsonObject alert = b.deepCopy();
        alert.addProperty("id", "a" + mNextId++);
        alert.addProperty("idAppUser", account.id);
        alert.addProperty("nickname", account.nickname);
        alert.addProperty("alarmMode", mode);
        alert.addProperty("createdAt", dateText(now()));
        mAlerts.add(alert);
        return alert.deepCopy();
    }

    /** Body {userId, petId, latitude, longitude, gpsDate}: the account's last known position. */
    private JsonElement sendPosition(JsonObject b) throws ServerException {
        Account account = account(str(b, "userId", "idAppUser", "id"));
        Double latitude = number(b, "latitude");
        Double longitude = number(b, "longitude");
        if (latitude == null || longitude == null) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        account.latitude = latitude;
        account.longitude = longitude;
        Long gpsDate = date(b, "gpsDate", "GPSDate", "date", "timestamp");
        account.gpsDate = gpsDate == null ? now() : gpsDate;
        return b;
    }

    // ------------------------------------------------------------------ pets

    /** Body: a Pet of account {@code accountsId}; answers it with its new server id in {@code id}. */
    private JsonElement addPet(JsonObject b) throws ServerException {
        Account account = account(str(b, "accountsId"));
        if (isEmpty(str(b, "name"))) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        JsonObject pet = b.deepCopy();
        pet.remove("selected");
        pet.addProperty("id", "p" + mNextId++);
        pet.addProperty("userNickname", account.nickname);
        account.pets.add(pet);
        return pet.deepCopy();
    }

    /** Body: the Pet with its server id; the fields sent replace the stored ones (an absent picture stays). */
    private JsonElement updatePet(JsonObject b) throws ServerException {
        Account account = account(str(b, "accountsId"));
        JsonObject pet = findPet(account, str(b, "id"), null);
        if (b.has("name") && isEmpty(str(b, "name"))) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        for (Map.Entry<String, JsonElement> entry : b.entrySet()) {
            if (!entry.getKey().equals("id") && !entry.getKey().equals("selected")) {
                pet.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        pet.addProperty("userNickname", account.nickname);
        return pet.deepCopy();
    }

    /** Body: the Pet (by server id, else by name) of account {@code accountsId}. */
    private JsonElement deletePet(JsonObject b) throws ServerException {
        Account account = account(str(b, "accountsId"));
        JsonObject pet = findPet(account, str(b, "id"), str(b, "name"));
        account.pets.remove(pet);
        return pet.deepCopy();
    }

    private JsonObject findPet(Account account, String id, String name) throws ServerException {
        for (JsonObject pet : account.pets) {
            if (id != null ? id.equals(str(pet, "id")) : name != null && name.equals(str(pet, "name"))) {
                return pet;
            }
        }
        throw new ServerException(ServerException.NO_PET);
    }

    private JsonArray petsOf(Account account) {
        JsonArray pets = new JsonArray();
        for (JsonObject pet : account.pets) {
            pets.add(pet.deepCopy());
        }
        return pets;
    }

    // ------------------------------------------------------------------ friends

    /** Body {fromUserId, to}: a friend request from the account to the user with nickname {@code to}. */
    private JsonElement sendFriendRequest(JsonObject b) throws ServerException {
        Account from = account(str(b, "fromUserId", "from", "userId"));
        Account to = accountByNickname(str(b, "to", "toNickname", "toUserNickname"));
        if (from == to) {
            throw new ServerException(ServerException.SELF_REQUEST);
        }
        if (from.friends.contains(to.id)) {
            throw new ServerException(ServerException.ALREADY_FRIENDS);
        }
        if (findRequest(from, to) != null || findRequest(to, from) != null) {
            throw new ServerException(ServerException.REQUEST_PENDING);
        }
        FriendRequest request = new FriendRequest(from.id, to.id);
        mRequests.add(request);
        return requestJson(request);
    }

    /** Body {id}: every request waiting for an answer that the account sent or received. */
    private JsonElement getFriendRequests(JsonObject b) throws ServerException {
        Account account = account(str(b, "id", "userId"));
        JsonArray result = new JsonArray();
        for (FriendRequest request : mRequests) {
            if (request.fromId.equals(account.id) || request.toId.equals(account.id)) {
                result.add(requestJson(request));
            }
        }
        return result;
    }

    /**
     * Body {responderUserId, senderNickname, response}: answers the request the sender made to the
     * responder; accepted (1) makes them friends, rejected (2) only drops the request.
     */
    private JsonElement sendFriendRequestResponse(JsonObject b) throws ServerException {
        Account responder = account(str(b, "responderUserId", "userId", "toUserId"));
        Account sender = accountByNickname(str(b, "senderNickname", "fromUserNickname", "nickname"));
        Integer response = integer(b, "response", "accepted");
        if (response == null || (response != REQUEST_ACCEPTED && response != REQUEST_REJECTED)) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        FriendRequest request = findRequest(sender, responder);
        if (request == null) {
            throw new ServerException(ServerException.NO_REQUEST);
        }
        mRequests.remove(request);
        if (response == REQUEST_ACCEPTED) {
            responder.friends.add(sender.id);
            sender.friends.add(responder.id);
        }
        return b;
    }

    /** Body {idAppUser, nicknameAppUser, nickname}: ends the friendship, both ways. */
    private JsonElement deleteFriend(JsonObject b) throws ServerException {
        Account account = account(str(b, "idAppUser"));
        Account friend = accountByNickname(str(b, "nickname"));
        if (!account.friends.contains(friend.id)) {
            throw new ServerException(ServerException.NOT_FRIENDS);
        }
        account.friends.remove(friend.id);
        friend.friends.remove(account.id);
        return b;
    }

    /** Body {nickname}: answers {nickname, picture}, the user's profile picture (Base64, or none). */
    private JsonElement getProfilePicture(JsonObject b) throws ServerException {
        Account account = accountByNickname(str(b, "nickname"));
        JsonObject result = new JsonObject();
        result.addProperty("nickname", account.nickname);
        result.addProperty("picture", account.picture);
        return result;
    }

    /**
     * Body {idAppUser (the asker), nickname}: the user's public profile {nickname, picture, pets};
     * pets always a list.
     */
    private JsonElement getUserInfo(JsonObject b) throws ServerException {
        account(str(b, "idAppUser"));
        Account user = accountByNickname(str(b, "nickname"));
        JsonObject result = new JsonObject();
        result.addProperty("nickname", user.nickname);
        result.addProperty("picture", user.picture);
        result.add("pets", petsOf(user));
        return result;
    }

    private FriendRequest findRequest(Account from, Account to) {
        for (FriendRequest request : mRequests) {
            if (request.fromId.equals(from.id) && request.toId.equals(to.id)) {
                return request;
            }
        }
        return null;
    }

    private JsonObject requestJson(FriendRequest request) {
        Account from = mAccounts.get(request.fromId);
        Account to = mAccounts.get(request.toId);
        JsonObject json = new JsonObject();
        json.addProperty("fromUserId", from.id);
        json.addProperty("fromUserNickname", from.nickname);
        json.addProperty("to", to.nickname);
        return json;
    }

    // ------------------------------------------------------------------ map

    /**
     * Body {user{userId, nickname}, getFriends, getUsers, getPetFriendlies, getAllPetFriendlies,
     * petFriendlyTypes, latitude, longitude, zoom (radius in metres)}: answers {friendsLocations,
     * unknownUsersLocations, petFriendlies} within the radius, each list asked for.
     */
    private JsonElement getMapInfoByLocation(JsonObject b) throws ServerException {
        JsonObject user = b.has("user") && b.get("user").isJsonObject() ? b.getAsJsonObject("user") : b;
        Account viewer = account(str(user, "userId", "id"));
        Double latitude = number(b, "latitude");
        Double longitude = number(b, "longitude");
        Double radius = number(b, "zoom");
        if (latitude == null || longitude == null || radius == null) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        JsonArray friends = new JsonArray();
        JsonArray users = new JsonArray();
        for (Account other : mAccounts.values()) {
            if (other == viewer || !isPositionVisible(other, viewer)
                    || distance(latitude, longitude, other.latitude, other.longitude) > radius) {
                continue;
            }
            if (viewer.friends.contains(other.id)) {
                friends.add(locationJson(other));
            } else {
                users.add(locationJson(other));
            }
        }
        JsonObject result = new JsonObject();
        result.add("friendsLocations", bool(b, "getFriends") ? friends : new JsonArray());
        result.add("unknownUsersLocations", bool(b, "getUsers") ? users : new JsonArray());
        JsonArray places = new JsonArray();
        if (bool(b, "getPetFriendlies")) {
            Set<Integer> types = null;
            if (!bool(b, "getAllPetFriendlies") && b.has("petFriendlyTypes")
                    && b.get("petFriendlyTypes").isJsonArray()) {
                types = new LinkedHashSet<>();
                for (JsonElement type : b.getAsJsonArray("petFriendlyTypes")) {
                    types.add(type.getAsInt());
                }
            }
            for (JsonObject place : mPlaces.values()) {
                if ((types == null || types.contains(integer(place, "type")))
                        && distance(latitude, longitude, number(place, "latitude"),
                        number(place, "longitude")) <= radius) {
                    places.add(publicPlace(place));
                }
            }
        }
        result.add("petFriendlies", places);
        return result;
    }

    /**
     * Body {userId, nickname, searchTerm, userLocation{latitude, longitude}}: friends, other users
     * (as the map shows them) and places whose nickname, title, description or address holds the
     * term; nearest first when the location is sent.
     */
    private JsonElement mapSearch(JsonObject b) throws ServerException {
        Account viewer = account(str(b, "userId", "id"));
        String term = str(b, "searchTerm");
        term = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        JsonObject where = b.has("userLocation") && b.get("userLocation").isJsonObject()
                ? b.getAsJsonObject("userLocation") : b;
        final Double latitude = number(where, "latitude", "lat");
        final Double longitude = number(where, "longitude", "lng", "lon");
        List<JsonObject> friends = new ArrayList<>();
        List<JsonObject> users = new ArrayList<>();
        for (Account other : mAccounts.values()) {
            if (other != viewer && isPositionVisible(other, viewer)
                    && other.nickname.toLowerCase(Locale.ROOT).contains(term)) {
                (viewer.friends.contains(other.id) ? friends : users).add(locationJson(other));
            }
        }
        List<JsonObject> places = new ArrayList<>();
        for (JsonObject place : mPlaces.values()) {
            String text = (str(place, "title") + " " + str(place, "description") + " "
                    + str(place, "address")).toLowerCase(Locale.ROOT);
            if (text.contains(term)) {
                places.add(publicPlace(place));
            }
        }
        if (latitude != null && longitude != null && (latitude != 0 || longitude != 0)) {
            Comparator<JsonObject> nearest = new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject one, JsonObject two) {
                    return Double.compare(
                            distance(latitude, longitude, number(one, "latitude"), number(one, "longitude")),
                            distance(latitude, longitude, number(two, "latitude"), number(two, "longitude")));
                }
            };
            Collections.sort(friends, nearest);
            Collections.sort(users, nearest);
            Collections.sort(places, nearest);
        }
        JsonObject result = new JsonObject();
        result.add("friendsLocations", toArray(friends));
        result.add("petFriendlies", toArray(places));
        result.add("unknownUsersLocations", toArray(users));
        return result;
    }

    /** Whether the viewer may see where {@code who} is: by map privacy, shadow zone, and a known position. */
    private boolean isPositionVisible(Account who, Account viewer) {
        if (who.latitude == null || who.shadowZone == 1) {
            return false;
        }
        switch (who.mapPrivacy) {
            case PRIVACY_ALL: return true;
            case PRIVACY_FRIENDS: return who.friends.contains(viewer.id);
            default: return false;
        }
    }

    private JsonObject locationJson(Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("nickname", account.nickname);
        json.addProperty("latitude", account.latitude);
        json.addProperty("longitude", account.longitude);
        json.addProperty("gpsDate", dateText(account.gpsDate));
        json.addProperty("GPSDate", dateText(account.gpsDate));
        return json;
    }

    private static double distance(double latitude1, double longitude1, Double latitude2, Double longitude2) {
        if (latitude2 == null || longitude2 == null) {
            return Double.MAX_VALUE;
        }
        double phi1 = Math.toRadians(latitude1);
        double phi2 = Math.toRadians(latitude2);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ chat

    /**
     * Body: a ChatMessage {from, fromId, to (friend's nickname), message, dateTxt, date, fileName,
     * fileExtension, picture}. Kept for the friend only (not echoed to the sender) with a server
     * {@code id}, {@code sentAt} and {@code lastUpdate}; answers the stored message.
     */
    private JsonElement sendChatMessage(JsonObject b) throws ServerException {
        Account from = account(str(b, "fromId"));
        Account to = accountByNickname(str(b, "to"));
        if (!from.friends.contains(to.id)) {
            throw new ServerException(ServerException.NOT_FRIENDS);
        }
        JsonObject message = newMessage(b, from);
        message.remove("groupId");
        to.inbox.add(message.deepCopy());
        return message;
    }

    /** Body: a ChatMessage with {@code groupId}; kept for every other member of the group or channel. */
    private JsonElement sendChatMessageToGroup(JsonObject b) throws ServerException {
        Account from = account(str(b, "fromId"));
        Group group = group(str(b, "groupId"));
        if (!group.members.containsKey(from.id)) {
            throw new ServerException(ServerException.NOT_MEMBER);
        }
        if (group.placeId != null && group.members.get(from.id) < CHANNEL_ADMIN_PERMISIONS
                && integer(mPlaces.get(group.placeId), "channelsMode") == CHANNEL_MODE_OWNER_WRITES) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
        JsonObject message = newMessage(b, from);
        message.remove("to");
        for (String memberId : group.members.keySet()) {
            if (!memberId.equals(from.id)) {
                mAccounts.get(memberId).inbox.add(message.deepCopy());
            }
        }
        return message;
    }

    private JsonObject newMessage(JsonObject b, Account from) {
        JsonObject message = b.deepCopy();
        message.remove("pictureUri");
        long time = now();
        message.addProperty("id", "m" + mNextId++);
        message.addProperty("from", from.nickname);
        message.addProperty("sentAt", dateText(time));
        message.addProperty("lastUpdate", dateText(time));
        return message;
    }

    /**
     * Body {userId, lastUpdate}: the messages kept for the account whose {@code lastUpdate} is not
     * before the one sent (seconds since 1970, or a date); all of them without it. Oldest first.
     */
    private JsonElement getChatMessages(JsonObject b) throws ServerException {
        Account account = account(str(b, "userId", "id", "idAppUser"));
        long since = 0;
        JsonElement last = b.get("lastUpdate");
        if (last != null && last.isJsonPrimitive()) {
            if (last.getAsJsonPrimitive().isNumber()) {
                since = last.getAsLong() * 1000;
            } else {
                Long time = parseDate(last.getAsString());
                since = time == null ? 0 : time;
            }
        }
        JsonArray result = new JsonArray();
        for (JsonObject message : account.inbox) {
            Long time = parseDate(str(message, "lastUpdate"));
            if (time != null && time >= since) {
                result.add(message.deepCopy());
            }
        }
        return result;
    }

    /**
     * Body: a ChatGroup {creatorUserId, name, groupPicture, members [{nickname}], dateTxt}. The
     * creator becomes admin (10), each nickname a member; answers the group with its new id.
     */
    private JsonElement createChatGroup(JsonObject b) throws ServerException {
        Account creator = account(str(b, "creatorUserId"));
        String name = str(b, "name");
        if (isEmpty(name)) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        List<Account> members = new ArrayList<>();
        if (b.has("members") && b.get("members").isJsonArray()) {
            for (JsonElement member : b.getAsJsonArray("members")) {
                members.add(accountByNickname(str(member.getAsJsonObject(), "nickname")));
            }
        }
        Group group = newGroup(creator, name, str(b, "groupPicture"), str(b, "dateTxt"));
        group.members.put(creator.id, GROUP_ADMIN_PERMISIONS);
        for (Account member : members) {
            if (!group.members.containsKey(member.id)) {
                group.members.put(member.id, MEMBER_PERMISIONS);
            }
        }
        return groupJson(group);
    }

    /** Body {userId}: every group and channel the account belongs to, whole (members and pictures). */
    private JsonElement getChatGroups(JsonObject b) throws ServerException {
        Account account = account(str(b, "userId", "id", "idAppUser"));
        JsonArray result = new JsonArray();
        for (Group group : mGroups.values()) {
            if (group.members.containsKey(account.id)) {
                result.add(groupJson(group));
            }
        }
        return result;
    }

    /** Body: a ChatGroup {id, members [{accounts_id: the asker}]}; answers the group with its members. */
    private JsonElement getChannelMembers(JsonObject b) throws ServerException {
        Group group = group(str(b, "id"));
        return groupJson(group);
    }

    /** Body: a ChatGroupUpdate {groupId, userId (an admin), userNickname, userNicknameToAdd}. */
    private JsonElement addMemberToGroup(JsonObject b) throws ServerException {
        Group group = group(str(b, "groupId"));
        Account admin = account(str(b, "userId"));
        requirePermisions(group, admin, GROUP_ADMIN_PERMISIONS);
        Account member = accountByNickname(str(b, "userNicknameToAdd", "nicknameToAdd", "nickname"));
        if (!group.members.containsKey(member.id)) {
            group.members.put(member.id, MEMBER_PERMISIONS);
        }
        return groupJson(group);
    }

    /** Body: a ChatGroupUpdate {groupId, userId (an admin), userNickname, userNicknameToDelete}. */
    private JsonElement deleteMemberFromGroup(JsonObject b) throws ServerException {
        Group group = group(str(b, "groupId"));
        Account admin = account(str(b, "userId"));
        requirePermisions(group, admin, GROUP_ADMIN_PERMISIONS);
        Account member = accountByNickname(str(b, "userNicknameToDelete"));
        Integer permisions = group.members.get(member.id);
        if (permisions == null) {
            throw new ServerException(ServerException.NOT_MEMBER);
        }
        if (permisions > group.members.get(admin.id)) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
        group.members.remove(member.id);
        return groupJson(group);
    }

    /**
     * ExitGroup and ExitChannel. Body: a ChatGroupUpdate {groupId, userId, userNickname,
     * userNicknameToDelete (the same user)}: the user leaves; a group nobody is left in is gone.
     * The owner of a channel can't leave it (DeleteChannel ends it).
     */
    private JsonElement exitGroup(JsonObject b) throws ServerException {
        Group group = group(str(b, "groupId"));
        Account account = account(str(b, "userId"));
        String toDelete = str(b, "userNicknameToDelete");
        if (toDelete != null && !toDelete.equals(account.nickname)) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
        Integer permisions = group.members.get(account.id);
        if (permisions == null) {
            throw new ServerException(ServerException.NOT_MEMBER);
        }
        if (permisions >= CHANNEL_ADMIN_PERMISIONS) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
        group.members.remove(account.id);
        if (group.members.isEmpty()) {
            mGroups.remove(group.id);
        }
        return b;
    }

    /** Body: a ChatGroupUpdate {groupId, userId, name}: a member renames the group (an admin a channel). */
    private JsonElement updateGroupInfo(JsonObject b) throws ServerException {
        Group group = group(str(b, "groupId", "id"));
        Account account = account(str(b, "userId", "creatorUserId"));
        requirePermisions(group, account, group.placeId == null ? MEMBER_PERMISIONS : GROUP_ADMIN_PERMISIONS);
        String name = str(b, "name", "groupName");
        if (isEmpty(name)) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        group.name = name;
        return groupJson(group);
    }

    /** Body {groupId, userId, picture}: a member changes the group's picture (an admin a channel's). */
    private JsonElement updateGroupPicture(JsonObject b) throws ServerException {
        Group group = group(str(b, "groupId", "id"));
        Account account = account(str(b, "userId", "creatorUserId"));
        requirePermisions(group, account, group.placeId == null ? MEMBER_PERMISIONS : GROUP_ADMIN_PERMISIONS);
        group.picture = str(b, "picture", "groupPicture");
        return groupJson(group);
    }

    private Group newGroup(Account creator, String name, String picture, String dateTxt) {
        Group group = new Group();
        group.id = "g" + mNextId++;
        group.name = name;
        group.picture = picture;
        group.creatorId = creator.id;
        group.dateTxt = dateTxt;
        group.createdAt = now();
        mGroups.put(group.id, group);
        return group;
    }

    private void requirePermisions(Group group, Account account, int permisions) throws ServerException {
        Integer has = group.members.get(account.id);
        if (has == null) {
            throw new ServerException(ServerException.NOT_MEMBER);
        }
        if (has < permisions) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
    }

    private JsonObject groupJson(Group group) {
        JsonObject json = new JsonObject();
        json.addProperty("id", group.id);
        json.addProperty("name", group.name);
        json.addProperty("groupPicture", group.picture);
        json.addProperty("creatorUserId", group.creatorId);
        json.addProperty("dateTxt", group.dateTxt);
        json.addProperty("createdAt", dateText(group.createdAt));
        JsonArray members = new JsonArray();
        for (Map.Entry<String, Integer> entry : group.members.entrySet()) {
            Account account = mAccounts.get(entry.getKey());
            JsonObject member = new JsonObject();
            member.addProperty("nickname", account.nickname);
            member.addProperty("permisions", entry.getValue());
            member.addProperty("picture", account.picture);
            members.add(member);
        }
        json.add("members", members);
        if (group.placeId != null && mPlaces.containsKey(group.placeId)) {
            JsonObject place = mPlaces.get(group.placeId).deepCopy();
            place.remove("apiKey");
            place.remove("picture");
            json.add("petFriendly", place);
        }
        return json;
    }

    // ------------------------------------------------------------------ places and professional accounts

    /** Body: a PetFriendly {title, type, description, author (account id), latitude, longitude}; answers it with its id. */
    private JsonElement addPetFriendly(JsonObject b) throws ServerException {
        Account author = account(str(b, "author"));
        Integer type = integer(b, "type");
        if (isEmpty(str(b, "title")) || type == null || type < 0 || type >= PROFESSIONAL_PLACE_TYPE
                || number(b, "latitude") == null || number(b, "longitude") == null) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        JsonObject place = new JsonObject();
        int id = mNextId++;
        place.addProperty("id", id);
        place.addProperty("author", author.id);
        copy(b, place, "title", "type", "description", "latitude", "longitude");
        mPlaces.put(id, place);
        return publicPlace(place);
    }

    /** Body: a PetFriendly {id, title, type, description, author, latitude, longitude}; only its author changes it. */
    private JsonElement updatePetFriendly(JsonObject b) throws ServerException {
        Account author = account(str(b, "author"));
        JsonObject place = place(integer(b, "id"));
        if (!author.id.equals(str(place, "author")) || integer(place, "type") == PROFESSIONAL_PLACE_TYPE) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
        Integer type = integer(b, "type");
        if (isEmpty(str(b, "title")) || type == null || type < 0 || type >= PROFESSIONAL_PLACE_TYPE) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        copy(b, place, "title", "type", "description", "latitude", "longitude");
        return publicPlace(place);
    }

    /** Body: a ChatGroupUpdate {groupId, userId, userNickname, dateTxt}: the user follows the channel. */
    private JsonElement joinChannel(JsonObject b) throws ServerException {
        Group group = group(str(b, "groupId"));
        Account account = account(str(b, "userId"));
        if (group.placeId == null) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
        if (!group.members.containsKey(account.id)) {
            group.members.put(account.id, MEMBER_PERMISIONS);
        }
        return b;
    }

    /**
     * Body: a ChatGroup {creatorUserId, name, groupPicture, dateTxt, petFriendly {id, apiKey}}: the
     * owner of the professional place opens a channel of it (as owner, 20), up to its maxChannels.
     */
    private JsonElement createProfessionalChannel(JsonObject b) throws ServerException {
        Account owner = account(str(b, "creatorUserId"));
        JsonObject ask = b.has("petFriendly") && b.get("petFriendly").isJsonObject()
                ? b.getAsJsonObject("petFriendly") : new JsonObject();
        JsonObject place = professionalPlace(integer(ask, "id"), owner, str(ask, "apiKey"));
        String name = str(b, "name");
        if (isEmpty(name)) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        int channels = 0;
        for (Group group : mGroups.values()) {
            if (group.placeId != null && group.placeId.equals(integer(place, "id"))) {
                channels++;
            }
        }
        Integer maxChannels = integer(place, "maxChannels");
        if (maxChannels != null && channels >= maxChannels) {
            throw new ServerException(ServerException.CHANNEL_LIMIT);
        }
        Group group = newGroup(owner, name, str(b, "groupPicture"), str(b, "dateTxt"));
        group.placeId = integer(place, "id");
        group.members.put(owner.id, CHANNEL_ADMIN_PERMISIONS);
        return groupJson(group);
    }

    /** Body: a PetFriendly {id}: the channels of the place, whole (members and pictures). */
    private JsonElement getPetFriendlyChannels(JsonObject b) throws ServerException {
        JsonObject place = place(integer(b, "id"));
        JsonArray result = new JsonArray();
        for (Group group : mGroups.values()) {
            if (group.placeId != null && group.placeId.equals(integer(place, "id"))) {
                result.add(groupJson(group));
            }
        }
        return result;
    }

    /** Body: a ChatGroupUpdate {groupId, userId, userNickname}: the channel's owner ends it. */
    private JsonElement deleteChannel(JsonObject b) throws ServerException {
        Group group = group(str(b, "groupId", "id"));
        Account account = account(str(b, "userId", "creatorUserId"));
        if (group.placeId == null) {
            throw new ServerException(ServerException.NOT_ALLOWED);
        }
        requirePermisions(group, account, CHANNEL_ADMIN_PERMISIONS);
        mGroups.remove(group.id);
        return b;
    }

    /**
     * Body: a PetFriendly {id, author (the owner's account id), apiKey} with the fields to change:
     * title, description, address, web, mail, phone, picture when sent, latitude and longitude when
     * not 0. Type, maxChannels and channelsMode are never taken from it.
     */
    private JsonElement updateProfessionalPetFriendly(JsonObject b) throws ServerException {
        JsonObject place = professionalPlace(integer(b, "id"), account(str(b, "author")), str(b, "apiKey"));
        if (b.has("title") && isEmpty(str(b, "title"))) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        copy(b, place, "title", "description", "address", "web", "mail", "phone", "picture");
        Double latitude = number(b, "latitude");
        Double longitude = number(b, "longitude");
        if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
            place.addProperty("latitude", latitude);
            place.addProperty("longitude", longitude);
        }
        return place.deepCopy();
    }

    /**
     * Body: a PetFriendly {id, author, apiKey, channelsMode}: whether followers write in the place's
     * channels too (0) or only its owner does ({@link #CHANNEL_MODE_OWNER_WRITES}).
     */
    private JsonElement updateChannelMode(JsonObject b) throws ServerException {
        JsonObject place = professionalPlace(integer(b, "id"), account(str(b, "author")), str(b, "apiKey"));
        Integer mode = integer(b, "channelsMode");
        if (mode == null) {
            throw new ServerException(ServerException.INVALID_DATA);
        }
        place.addProperty("channelsMode", mode);
        return place.deepCopy();
    }

    private JsonObject professionalPlace(Integer id, Account owner, String apiKey) throws ServerException {
        JsonObject place = place(id);
        if (!id.equals(owner.placeId) || apiKey == null || !apiKey.equals(str(place, "apiKey"))) {
            throw new ServerException(ServerException.PROFESSIONAL_AUTH);
        }
        return place;
    }

    private JsonObject place(Integer id) throws ServerException {
        JsonObject place = id == null ? null : mPlaces.get(id);
        if (place == null) {
            throw new ServerException(ServerException.NO_PLACE);
        }
        return place;
    }

    /** A place as anyone may see it: without its api key, with its channels {id, name, groupPicture}. */
    private JsonObject publicPlace(JsonObject place) {
        JsonObject json = place.deepCopy();
        json.remove("apiKey");
        JsonArray channels = new JsonArray();
        for (Group group : mGroups.values()) {
            if (group.placeId != null && group.placeId.equals(integer(place, "id"))) {
                JsonObject channel = new JsonObject();
                channel.addProperty("id", group.id);
                channel.addProperty("name", group.name);
                channel.addProperty("groupPicture", group.picture);
                channels.add(channel);
            }
        }
        if (channels.size() > 0) {
            json.add("channels", channels);
        }
        return json;
    }

    // ------------------------------------------------------------------ helpers

    private Account account(String id) throws ServerException {
        Account account = id == null ? null : mAccounts.get(id);
        if (account == null) {
            throw new ServerException(ServerException.NO_ACCOUNT);
        }
        return account;
    }

    private Account accountByNickname(String nickname) throws ServerException {
        if (nickname != null) {
            for (Account account : mAccounts.values()) {
                if (account.nickname.equalsIgnoreCase(nickname)) {
                    return account;
                }
            }
        }
        throw new ServerException(ServerException.NO_USER);
    }

    private Account findByMail(String mail) {
        for (Account account : mAccounts.values()) {
            if (account.mail.equalsIgnoreCase(mail)) {
                return account;
            }
        }
        return null;
    }

    private Group group(String id) throws ServerException {
        Group group = id == null ? null : mGroups.get(id);
        if (group == null) {
            throw new ServerException(ServerException.NO_GROUP);
        }
        return group;
    }

    /** The current time, always later than the last one handed out, so that each message has its own. */
    private long now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject item : list) {
            array.add(item);
        }
        return array;
    }

    private static void copy(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            JsonElement value = from.get(name);
            if (value != null && !value.isJsonNull()) {
                to.add(name, value.deepCopy());
            }
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The first of the named fields that holds a value, as text. */
    private static String str(JsonObject o, String... names) {
        JsonPrimitive value = primitive(o, names);
        return value == null ? null : value.getAsString();
    }

    private static Double number(JsonObject o, String... names) {
        JsonPrimitive value = primitive(o, names);
        try {
            return value == null ? null : value.getAsDouble();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer integer(JsonObject o, String... names) {
        Double value = number(o, names);
        return value == null ? null : value.intValue();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonPrimitive value = primitive(o, name);
        return value != null && value.getAsBoolean();
    }

    private static Long date(JsonObject o, String... names) {
        JsonPrimitive value = primitive(o, names);
        if (value == null) {
            return null;
        }
        return value.isNumber() ? value.getAsLong() : parseDate(value.getAsString());
    }

    private static JsonPrimitive primitive(JsonObject o, String... names) {
        for (String name : names) {
            JsonElement value = o.get(name);
            if (value != null && value.isJsonPrimitive()) {
                return value.getAsJsonPrimitive();
            }
        }
        return null;
    }

    /**
     * Operator's console, not an API: the lost-pet alert the account has on now (its pets and
     * message included), or null when its search is off.
     */
    public synchronized JsonObject activeAlert(String nickname) throws ServerException {
        Account account = accountByNickname(nickname);
        for (int i = mAlerts.size() - 1; i >= 0; i--) {
            JsonObject alert = mAlerts.get(i);
            if (account.id.equals(str(alert, "idAppUser"))) {
                return account.alarmMode == 1 ? alert.deepCopy() : null;
            }
        }
        return null;
    }
}
