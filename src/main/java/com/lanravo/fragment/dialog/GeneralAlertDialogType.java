/*
 * Alert kinds that GeneralAlertDialog falls back to when no title, message or positive text is
 * given explicitly. Each constant carries three string resource ids: the title, the default
 * message, and the positive button label.
 */
package com.lanravo.fragment.dialog;

import android.support.annotation.StringRes;

import com.lanravo.R;

/**
 * Kinds of alert with their own title, default message and positive button.
 */
public enum GeneralAlertDialogType {
    /**
     * The positive button is labelled Retry; clicking it still only tells the dialog's listener of
     * a positive click.
     */
    HTTP_CONNECTION_ERROR(R.string.skz_alert_connection_error_title, R.string.skz_alert_connection_error_message, R.string.skz_alert_retry),
    EMAIL_VALIDATION_ERROR(R.string.skz_alert_email_error_title, R.string.skz_alert_email_error_message, R.string.skz_alert_ok);

    private final int mTitleId;
    private final int mMessageId;
    private final int mPositiveButtonId;

    GeneralAlertDialogType(@StringRes int aTitleId, @StringRes int aMessageId, @StringRes int aPositiveButtonId) {
        mTitleId = aTitleId;
        mMessageId = aMessageId;
        mPositiveButtonId = aPositiveButtonId;
    }

    @StringRes
    public int getTitleId() {
        return mTitleId;
    }

    @StringRes
    public int getMessageId() {
        return mMessageId;
    }

    @StringRes
    public int getPositiveButtonId() {
        return mPositiveButtonId;
    }
}
