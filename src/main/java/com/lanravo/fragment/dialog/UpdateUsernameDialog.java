package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.UsernameInfoUpdateListener;

/**
 * Asks for a new username. Save hands the name to the update listener, which sends it and then
 * calls killProgress, and dismiss when the change went through.
 */
public class UpdateUsernameDialog extends OverlayDialogFragment {

    private UsernameInfoUpdateListener mUpdateListener;
    private EditText mUsername;
    private ProgressBar mProgress;
    private Button mSaveButton;

    public void setUpdateListener(UsernameInfoUpdateListener listener) {
        mUpdateListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_update_username, container, false);

        mUsername = byId(view, R.id.update_username_field);
        mProgress = byId(view, R.id.update_username_progress);
        mSaveButton = byId(view, R.id.update_username_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        byId(view, R.id.update_username_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void save() {
        if (mUpdateListener == null) {
            return;
        }
        // Shown until the listener's request answers and calls killProgress.
        mProgress.setVisibility(View.VISIBLE);
        mSaveButton.setEnabled(false);
        mUpdateListener.updateUsername(mUsername.getText().toString().trim());
    }

    /**
     * Hides the progress shown by Save and lets the player try again.
     */
    public void killProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
            mSaveButton.setEnabled(true);
        }
    }
}
