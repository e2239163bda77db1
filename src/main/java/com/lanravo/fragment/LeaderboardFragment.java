package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.LeaderboardWinnersDialog;
import com.lanravo.leaderboard.LeaderboardAdapterItem;
import com.lanravo.leaderboard.LeaderboardViewHolder;
import com.lanravo.leaderboard.PlaceholderPlayer;
import com.lanravo.leaderboard.SinglePlayerItem;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The leaderboard ("Leagues") shown on the home screen. It fetches the current leaderboard from
 * the server and lists its players, the open prize places and the user's own row. A finished
 * leaderboard opens the winners dialog once per leaderboard.
 */
public class LeaderboardFragment extends BaseHomeFragment {

    private static final String TAG = LeaderboardFragment.class.getSimpleName();
    private static final String WINNERS_TAG = "leaderboard_winners";

    /**
     * The fragment that is currently started, or null.
     */
    private static LeaderboardFragment sShownFragment;

    private RecyclerView mRecyclerView;
    private TextView mMessage;
    private Leaderboard mLeaderboard;

    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    /**
     * @return the leaderboard fragment currently shown, or null when none is.
     */
    @Nullable
    public static LeaderboardFragment getLeaderboardFragment() {
        return sShownFragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_leaderboard_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        mRecyclerView = byId(root, R.id.leaderboard_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mMessage = byId(root, R.id.leaderboard_message);

        if (mLeaderboard != null) {
            showLeaderboard(mLeaderboard);
        }
        reloadHomeLeaderboard();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        sShownFragment = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (sShownFragment == this) {
            sShownFragment = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRecyclerView = null;
        mMessage = null;
    }

    /**
     * Fetches the leaderboard (again) and shows it.
     */
    public void reloadHomeLeaderboard() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        ApiClient.getInstance(context).api().getLeaderboard(new Callback<Leaderboard>() {
            @Override
            public void success(Leaderboard leaderboard, Response response) {
                mLeaderboard = leaderboard;
                if (isAdded() && mRecyclerView != null) {
                    showLeaderboard(leaderboard);
                    showWinnersIfFinished(leaderboard);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Could not load the leaderboard: " + error.getMessage());
                if (isAdded() && mMessage != null && mLeaderboard == null) {
                    mMessage.setText(R.string.skz_leaderboard_load_failed);
                    mMessage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showLeaderboard(Leaderboard aLeaderboard) {
        List<LeaderboardAdapterItem> items = buildItems(aLeaderboard);
        String userId = LanravoPreferences.instance(getActivity()).getCurrentUserId();

        // A new adapter each time: the rows take the leaderboard's type when they are created.
        mRecyclerView.setAdapter(new LeaderboardAdapter(aLeaderboard, items, userId));

        if (items.isEmpty()) {
            mMessage.setText(R.string.skz_leaderboard_empty);
            mMessage.setVisibility(View.VISIBLE);
        } else {
            mMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The top players in order, then an open row for each prize place no player holds yet, then
     * the user's own row when the user is not among the top players.
     */
    private List<LeaderboardAdapterItem> buildItems(Leaderboard aLeaderboard) {
        List<LeaderboardAdapterItem> items = new ArrayList<>();
        List<Leaderboard.Player> topPlayers = aLeaderboard.getTopPlayers();
        Leaderboard.Player user = aLeaderboard.getPlayer();
        boolean userListed = false;
        int lastPlace = 0;

        for (Leaderboard.Player player : topPlayers) {
            items.add(new SinglePlayerItem().setPlayer(player));
            lastPlace = Math.max(lastPlace, player.getPlace());
            if (user != null && player.getUserId().equals(user.getUserId())) {
                userListed = true;
            }
        }

        // Players who tie share a place, so the listed rows count as taken places too.
        int takenPlaces = Math.max(lastPlace, topPlayers.size());
        int prizeCount = aLeaderboard.getPrizes().size();
        String openName = getString(R.string.skz_leaderboard_open);
        for (int place = takenPlaces + 1; place <= prizeCount; place++) {
            items.add(new SinglePlayerItem().setPlayer(new PlaceholderPlayer(place, openName)));
        }

        if (user != null && !userListed) {
            items.add(new SinglePlayerItem().setPlayer(user));
        }

        return items;
    }

    /**
     * Opens the winners dialog for a finished leaderboard the user has not seen finished yet.
     */
    private void showWinnersIfFinished(Leaderboard aLeaderboard) {
        if (!aLeaderboard.isFinished()) {
            return;
        }

        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity());
        FragmentManager manager = getFragmentManager();
        if (manager == null || manager.isStateSaved()
                || userPrefs.hasSeenLeaderboardComplete(aLeaderboard.getId())) {
            return;
        }

        userPrefs.setSeenLeaderboardComplete(aLeaderboard.getId());
        LeaderboardWinnersDialog.newInstance(aLeaderboard).show(manager, WINNERS_TAG);
    }

    /**
     * Rows of one leaderboard. Each item makes its own holder for its view type; the rows use the
     * compact home sizing.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {

        private final Leaderboard mLeaderboard;
        private final List<LeaderboardAdapterItem> mItems;
        private final String mUserId;

        LeaderboardAdapter(Leaderboard aLeaderboard, List<LeaderboardAdapterItem> aItems, String aUserId) {
            mLeaderboard = aLeaderboard;
            mItems = aItems;
            mUserId = aUserId;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).getViewType();
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            for (LeaderboardAdapterItem item : mItems) {
                if (item.getViewType() == viewType) {
                    LeaderboardViewHolder holder = item.getViewHolder(inflater, parent, mLeaderboard);
                    holder.prepForHome();
                    return holder;
                }
            }
            throw new IllegalArgumentException("No leaderboard item of view type " + viewType);
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
            holder.bind(mItems.get(position), mUserId, R.string.skz_leader_winnings_cash_fmt, mLeaderboard.getPrizes());
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
