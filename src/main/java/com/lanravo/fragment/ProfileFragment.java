/*
 * Loads one player's UserProfile through ApiClient and shows its username and avatar in the views
 * bound by onCreateView. The player is mUserId, or the current user from LanravoPreferences when
 * that is null. The loaded profile is kept in mProfile, which outlives the view, so a recreated
 * view shows it again without a second request. onDestroyView clears the view fields, and each
 * server callback checks them before drawing. The report button stays hidden until a profile is
 * drawn, and it passes that same mProfile on to ContactUsFragment.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * A player's profile: avatar and username, loaded from the server. Without a user id it shows
 * the current user. Another player's profile can be reported to support.
 */
public class ProfileFragment extends BaseHomeFragment {

    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Qualified with the class name so the key cannot clash with other entries in the arguments
     * Bundle.
     */
    private static final String ARG_USER_ID = ProfileFragment.class.getName() + ".userId";

    /**
     * Null means "the current user"; that id is looked up anew on each load rather than stored
     * here.
     */
    private String mUserId;
    /**
     * Survives onDestroyView, unlike the view fields below, so onCreateView can redraw without
     * fetching.
     */
    private UserProfile mProfile;

    private AvatarImageView mAvatar;
    private TextView mUsername;
    private TextView mMessage;
    private Button mReportButton;

    /**
     * @param userId the player to show, or null for the current user.
     */
    public static ProfileFragment newInstance(String userId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A null passed to newInstance reads back as null, the same as a missing key, so both
            // cases show the current user.
            mUserId = getArguments().getString(ARG_USER_ID);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_profile_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_profile, container, false);

        mAvatar = byId(root, R.id.profile_avatar);
        mUsername = byId(root, R.id.profile_username);
        mMessage = byId(root, R.id.profile_message);
        mReportButton = byId(root, R.id.profile_report_button);
        mReportButton.setOnClickListener(mReportListener);
        // Stays hidden until showProfile runs, so the button cannot be clicked while mProfile is
        // still null.
        mReportButton.setVisibility(View.GONE);

        // Taken when the view is rebuilt after a successful load, for example on returning to this
        // fragment.
        if (mProfile != null) {
            showProfile(mProfile);
        } else {
            loadProfile();
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling these fields tells late callbacks that the view is gone: success checks
        // mUsername and failure checks mMessage.
        mAvatar = null;
        mUsername = null;
        mMessage = null;
        mReportButton = null;
    }

    private String getCurrentUserId(Context aContext) {
        return LanravoPreferences.instance(aContext).getCurrentUserId();
    }

    private void loadProfile() {
        Context context = getActivity();
        String userId = mUserId != null ? mUserId : getCurrentUserId(context);

        mMessage.setText(R.string.skz_profile_loading);
        mMessage.setVisibility(View.VISIBLE);

        ApiClient.getInstance(context).user().getUserProfile(userId, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                mProfile = userProfile;
                // All four view fields are set together in onCreateView and cleared together in
                // onDestroyView, so this one check covers the others showProfile uses. mProfile is
                // stored even without a view, so the next view reuses it.
                if (mUsername != null) {
                    showProfile(userProfile);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Could not load the profile: " + error.getMessage());
                // mProfile stays null here, so the next onCreateView sends the request again.
                if (mMessage != null) {
                    mMessage.setText(R.string.skz_profile_load_failed);
                    mMessage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showProfile(UserProfile aProfile) {
        // Hides the loading or error text set by loadProfile.
        mMessage.setVisibility(View.GONE);
        mUsername.setText(aProfile.getUsername());
        mAvatar.setPlayerIdAndAvatar(aProfile.getId(), aProfile.getAvatarUrl());

        // Players can report others, not themselves.
        boolean isCurrentUser = aProfile.getId() != null
                && aProfile.getId().equals(getCurrentUserId(getActivity()));
        // A profile with a null id counts as another player's, so the button shows; for example, a
        // current user "u1" viewing profile "u2" also sees it.
        mReportButton.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
    }

    private final View.OnClickListener mReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mProfile is not null here, because the button only becomes visible after showProfile
            // has drawn it.
            navigateTo(ContactUsFragment.newInstance(mProfile));
        }
    };
}
