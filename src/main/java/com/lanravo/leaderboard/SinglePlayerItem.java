/*
 * Leaderboard adapter item holding exactly one player, shown with view type 1 and the
 * leaderboard_item_single layout. getViewHolder returns an anonymous LeaderboardViewHolder whose
 * init() creates the inner LeaderboardPlayerHolder during the base constructor, and whose prep and
 * bind calls are forwarded to that holder. Parceling writes and reads only that single player, so
 * setPlayer must have run before writeToParcel or bind.
 */
package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

import java.util.List;

public class SinglePlayerItem implements LeaderboardAdapterItem
{
    /**
     * A one-element array once setPlayer runs, and null before that.
     */
    private Leaderboard.Player[] players;

    public static final Parcelable.Creator<SinglePlayerItem> CREATOR = new Parcelable.Creator<SinglePlayerItem>() {

        @Override
        public SinglePlayerItem createFromParcel(Parcel source)
        {
            Leaderboard.Player player = source.readParcelable(Leaderboard.Player.class.getClassLoader());
            // Rebuilds the item through setPlayer, so the restored item has the same one-element
            // array.
            return new SinglePlayerItem().setPlayer(player);
        }

        @Override
        public SinglePlayerItem[] newArray(int size)
        {
            return new SinglePlayerItem[size];
        }

    };

    public SinglePlayerItem setPlayer(Leaderboard.Player aPlayer)
    {
        players = new Leaderboard.Player[1];
        players[0] = aPlayer;

        return this;
    }

    @Override
    public int getViewType()
    {
        return 1;
    }

    @Override
    public Leaderboard.Player[] getPlayers()
    {
        return players;
    }

    @Override
    public LeaderboardViewHolder getViewHolder(LayoutInflater aInflater, ViewGroup aParent, final Leaderboard aLeaderboard)
    {
        View singleItem = aInflater.inflate(R.layout.leaderboard_item_single, aParent, false);
        return getViewHolder(aLeaderboard, singleItem);
    }

    /**
     * Static, so a row can be built around a view that is already inflated. The leaderboard is
     * captured for its type in init() and is passed to every bindPlayer call.
     */
    public static LeaderboardViewHolder getViewHolder(final Leaderboard aLeaderboard, View aView)
    {
        return new LeaderboardViewHolder(aView)
        {
            // Has no initializer because init() assigns it from inside the super constructor, and
            // an initializer would run afterwards and reset it to null.
            private LeaderboardPlayerHolder mHolder;

            @Override
            public void init()
            {
                mHolder = new LeaderboardPlayerHolder(itemView, aLeaderboard.getType());
            }

            @Override
            public void prepForHome()
            {
                mHolder.prepForHome();
            }

            @Override
            public void prepForCustom()
            {
                mHolder.prepForCustom();
            }

            @Override
            public void bind(LeaderboardAdapterItem aItem, String aUserId, @StringRes int aWinFmtRes, List<Leaderboard.Prize> prizes)
            {
                // aItem must be a SinglePlayerItem, or the cast fails.
                Leaderboard.Player player = ((SinglePlayerItem) aItem).players[0];
                // The row counts as the user's row when the ids match. A player without a user id
                // is never the user.
                mHolder.bindPlayer(aLeaderboard, player, aUserId != null && aUserId.equals(player.getUserId()), aWinFmtRes, prizes);
            }
        };
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(players[0], 0);
    }

}
