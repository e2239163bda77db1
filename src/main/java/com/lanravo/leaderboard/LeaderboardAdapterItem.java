package com.lanravo.leaderboard;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanravo.model.Leaderboard;

/**
 * One entry of a leaderboard list. The view type tells the adapter which kind of row the item
 * makes, and the item creates the holder for that row.
 */
public interface LeaderboardAdapterItem extends Parcelable
{
    int getViewType();

    Leaderboard.Player[] getPlayers();

    LeaderboardViewHolder getViewHolder(LayoutInflater aInflater, ViewGroup aParent, Leaderboard aLeaderboard);
}
