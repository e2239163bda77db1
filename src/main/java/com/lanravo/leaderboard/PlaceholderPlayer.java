package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Leaderboard;

/**
 * An open prize place that no player holds yet. It has a place and a name (the "open" label) but
 * no user, picture, flag or winnings; its row shows the prize for the place and does not open a
 * player's details.
 */
public class PlaceholderPlayer extends Leaderboard.Player
{
    private final int mPlace;
    private final String mName;

    public PlaceholderPlayer(int aPlace, String aName)
    {
        mPlace = aPlace;
        mName = aName;
    }

    @Override
    public int getPlace()
    {
        return mPlace;
    }

    /**
     * Empty, not null: rows compare the user id with equals.
     */
    @Override
    public String getUserId()
    {
        return "";
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mPlace);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<PlaceholderPlayer> CREATOR = new Parcelable.Creator<PlaceholderPlayer>()
    {
        @Override
        public PlaceholderPlayer createFromParcel(Parcel source)
        {
            int place = source.readInt();
            return new PlaceholderPlayer(place, source.readString());
        }

        @Override
        public PlaceholderPlayer[] newArray(int size)
        {
            return new PlaceholderPlayer[size];
        }
    };
}
