/*
 * Holds one match as received from the React Native bridge or restored from an Android Parcel,
 * with getters that derive dates, seed arrays and status flags from the stored fields. The
 * ReadableMap constructor defaults absent or null strings to empty, booleans to false, numbers to
 * zero and lists to empty, so maps missing keys still produce a usable object. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, with a flag byte before
 * each list marking null versus present. Start and finish dates are parsed lazily from their
 * strings with one shared UTC formatter and cached.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.annotations.Expose;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@Unique(columns = "id")
public class Match extends Model implements Parcelable {

  private static final String PENDING = "PENDING";
  private static final String COMPLETED = "COMPLETED";
  private static final String MERSENNE = "MERSENNE";

  // These come back as react native keys
  private static final String ID = "id";
  private static final String NAME = "name";
  private static final String PLAYERS = "players";
  private static final String STARTED_AT = "started_at";
  private static final String FINISHED_AT = "finished_at";
  private static final String RECORD_REPLAY = "record_replay";
  private static final String TOURNAMENT_ID = "tournament_id";
  private static final String CATEGORY = "category";
  private static final String TYPE = "type";
  private static final String IS_REMATCH = "is_rematch";
  private static final String CAN_CHALLENGE_REMATCH = "can_challenge_rematch";
  private static final String SHARE = "share";
  private static final String REPLAY_URL = "replay_url";
  private static final String RANDOM_NUMBER_STRATEGY = "random_number_strategy";
  private static final String RANDOM_NUMBER_SEED = "random_number_seed";
  private static final String RANDOM_NUMBER_SEEDS = "random_number_seeds";
  private static final String RULES = "rules";
  private static final String CONNECT_TOKEN = "connect_token";
  private static final String MATCHMAKER_MATCH_ID = "matchmaker_match_id";

  /**
   * Shared by every instance; the pattern matches a literal trailing Z, so the UTC zone set in the
   * static block below is what makes times read as UTC.
   */
  public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
  @Expose @Unique private String id;
  @Expose private String name;
  @Expose private long tournamentId;
  @Expose private String startedAt;
  @Expose private String finishedAt;
  @Expose private String category;
  @Expose private String type;
  @Expose private boolean canChallengeRematch;
  @Expose private boolean isRematch;
  @Expose private String replayUrl;
  @Expose private String connectToken;
  @Expose private String matchmakerMatchId;
  @Expose private long randomNumberSeed;
  @Expose private long[] randomNumberSeeds;
  @Expose private String randomNumberStrategy;
  @Expose private List<Player> players;
  @Expose private List<Tournament.Rule> rules;
  @Expose private boolean recordReplay;

  /**
   * Caches filled on the first call of getStartedAt and getFinishedAt.
   */
  private Date startedAtDate = null;
  private Date finishedAtDate = null;
  private boolean seen;

  static {
    PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them; adding or moving a field in
   * one place without the other shifts every later value.
   */
  protected Match(Parcel in) {
    id = in.readString();
    name = in.readString();
    tournamentId = in.readLong();
    startedAt = in.readString();
    finishedAt = in.readString();
    category = in.readString();
    type = in.readString();
    canChallengeRematch = in.readByte() != 0;
    isRematch = in.readByte() != 0;
    replayUrl = in.readString();
    connectToken = in.readString();
    matchmakerMatchId = in.readString();
    randomNumberSeed = in.readLong();
    randomNumberSeeds = in.createLongArray();
    randomNumberStrategy = in.readString();
    recordReplay = in.readByte() != 0;
    byte seenVal = in.readByte();
    seen = seenVal == 0x02 ? null : seenVal != 0x00;
    // A 0x01 flag byte means a list follows; anything else restores null, which keeps a null list
    // distinct from an empty one across the parcel.
    if (in.readByte() == 0x01) {
      players = new ArrayList<>();
      in.readList(players, Player.class.getClassLoader());
    } else {
      players = null;
    }

    if (in.readByte() == 0x01) {
      rules = new ArrayList<>();
      in.readList(rules, Tournament.Rule.class.getClassLoader());
    } else {
      rules = null;
    }
  }

  protected Match(ReadableMap matchMap) {
    // A numeric id becomes its decimal string, so 42 and "42" both store "42".
    id = matchMap.hasKey(ID) && matchMap.getType(ID) == ReadableType.Number ? Integer.toString(matchMap.getInt(ID)) : matchMap.getString(ID);
    name = matchMap.hasKey(NAME) && !matchMap.isNull(NAME) ? matchMap.getString(NAME) : "";
    startedAt = matchMap.hasKey(STARTED_AT) && !matchMap.isNull(STARTED_AT) ? matchMap.getString(STARTED_AT) : "";
    finishedAt = matchMap.hasKey(FINISHED_AT) && !matchMap.isNull(FINISHED_AT) ? matchMap.getString(FINISHED_AT) : "";
    category = matchMap.hasKey(CATEGORY) && !matchMap.isNull(CATEGORY) ? matchMap.getString(CATEGORY) : "";
    type = matchMap.hasKey(TYPE) && !matchMap.isNull(TYPE) ? matchMap.getString(TYPE) : "";
    canChallengeRematch = matchMap.hasKey(CAN_CHALLENGE_REMATCH) && !matchMap.isNull(CAN_CHALLENGE_REMATCH) && matchMap.getBoolean(CAN_CHALLENGE_REMATCH);
    isRematch = matchMap.hasKey(IS_REMATCH) && !matchMap.isNull(IS_REMATCH) && matchMap.getBoolean(IS_REMATCH);

    ReadableMap share = matchMap.hasKey(SHARE) && !matchMap.isNull(SHARE) ? matchMap.getMap(SHARE) : null;
    // The replay URL sits inside a nested share map rather than at the top level.
    replayUrl = share != null && share.hasKey(REPLAY_URL) && !share.isNull(REPLAY_URL) ? share.getString(REPLAY_URL) : "";

    // Read as a double, like the seed array, so seeds beyond int range keep their value.
    randomNumberSeed = matchMap.hasKey(RANDOM_NUMBER_SEED) && !matchMap.isNull(RANDOM_NUMBER_SEED) ? (long) matchMap.getDouble(RANDOM_NUMBER_SEED) : 0L;
    randomNumberStrategy = matchMap.hasKey(RANDOM_NUMBER_STRATEGY) && !matchMap.isNull(RANDOM_NUMBER_STRATEGY) ? matchMap.getString(RANDOM_NUMBER_STRATEGY) : null;

    // Absent players or rules give an empty list here, unlike a parcel round trip, which can yield
    // null.
    players = matchMap.hasKey(PLAYERS) && !matchMap.isNull(PLAYERS) ? Player.createFromReadableArray(matchMap.getArray(PLAYERS)) : new ArrayList<Player>();
    rules = matchMap.hasKey(RULES) && !matchMap.isNull(RULES) ? Tournament.Rule.createFromReadableArray(matchMap.getArray(RULES)) : new ArrayList<Tournament.Rule>();

    recordReplay = matchMap.hasKey(RECORD_REPLAY) && !matchMap.isNull(RECORD_REPLAY) && matchMap.getBoolean(RECORD_REPLAY);

    connectToken = matchMap.hasKey(CONNECT_TOKEN) && !matchMap.isNull(CONNECT_TOKEN) ? matchMap.getString(CONNECT_TOKEN) : "";

    try {
      // Read the id as a double first
      tournamentId = matchMap.hasKey(TOURNAMENT_ID) && !matchMap.isNull(TOURNAMENT_ID) ? (long) matchMap.getDouble(TOURNAMENT_ID) : 0;
    } catch (Exception e) {
      // Fall back to reading it as an int
      tournamentId = matchMap.getInt(TOURNAMENT_ID);
    }

    if(matchMap.hasKey(MATCHMAKER_MATCH_ID) && !matchMap.isNull(MATCHMAKER_MATCH_ID)) {
      // Same number-or-string handling as the id; a missing or null key stores an empty string.
      matchmakerMatchId = matchMap.getType(MATCHMAKER_MATCH_ID) == ReadableType.Number ? Integer.toString(matchMap.getInt(MATCHMAKER_MATCH_ID)) : matchMap.getString(MATCHMAKER_MATCH_ID);
    } else {
      matchmakerMatchId = "";
    }


    // Copy any arrays
    if (matchMap.hasKey(RANDOM_NUMBER_SEEDS) && !matchMap.isNull(RANDOM_NUMBER_SEEDS)) {
      // Left null when the key is absent, so getRandomNumberSeeds then returns null.
      assignRandomNumberSeeds(matchMap.getArray(RANDOM_NUMBER_SEEDS));
    }
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long getTournamentId() {
    return tournamentId;
  }

  public Date getStartedAt() {
    // PARSER.parse with a ParsePosition returns null instead of throwing on text it can't read, so
    // an empty start string (the map constructor's default) yields null and is reparsed on each
    // call.
    if (startedAtDate == null && startedAt != null) {
      startedAtDate = PARSER.parse(startedAt, new ParsePosition(0));
    }
    return startedAtDate;
  }

  public Date getFinishedAt() {
    if (finishedAtDate == null && finishedAt != null) {
      finishedAtDate = PARSER.parse(finishedAt, new ParsePosition(0));
    }
    return finishedAtDate;
  }

  /**
   * Keeps only the low 32 bits of each seed: 3000000000 becomes -1294967296 and 4294967297 becomes
   * 1.
   */
  public int[] getRandomNumberSeeds() {
    if (randomNumberSeeds == null) return null;

    int[] ints = new int[randomNumberSeeds.length];
    for (int i = 0; i < ints.length; i++) {
      ints[i] = (int) (randomNumberSeeds[i] & 0xffffffffL);
    }
    return ints;
  }

  public List<Tournament.Rule> getRules() {
    // A null list yields a fresh empty list each time, so additions to it are not kept on the
    // match.
    return rules != null ? rules : new ArrayList<Tournament.Rule>();
  }

  public String getCategory() {
    return category;
  }

  public boolean isPending() {
    // Calling equals on the constant means a null category gives false rather than an exception.
    return PENDING.equals(getCategory());
  }

  public boolean isCompleted() {
    return COMPLETED.equals(getCategory());
  }

  public String getType() {
    return type;
  }

  public boolean canChallengeRematch() {
    return canChallengeRematch;
  }

  public boolean isRematch() {
    return isRematch;
  }

  public String getReplayUrl() {
    return replayUrl;
  }

  public List<Player> getPlayers() {
    return players;
  }

  public long getRandomNumberSeed() {
    return randomNumberSeed;
  }

  public boolean getRecordReplay() {
    return recordReplay;
  }

  /**
   * Returns the first player whose user id equals the given user's id, or null when the user is
   * null or none match.
   */
  public Player getPlayerByUser(User aUser) {
    if (aUser != null)
      for (Player player : getPlayers()) {
        if (player.getUserId().equals(aUser.getId())) {
          return player;
        }
      }
    return null;
  }

  public void setPlayers(List<Player> players) {
    this.players = players;
  }

  /**
   * Creates the list on first use, for matches restored with a null players list.
   */
  public void addPlayer(Player aPlayer) {
    if (players == null) {
      players = new ArrayList<>();
    }
    players.add(aPlayer);
  }

  public boolean isLiveEvent() {
    // True only for the type UNLIMITED_ENTRY; any other or null type is not a live event.
    return "UNLIMITED_ENTRY".equals(getType());
  }

  public boolean hasBeenSeen() {
    return seen;
  }

  public void setSeen() {
    seen = true;
  }

  public String getConnectToken() {
    return connectToken;
  }

  public String getMatchmakerMatchId() {
    return matchmakerMatchId;
  }

  private void assignRandomNumberSeeds(ReadableArray array) {
    randomNumberSeeds = new long[array.size()];
    for (int j = 0; j < array.size(); j++) {
      // Each element is read as a double and truncated toward zero, so 12.9 stores 12.
      randomNumberSeeds[j] = (long) array.getDouble(j);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeLong(tournamentId);
    dest.writeString(startedAt);
    dest.writeString(finishedAt);
    dest.writeString(category);
    dest.writeString(type);
    dest.writeByte((byte) (canChallengeRematch ? 1 : 0));
    dest.writeByte((byte) (isRematch ? 1 : 0));
    dest.writeString(replayUrl);
    dest.writeString(connectToken);
    dest.writeString(matchmakerMatchId);
    dest.writeLong(randomNumberSeed);
    // writeLongArray accepts a null array, and createLongArray on the reading side gives it back
    // as null.
    dest.writeLongArray(randomNumberSeeds);
    dest.writeString(randomNumberStrategy);
    dest.writeByte((byte) (recordReplay ? 1 : 0));
    dest.writeByte((byte) (seen ? 1 : 0));
    if (players == null) {
      dest.writeByte((byte) 0x00);
    } else {
      dest.writeByte((byte) 0x01);
      dest.writeList(players);
    }

    if (rules == null) {
      dest.writeByte((byte) 0x00);
    } else {
      dest.writeByte((byte) 0x01);
      dest.writeList(rules);
    }
  }

  /**
   * Android's Parcelable machinery looks up this static CREATOR field to rebuild matches from a
   * parcel.
   */
  public static final Creator<Match> CREATOR = new Creator<Match>() {
    @Override
    public Match createFromParcel(Parcel in) {
      return new Match(in);
    }

    @Override
    public Match[] newArray(int size) {
      return new Match[size];
    }
  };

  public boolean isStrategyMersenne() {
    return MERSENNE.equals(randomNumberStrategy);
  }

  @Nullable
  public static Match createFromReadableMap(@Nullable ReadableMap map) {
    // A null map gives a null match rather than an object with default fields.
    return map == null ? null : new Match(map);
  }

  @Override
  public String toString() {
    // Category COMPLETED, id abc, tournament 12 and name Final render as "COMPLETED [abc:12]
    // Final".
    return String.format("%s [%s:%s] %s", category, id, tournamentId, name);
  }
}
