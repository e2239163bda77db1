package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.widget.AvatarImageView;

/**
 * The user's avatar on the given background, and the username when asked to. A new avatar is
 * uploaded from the React side (SKZReactUserManager.uploadAvatar).
 */
public class PickAvatarFragment extends BaseHomeFragment {

    private static final String ARG_LAYOUT = PickAvatarFragment.class.getName() + ".layout";
    private static final String ARG_AVATAR_BACKGROUND = PickAvatarFragment.class.getName() + ".avatarBackground";
    private static final String ARG_SHOW_USERNAME = PickAvatarFragment.class.getName() + ".showUsername";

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

        AvatarImageView avatar = byId(root, R.id.edit_profile_avatar);
        TextView username = byId(root, R.id.edit_profile_username);
        avatar.setBackgroundResource(args.getInt(ARG_AVATAR_BACKGROUND));
        username.setVisibility(args.getBoolean(ARG_SHOW_USERNAME) ? View.VISIBLE : View.GONE);

        showProfile(LanravoPreferences.instance(getActivity()).getCurrentUserId(), avatar, username);
        return root;
    }
}
