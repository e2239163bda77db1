package com.lanravo.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.GameUtils;

/**
 * Blocking screen shown when the SDK cannot be used: the server refused this app or its settings
 * could not be fetched. It shows a message and, when a retry action was given, a Retry button.
 * It stays up until whoever added it removes it; back leaves the SDK.
 */
public class AppDisabledFragment extends OverlayDialogFragment {

    private static final String ARG_MESSAGE_ID = ".messageId";

    /**
     * Kept on the instance only; it is lost when the fragment is recreated, and the button is then
     * hidden.
     */
    private View.OnClickListener mRetryListener;

    public AppDisabledFragment() {
        setCancelable(false);
    }

    public static AppDisabledFragment newInstance(@StringRes int aMessageRes, View.OnClickListener aRetryListener) {
        AppDisabledFragment fragment = new AppDisabledFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, aMessageRes);
        fragment.setArguments(args);
        fragment.mRetryListener = aRetryListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getActivity() != null) {
                    GameUtils.exitLanravo(getActivity());
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_disabled, container, false);

        TextView message = byId(rootView, R.id.app_disabled_message);
        if (getArguments() != null && getArguments().containsKey(ARG_MESSAGE_ID)) {
            message.setText(getArguments().getInt(ARG_MESSAGE_ID));
        } else {
            message.setText(R.string.skz_app_disabled_message);
        }

        View retry = byId(rootView, R.id.app_disabled_retry);
        if (mRetryListener != null) {
            retry.setOnClickListener(mRetryListener);
            retry.setVisibility(View.VISIBLE);
        } else {
            retry.setVisibility(View.GONE);
        }

        return rootView;
    }
}
