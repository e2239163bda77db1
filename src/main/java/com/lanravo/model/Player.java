/*
 * Holds one player's entry in a match (identity, scores, prizes, state, outcome, media URLs) and
 * moves it between React Native maps, Android parcels and the stored model. Players are built by
 * createFromReadableMap, createFromReadableArray or CREATOR; setMatch then links a player to its
 * match and assigns uuid, which the Unique annotation lists with matchRemoteId. setMatch reads id,
 * so id must already be filled when it runs. Equality and hashing use only id, while sorting uses
 * position, so two players with equal ids but different positions are equal yet do not compare as
 * 0.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.annotations.Expose;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

import java.util.ArrayList;

@Unique(columns = {"matchRemoteId", "uuid"})
public class Player extends Model implements Parcelable, Comparable<Player> {

    // Keys looked up in the ReadableMap constructor, one per field of the same meaning.
    private static final String UUID = "uuid";
    private static final String MATCH_LOCAL_ID = "match_local_id";
    private static final String MATCH_REMOTE_ID = "match_remote_id";
    private static final String ID = "id";
    private static final String USER_ID = "user_id";
    private static final String NAME = "name";
    private static final String AVATAR_URL = "avatar_url";
    private static final String FLAG_URL = "flag_url";
    private static final String SCORE = "score";
    private static final String BEST_SCORE = "best_score";
    private static final String POSITION = "position";
    private static final String CASH_PRIZE = "cash_prize";
    private static final String Z_PRIZE = "z_prize";
    private static final String TICKETZ_PRIZE = "ticketz_prize";
    private static final String SHOUTOUT = "shoutout";
    private static final String STATE = "state";
    private static final String ENTRY_ID = "entry_id";
    private static final String REPLAY_URL = "replay_url";
    private static final String OUTCOME = "outcome";
    private static final String THUMBNAIL_URL = "thumbnail_url";

    // Match category for which setMatch assigns a random uuid instead of a name-based one.
    private static final String LIVE = "LIVE";

    // Values of state tested by isPending, isStarted, isFinished and isAborted; the comparisons
    // are exact and case-sensitive.
    private static final String PENDING = "PENDING";
    private static final String STARTED = "STARTED";
    private static final String FINISHED = "FINISHED";
    private static final String ABORTED = "ABORTED";

    // Unlike the fields below, these three carry no Expose annotation; they are set by setMatch or
    // read from a map or parcel rather than from the player's own data.
    private String uuid;
    private long matchLocalId;
    private String matchRemoteId;
    @Expose
    private String id;
    @Expose
    private String userId;
    @Expose
    private String name;
    @Expose
    private String avatarUrl;
    @Expose
    private String flagUrl;
    @Expose
    private double score;
    @Expose
    private double bestScore;
    @Expose
    private int position;
    @Expose
    private double cashPrize;
    @Expose
    private int zPrize;
    @Expose
    private int ticketzPrize;
    @Expose
    private String shoutout;
    @Expose
    private String state;
    @Expose
    private String entryId;
    @Expose
    private String replayUrl;
    @Expose
    private String outcome;
    @Expose
    private String thumbnailUrl;

    public Player() { }

    // LIVE matches get a fresh random uuid on every call, so two calls give two different uuids.
    // Other matches get a name-based UUID built from the bytes of the match id followed by the
    // player id. For example, match "m1" and player "7" give the bytes of "m17", so repeating the
    // call always yields the same uuid. A null id becomes the text "null". _id is stored as the
    // local match id and getId as the remote one.
    public void setMatch(Match aMatch) {
        if (LIVE.equals(aMatch.getCategory())) {
            uuid = java.util.UUID.randomUUID().toString();
        } else {
            uuid = java.util.UUID.nameUUIDFromBytes((aMatch.getId() + id).getBytes()).toString();
        }

        matchLocalId = aMatch._id;
        matchRemoteId = aMatch.getId();
    }

    public String getMatchId() {
        return matchRemoteId;
    }

    public String getId() {
        return id;
    }

    // Outcome is compared exactly, so any value other than "WIN" or "DRAW" counts as neither,
    // including the "" a map-built player gets for a missing outcome.
    public boolean isWinner() {
        return "WIN".equals(outcome);
    }

    public boolean isTie() {
        return "DRAW".equals(outcome);
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public double getScore() {
        return score;
    }

    public double getBestScore() {
        return bestScore;
    }

    public int getPosition() {
        return position;
    }

    public double getCashPrize() {
        return cashPrize;
    }

    public int getZPrize() {
        return zPrize;
    }

    public int getTicketzPrize() {
        return ticketzPrize;
    }

    public String getShoutout() {
        return shoutout;
    }

    public String getState() {
        return state;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getOutcome() {
        return outcome;
    }

    // region Comparable

    @Override
    public int compareTo(@NonNull Player another) {
        // Sorts by ascending position, so positions 3, 1, 2 come out as 1, 2, 3. Map-built players
        // with no position all have 0 and tie.
        return Integer.valueOf(position).compareTo(another.getPosition());
    }
    // endregion

    public String getAvailableThumbnailUrl(){
        // Falls back to the avatar when the thumbnail is null, or "" as a player built from a
        // ReadableMap stores it.
        return getThumbnailUrl() == null || getThumbnailUrl().isEmpty() ? avatarUrl : thumbnailUrl;
    }

    public boolean isAborted() {
        return ABORTED.equals(getState());
    }

    public boolean isFinished() {
        return FINISHED.equals(getState());
    }

    public boolean isStarted() {
        return STARTED.equals(getState());
    }

    public boolean isPending() {
        return PENDING.equals(getState());
    }

    // region Parcelable

    protected Player(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; adding or moving a field on
        // one side only shifts every later read.
        uuid = in.readString();
        matchLocalId = in.readLong();
        matchRemoteId = in.readString();
        id = in.readString();
        userId = in.readString();
        name = in.readString();
        avatarUrl = in.readString();
        flagUrl = in.readString();
        score = in.readDouble();
        bestScore = in.readDouble();
        position = in.readInt();
        cashPrize = in.readDouble();
        zPrize = in.readInt();
        ticketzPrize = in.readInt();
        shoutout = in.readString();
        state = in.readString();
        entryId = in.readString();
        replayUrl = in.readString();
        outcome = in.readString();
        thumbnailUrl = in.readString();
    }

    // Each missing key gets a default: "" for most strings, "0" for id and userId, 0 for score,
    // bestScore and position, and -1 for the three prizes, so -1 means the prize was absent.
    protected Player(ReadableMap in) {

        uuid = in.hasKey(UUID) ? in.getString(UUID) :  "";
        // JavaScript numbers arrive as doubles, so the local id is read with getDouble and
        // truncated; for example, 12.0 becomes 12.
        matchLocalId = in.hasKey(MATCH_LOCAL_ID) ?  (long) in.getDouble(MATCH_LOCAL_ID) : 0;
        matchRemoteId = in.hasKey(MATCH_REMOTE_ID) ? in.getString(MATCH_REMOTE_ID) :  "";
        // Takes either a numeric or a string id: {id: 17} gives "17" through getInt, {id: "abc"}
        // gives "abc", and a missing key gives "0". userId below follows the same rule.
        id = in.hasKey(ID) ? in.getType(ID) == ReadableType.Number ? Integer.toString(in.getInt(ID)) : in.getString(ID) :  "0";
        userId = in.hasKey(USER_ID) ? in.getType(USER_ID) == ReadableType.Number ? Integer.toString(in.getInt(USER_ID)) : in.getString(USER_ID) :  "0";
        name = in.hasKey(NAME) ? in.getString(NAME) :  "";
        avatarUrl = in.hasKey(AVATAR_URL) ? in.getString(AVATAR_URL) :  "";
        flagUrl = in.hasKey(FLAG_URL) ? in.getString(FLAG_URL) :  "";
        // Score is taken only when the key is present, numeric and non-null; a string or null
        // score gives 0.
        score =  (in.hasKey(SCORE) &&
                         in.getType(SCORE) == ReadableType.Number &&
                         !in.isNull(SCORE))
                    ? in.getDouble(SCORE) :  0;
        bestScore = (in.hasKey(BEST_SCORE) &&
                        in.getType(BEST_SCORE) == ReadableType.Number &&
                        !in.isNull(BEST_SCORE))
                    ? in.getDouble(BEST_SCORE) :  0;

        // If reading position throws, the field keeps its Java default of 0, the same value the
        // missing and non-numeric cases assign.
        try {
            position = in.hasKey(POSITION) ?  (in.getType(POSITION) == ReadableType.Number &&
                                                    !in.isNull(POSITION)) ?
                    in.getInt(POSITION) :  0 :  0;
        } catch (Exception e) {
            //do nothing position not available by default
        }

        // -1 when absent, null or non-numeric, which keeps "no prize data" apart from a prize of
        // 0.
        zPrize = (in.hasKey(Z_PRIZE) &&
                    in.getType(Z_PRIZE) == ReadableType.Number &&
                    !in.isNull(Z_PRIZE))
                ? in.getInt(Z_PRIZE) :  -1;
        ticketzPrize = (in.hasKey(TICKETZ_PRIZE) &&
                            in.getType(TICKETZ_PRIZE) == ReadableType.Number &&
                            !in.isNull(TICKETZ_PRIZE))
                        ? in.getInt(TICKETZ_PRIZE) :  -1;

        shoutout = in.hasKey(SHOUTOUT) ? in.getString(SHOUTOUT) :  "";
        state = in.hasKey(STATE) ? in.getString(STATE) :  "";
        entryId = in.hasKey(ENTRY_ID) ? in.getString(ENTRY_ID) :  "";
        // These three check isNull, so a null value is stored as "" rather than null.
        replayUrl = in.hasKey(REPLAY_URL) && !in.isNull(REPLAY_URL) ? in.getString(REPLAY_URL) :  "";
        outcome = in.hasKey(OUTCOME) && !in.isNull(OUTCOME) ? in.getString(OUTCOME) :  "";
        thumbnailUrl = in.hasKey(THUMBNAIL_URL) && !in.isNull(THUMBNAIL_URL) ? in.getString(THUMBNAIL_URL) :  "";

        try {
            // Absent or null gives -1; if getDouble throws, the catch reads the same key again
            // with getInt.
            cashPrize = in.hasKey(CASH_PRIZE) && !in.isNull(CASH_PRIZE) ? in.getDouble(CASH_PRIZE):-1;
        } catch (Exception e){
            //fall back to reading the cash prize as an int
            cashPrize = in.getInt(CASH_PRIZE);
        }

    }

    // 0 because the parcel holds only strings and primitives, with no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeLong(matchLocalId);
        dest.writeString(matchRemoteId);
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(avatarUrl);
        dest.writeString(flagUrl);
        dest.writeDouble(score);
        dest.writeDouble(bestScore);
        dest.writeInt(position);
        dest.writeDouble(cashPrize);
        dest.writeInt(zPrize);
        dest.writeInt(ticketzPrize);
        dest.writeString(shoutout);
        dest.writeString(state);
        dest.writeString(entryId);
        dest.writeString(replayUrl);
        dest.writeString(outcome);
        dest.writeString(thumbnailUrl);
    }

    // Android calls this to rebuild players from a parcel through the Parcel constructor.
    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
    // endregion

    // region React creator
    @Nullable
    public static Player createFromReadableMap(@Nullable ReadableMap map) {
        return map == null ? null : new Player(map);
    }

    @Nullable
    public static ArrayList<Player> createFromReadableArray(@Nullable ReadableArray array) {
        // A null array gives null rather than an empty list; each element goes through the map
        // constructor, and the list keeps the array's order.
        if(array == null) {
            return null;
        } else {
            final ArrayList<Player> playerList = new ArrayList<>();

            for(int i=0;i<array.size();i++){
                final Player player = new Player(array.getMap(i));
                playerList.add(player);
            }

            return playerList;
        }
    }
    // endregion

    // region Equals
    @Override
    public boolean equals(Object o) {
        if(this == o){
            return true;
        }

        if (o == null || !(o instanceof Player)){
            return false;
        }

        Player anotherPlayer = (Player) o;

        // Two players with null ids are equal. All other fields, match and position included, are
        // ignored, so the same id in two different matches compares equal.
        if (id != null ? !id.equals(anotherPlayer.id) : anotherPlayer.id != null){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so it depends only on id.
        return id != null ? id.hashCode() : 0;
    }
    // endregion

    // region toString
    @Override
    public String toString() {
        // For example, name "Ann", id "7" and position 2 give "Ann [7] #2".
        return name + " [" + id + "] #" + position;
    }
    // endregion

    // region Setters
    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setReplayUrl(String replayUrl) {
        this.replayUrl = replayUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    // endregion
}
