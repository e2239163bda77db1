package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.UserProfile;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.widget.AvatarImageView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The user's avatar on the given background, and the username when asked to. A new avatar is
 * uploaded from the React side (SKZReactUserManager.uploadAvatar).
 */
public class PickAvatarFragment extends BaseHomeFragment {

    private static final String TAG = PickAvatarFragment.class.getSimpleName();

    private static final String ARG_LAYOUT = PickAvatarFragment.class.getName() + ".layout";
    private static final String ARG_AVATAR_BACKGROUND = PickAvatarFragment.class.getName() + ".avatarBackground";
    private static final String ARG_SHOW_USERNAME = PickAvatarFragment.class.getName() + ".showUsername";

    private AvatarImageView mAvatar;
    private TextView mUsername;

    /**
     * @param layout the layout to show; it holds the views of fragment_edit_profile.
     * @param drawable the background drawn behind the avatar.
     * @param showUsername whether the username is shown under the avatar.
     */
    public static PickAvatarFragment newInstance(int layout, int drawable, boolean showUsername) {
        PickAvatarFragment fragment = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layout);
        args.putInt(ARG_AVATAR_BACKGROUND, drawable);
        args.putBoolean(ARG_SHOW_USERNAME, showUsername);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_edit_profile_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        View root = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);

        mAvatar = (AvatarImageView) byId(root, R.id.edit_profile_avatar);
        mUsername = (TextView) byId(root, R.id.edit_profile_username);
        mAvatar.setBackgroundResource(args.getInt(ARG_AVATAR_BACKGROUND));
        mUsername.setVisibility(args.getBoolean(ARG_SHOW_USERNAME) ? View.VISIBLE : View.GONE);

        loadCurrentAvatar();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAvatar = null;
        mUsername = null;
    }

    private void loadCurrentAvatar() {
        String userId = LanravoPreferences.instance(getActivity()).getCurrentUserId();
        ApiClient.getInstance(getActivity()).user().getUserProfile(userId, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                if (mAvatar != null) {
                    mAvatar.setPlayerIdAndAvatar(userProfile.getId(), userProfile.getAvatarUrl());
                    mUsername.setText(userProfile.getUsername());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Could not load the current avatar: " + error.getMessage());
            }
        });
    }
}
