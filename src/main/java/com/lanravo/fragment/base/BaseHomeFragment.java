package com.lanravo.fragment.base;

import android.widget.TextView;

import com.lanravo.api.ApiClient;
import com.lanravo.fragment.ThemeableFragment;
import com.lanravo.model.UserProfile;
import com.lanravo.util.ContraUtils;
import com.lanravo.widget.AvatarImageView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base of the fragments opened over the home screen (in HomeActivity's contents_container).
 * navigateTo goes through HomeActivity, which tracks the pushed fragments.
 */
public class BaseHomeFragment extends ThemeableFragment {

    /**
     * Loads the player's public profile and shows its avatar and username in the given views, if
     * this fragment's view still exists when it arrives.
     */
    protected void showProfile(final String aUserId, final AvatarImageView aAvatar, final TextView aUsername) {
        ApiClient.getInstance(getActivity()).user().getUserProfile(aUserId, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                if (getView() != null) {
                    aAvatar.setPlayerIdAndAvatar(userProfile.getId(), userProfile.getAvatarUrl());
                    aUsername.setText(userProfile.getUsername());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(getClass().getSimpleName(), "e",
                        "Could not load the profile of " + aUserId + ": " + error.getMessage());
            }
        });
    }
}
