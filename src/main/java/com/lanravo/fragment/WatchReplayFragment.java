/*
 * Reads a Match and an optional player list from the arguments and builds one row per player under
 * watch_replay_players. Each row shows the avatar, name and formatted score. onCreate settles the
 * player list once: the passed list if there is one, else the match's players, else an empty list.
 * onCreateView can therefore loop over it without null checks. The match name is hidden when it is
 * missing, and a separate view appears when there are no players.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.widget.AvatarImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A match's replay page: the match and each player with their score. The players come from the
 * caller (the two players of a head-to-head replay) or else from the match.
 */
public class WatchReplayFragment extends BaseHomeFragment {

    /**
     * Keys are qualified with the class name so they stay distinct inside the shared arguments
     * Bundle.
     */
    private static final String ARG_MATCH = WatchReplayFragment.class.getName() + ".match";
    private static final String ARG_PLAYERS = WatchReplayFragment.class.getName() + ".players";

    private Match mMatch;
    private List<Player> mPlayers;

    /**
     * Adds to the Bundle built by the one-argument overload. A list given here takes precedence
     * over the match's own players in onCreate.
     */
    public static WatchReplayFragment newInstance(ArrayList<Player> players, Match match) {
        WatchReplayFragment fragment = newInstance(match);
        fragment.getArguments().putParcelableArrayList(ARG_PLAYERS, players);
        return fragment;
    }

    public static WatchReplayFragment newInstance(Match match) {
        WatchReplayFragment fragment = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MATCH, match);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are always set by either newInstance, so getArguments is not null here.
        mMatch = getArguments().getParcelable(ARG_MATCH);
        mPlayers = getArguments().getParcelableArrayList(ARG_PLAYERS);
        // The order of fallbacks matters: the passed players win, and the match is consulted only
        // when none were passed.
        if (mPlayers == null && mMatch != null) {
            mPlayers = mMatch.getPlayers();
        }
        // Covers both a null match and a match without players, so mPlayers is never null after
        // onCreate.
        if (mPlayers == null) {
            mPlayers = new ArrayList<>();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_watch_replay_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_watch_replay, container, false);

        TextView matchName = byId(root, R.id.watch_replay_match_name);
        // Hidden rather than left blank when there is no match or it has no name.
        if (mMatch != null && mMatch.getName() != null) {
            matchName.setText(mMatch.getName());
        } else {
            matchName.setVisibility(View.GONE);
        }

        LinearLayout playersLayout = byId(root, R.id.watch_replay_players);
        // Groups thousands and keeps at most two decimals, with no trailing zeros: 1234.5 gives
        // "1,234.5", 1000 gives "1,000", and 0.456 rounds to "0.46".
        DecimalFormat scoreFormat = new DecimalFormat("#,##0.##");
        for (Player player : mPlayers) {
            // Inflated with the parent for layout params but not attached; the addView below
            // attaches it.
            View row = inflater.inflate(R.layout.watch_replay_player_row, playersLayout, false);
            ((AvatarImageView) byId(row, R.id.watch_replay_player_avatar))
                    .setPlayerIdAndAvatar(player.getUserId(), player.getAvatarUrl());
            ((TextView) byId(row, R.id.watch_replay_player_name)).setText(player.getName());
            ((TextView) byId(row, R.id.watch_replay_player_score)).setText(scoreFormat.format(player.getScore()));
            playersLayout.addView(row);
        }

        // Shown only when the settled list is empty, for example when neither the caller nor the
        // match supplied players.
        byId(root, R.id.watch_replay_no_players).setVisibility(mPlayers.isEmpty() ? View.VISIBLE : View.GONE);

        return root;
    }
}
