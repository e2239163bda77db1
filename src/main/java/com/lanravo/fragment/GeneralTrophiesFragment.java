package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

/**
 * A player's trophies. The player's id comes in the USER_ID argument (".userID", as HomeActivity
 * puts it); without one it is the current user. The player is loaded from the server; the
 * current user's unclaimed trophies are counted from the user preferences.
 */
public class GeneralTrophiesFragment extends BaseHomeFragment {

    /**
     * The argument key of the player's id.
     */
    public static final String USER_ID = ".userID";

    @Override
    public String getTitle() {
        return getString(R.string.skz_trophies_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_trophies, container, false);

        TextView count = byId(root, R.id.trophies_count);

        Context context = getActivity();
        String userId = getUserId();
        boolean isCurrentUser = userId != null && userId.equals(LanravoPreferences.instance(context).getCurrentUserId());

        if (isCurrentUser) {
            int unclaimed = LanravoUserPreferences.instance(context).getUnclaimedTrophies();
            count.setText(getResources().getQuantityString(R.plurals.skz_trophies_unclaimed, unclaimed, unclaimed));
            count.setVisibility(View.VISIBLE);
        } else {
            count.setVisibility(View.GONE);
        }

        showProfile(userId, byId(root, R.id.trophies_avatar), byId(root, R.id.trophies_username));
        return root;
    }

    /**
     * @return the id in the USER_ID argument, else the current user's id.
     */
    protected String getUserId() {
        String userId = getArguments() != null ? getArguments().getString(USER_ID) : null;
        if (userId == null) {
            userId = LanravoPreferences.instance(getActivity()).getCurrentUserId();
        }
        return userId;
    }
}
