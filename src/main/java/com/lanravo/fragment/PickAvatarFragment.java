package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.AvatarImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Lets the user pick a new avatar image. It shows the current avatar (and the username when
 * asked to), and a button that opens the system image picker; the picked image is uploaded as the
 * user's avatar.
 */
public class PickAvatarFragment extends BaseHomeFragment {

    private static final String TAG = PickAvatarFragment.class.getSimpleName();

    private static final String ARG_LAYOUT = PickAvatarFragment.class.getName() + ".layout";
    private static final String ARG_AVATAR_BACKGROUND = PickAvatarFragment.class.getName() + ".avatarBackground";
    private static final String ARG_SHOW_USERNAME = PickAvatarFragment.class.getName() + ".showUsername";

    private static final int REQUEST_PICK_IMAGE = 41;
    private static final String AVATAR_FILE_NAME = "avatar_upload.jpg";

    private AvatarImageView mAvatar;
    private TextView mUsername;
    private TextView mMessage;
    private View mChooseButton;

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
        mMessage = (TextView) byId(root, R.id.edit_profile_message);
        mChooseButton = byIdWithClick(root, R.id.edit_profile_choose_photo, mChooseListener);

        int background = args.getInt(ARG_AVATAR_BACKGROUND);
        if (background != 0) {
            mAvatar.setBackgroundResource(background);
        }
        mUsername.setVisibility(args.getBoolean(ARG_SHOW_USERNAME) ? View.VISIBLE : View.GONE);

        loadCurrentAvatar();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAvatar = null;
        mUsername = null;
        mMessage = null;
        mChooseButton = null;
    }

    private String getUserId() {
        return LanravoPreferences.instance(getActivity()).getCurrentUserId();
    }

    private void loadCurrentAvatar() {
        ApiClient.getInstance(getActivity()).user().getUserProfile(getUserId(), new Callback<UserProfile>() {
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

    private final View.OnClickListener mChooseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, getString(R.string.skz_edit_profile_choose_photo)),
                    REQUEST_PICK_IMAGE);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            uploadAvatar(data.getData());
        }
    }

    /**
     * Copies the picked image to the cache and uploads it as the user's avatar.
     */
    private void uploadAvatar(Uri aImageUri) {
        final Context context = getActivity();
        File imageFile = new File(context.getCacheDir(), AVATAR_FILE_NAME);

        try {
            copy(context, aImageUri, imageFile);
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "Could not read the picked image");
            showMessage(R.string.skz_edit_profile_upload_failed);
            return;
        }

        String mimeType = context.getContentResolver().getType(aImageUri);
        TypedFile avatar = new TypedFile(mimeType != null ? mimeType : "image/jpeg", imageFile);

        showMessage(R.string.skz_edit_profile_uploading);
        mChooseButton.setEnabled(false);

        ApiClient.getInstance(context).user().setAvatar(getUserId(), avatar, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(context).updateUser(user);
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.pushPlayerProfileOTA();
                }

                if (mAvatar != null) {
                    mChooseButton.setEnabled(true);
                    showMessage(R.string.skz_edit_profile_upload_done);
                    loadCurrentAvatar();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Could not upload the avatar: " + error.getMessage());
                if (mAvatar != null) {
                    mChooseButton.setEnabled(true);
                    showMessage(R.string.skz_edit_profile_upload_failed);
                }
            }
        });
    }

    private void showMessage(int aMessage) {
        mMessage.setText(aMessage);
        mMessage.setVisibility(View.VISIBLE);
    }

    private static void copy(Context aContext, Uri aFrom, File aTo) throws IOException {
        InputStream in = aContext.getContentResolver().openInputStream(aFrom);
        if (in == null) {
            throw new IOException("No stream for " + aFrom);
        }
        OutputStream out = new FileOutputStream(aTo);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
