/*
 * Shows one invite button. Tapping it builds a share message from the saved user and hands it to
 * the system chooser, and no state is kept between taps.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

/**
 * Friends: invites friends to play, through the system share sheet. The side menu and the
 * "showInviteFriend" deep link open it.
 */
public class FriendsFragment extends BaseHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.skz_friends_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_friends, container, false);
        // mInviteListener is a field set when the fragment is constructed, so it is already
        // non-null here even though it is declared below.
        byId(root, R.id.friends_invite_button).setOnClickListener(mInviteListener);
        return root;
    }

    private final View.OnClickListener mInviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = LanravoUserPreferences.instance(getActivity()).getUser();
            // With no user or no username, this falls back to the plain message, so the format
            // never gets null. When a username exists, it is filled into the text.
            String message = user != null && user.getUsername() != null
                    ? getString(R.string.skz_friends_invite_message_fmt, user.getUsername())
                    : getString(R.string.skz_friends_invite_message);

            Intent invite = new Intent(Intent.ACTION_SEND);
            invite.setType("text/plain");
            invite.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.skz_friends_invite_subject));
            invite.putExtra(Intent.EXTRA_TEXT, message);
            // The chooser shows the app picker on every tap, titled with the invite string, rather
            // than using a remembered default app.
            startActivity(Intent.createChooser(invite, getString(R.string.skz_friends_invite)));
        }
    };
}
