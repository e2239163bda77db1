/*
 * Holds one league standing and carries it across fragment arguments through Parcelable. The
 * Parcel constructor and writeToParcel must handle the fields in the same order, and the nested
 * Player and Prize classes follow the same pairing. The list getters hide null lists behind empty
 * ones, while getPlayer can still return null. getPlaceString turns a place number into a
 * localized ordinal string.
 */
package com.lanravo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A league standing: its currency type ("CASH" or "Z"), the prizes by place, the leading players
 * and the current user's own entry. Passed to dialogs as a fragment argument.
 */
public class Leaderboard implements Parcelable {
    /**
     * isCash and isZ compare against these. Any other type, including null, makes both return
     * false.
     */
    private static final String CASH = "CASH";
    private static final String Z = "Z";

    private String id;
    private String type;
    // True once the league has ended and its places are final.
    private boolean isFinished;
    private List<Prize> prizes;
    private List<Player> topPlayers;
    // The current user's entry, or null when the user has no place yet.
    private Player player;

    /**
     * createTypedArrayList returns null for a list that was written as null, so null prize or
     * player lists survive the round trip and the getters cover them.
     */
    protected Leaderboard(Parcel in) {
        id = in.readString();
        type = in.readString();
        isFinished = in.readByte() != 0;
        prizes = in.createTypedArrayList(Prize.CREATOR);
        topPlayers = in.createTypedArrayList(Player.CREATOR);
        // writeParcelable stores the object's class name, so readParcelable finds the CREATOR from
        // that name and returns null for a null entry.
        player = in.readParcelable(Player.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public String getType() {
        return type;
    }

    /**
     * Comparing from the constant side keeps a null type from throwing.
     */
    public boolean isCash() {
        return CASH.equals(type);
    }

    public boolean isZ() {
        return Z.equals(type);
    }

    /**
     * Prizes in place order: index 0 is first place. Never null.
     */
    public List<Prize> getPrizes() {
        // Returns a fresh empty list when there are no prizes, so anything added to it is not kept
        // by the leaderboard.
        return prizes != null ? prizes : new ArrayList<Prize>();
    }

    /**
     * Same fallback as getPrizes: a fresh empty list, not the field.
     */
    public List<Player> getTopPlayers() {
        return topPlayers != null ? topPlayers : new ArrayList<Player>();
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * The place with its English ordinal suffix: 1 gives "1st", 2 "2nd", 3 "3rd", 4 "4th",
     * 11 to 13 "11th" to "13th", 21 "21st" and 112 "112th".
     */
    public static String getPlaceString(Context context, int place) {
        // Works on the absolute value, so negative places pick a suffix too. Example: 113 gives
        // lastTwo 13, so "th"; 102 gives lastTwo 2 and last 2, so "nd"; 0 falls through to "th".
        int lastTwo = Math.abs(place) % 100;
        int last = Math.abs(place) % 10;
        int format;
        if (lastTwo >= 11 && lastTwo <= 13) {
            format = R.string.skz_place_th;
        } else if (last == 1) {
            format = R.string.skz_place_st;
        } else if (last == 2) {
            format = R.string.skz_place_nd;
        } else if (last == 3) {
            format = R.string.skz_place_rd;
        } else {
            format = R.string.skz_place_th;
        }
        // The place keeps its sign as the format argument; only the suffix choice used the
        // absolute value.
        return context.getString(format, place);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        // Stored as byte 1 or 0; the constructor reads any non-zero byte as true.
        dest.writeByte((byte) (isFinished ? 1 : 0));
        dest.writeTypedList(prizes);
        dest.writeTypedList(topPlayers);
        // A null player is written as a null marker and read back as null.
        dest.writeParcelable(player, flags);
    }

    public static final Creator<Leaderboard> CREATOR = new Creator<Leaderboard>() {
        @Override
        public Leaderboard createFromParcel(Parcel in) {
            return new Leaderboard(in);
        }

        @Override
        public Leaderboard[] newArray(int size) {
            return new Leaderboard[size];
        }
    };

    /**
     * One row of a league: place (1-based), the player and their winnings so far.
     */
    public static class Player implements Parcelable {
        private int place;
        private String userId;
        private String name;
        private String pictureUrl;
        private String flagUrl;
        /**
         * Winnings are in the leaderboard's currency, given by type.
         */
        private float winnings;
        private String updatedDate;

        /**
         * The no-argument constructor leaves every field at its default; subclasses such as
         * PlaceholderPlayer use it and override the getters.
         */
        public Player() {
        }

        /**
         * Reads in exactly the order writeToParcel writes: place, userId, name, pictureUrl,
         * flagUrl, winnings, updatedDate.
         */
        protected Player(Parcel in) {
            place = in.readInt();
            userId = in.readString();
            name = in.readString();
            pictureUrl = in.readString();
            flagUrl = in.readString();
            winnings = in.readFloat();
            updatedDate = in.readString();
        }

        public int getPlace() {
            return place;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getFlagUrl() {
            return flagUrl;
        }

        public float getWinnings() {
            return winnings;
        }

        public String getUpdatedDate() {
            return updatedDate;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(place);
            dest.writeString(userId);
            dest.writeString(name);
            dest.writeString(pictureUrl);
            dest.writeString(flagUrl);
            dest.writeFloat(winnings);
            dest.writeString(updatedDate);
        }

        /**
         * Always builds a plain Player from the seven fields, in write order.
         */
        public static final Creator<Player> CREATOR = new Creator<Player>() {
            @Override
            public Player createFromParcel(Parcel in) {
                return new Player(in);
            }

            @Override
            public Player[] newArray(int size) {
                return new Player[size];
            }
        };
    }

    /**
     * The prize for one place, in the leaderboard's currency.
     */
    public static class Prize implements Parcelable {
        private int place;
        private float amount;

        /**
         * Reads place then amount, matching writeToParcel.
         */
        protected Prize(Parcel in) {
            place = in.readInt();
            amount = in.readFloat();
        }

        public int getPlace() {
            return place;
        }

        public float getAmount() {
            return amount;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(place);
            dest.writeFloat(amount);
        }

        public static final Creator<Prize> CREATOR = new Creator<Prize>() {
            @Override
            public Prize createFromParcel(Parcel in) {
                return new Prize(in);
            }

            @Override
            public Prize[] newArray(int size) {
                return new Prize[size];
            }
        };
    }
}
