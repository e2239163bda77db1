/*
 * Builds and shows the SDK's alert dialog from an arguments bundle that holds strings, string
 * resource ids, an optional GeneralAlertDialogType, and button flags. At display time each text is
 * chosen in order: an explicit string, then a resource id, then the type's resource or a generic
 * one. The static listener and flags are snapshotted into the instance and its arguments once, by
 * show() or by a first onCreate, so later newInstance calls do not change a dialog already shown.
 * errorFromRetrofitError turns a failed Retrofit 1 response into an OkHttp response so that
 * Error.fromResponse can parse the server's error body.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Error;
import com.lanravo.util.ContraUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * The SDK's alert: an optional title, a message, an optional exclamation mark, and OK and Cancel
 * buttons.
 *
 * The listener and the button flags are static: each newInstance resets them (no listener, OK
 * shown, Cancel hidden), the setters called after it change them, and show() hands the current
 * values to the dialog being shown. The dialog closes after either button, once the listener has
 * been told; cancelling it with back counts as Cancel.
 */
public class GeneralAlertDialog extends DialogFragment {

    /**
     * Also used as the fragment tag when show() adds the dialog.
     */
    public static final String TAG = GeneralAlertDialog.class.getCanonicalName();

    private static final String ARG_TITLE = ".title";
    private static final String ARG_TITLE_ID = ".titleId";
    /**
     * A string under this key takes precedence over any resource id stored under the matching Id
     * key.
     */
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_MESSAGE_ID = ".messageId";
    private static final String ARG_POSITIVE = ".positive";
    private static final String ARG_POSITIVE_ID = ".positiveId";
    private static final String ARG_TYPE = ".type";
    private static final String ARG_SHOW_EXCLAMATOR = ".showExclamator";
    /**
     * Written only by takeSettings, from the static flags in force at that moment.
     */
    private static final String ARG_SHOW_OK = ".showOk";
    private static final String ARG_SHOW_CANCEL = ".showCancel";

    /**
     * Shared by every instance until takeSettings copies it. create() clears it, so a listener set
     * before newInstance is lost.
     */
    private static NoticeDialogListener sListener;
    private static boolean sShowOkButton = true;
    private static boolean sShowCancelButton = false;

    /**
     * This dialog's own listener, copied from sListener once. It is not in the arguments, so it is
     * null after the dialog is recreated.
     */
    private NoticeDialogListener mListener;
    /**
     * Ensures the static settings are copied only once, so a later show() or onCreate cannot
     * overwrite them.
     */
    private boolean mSettingsTaken = false;

    /**
     * Told which button closed the dialog.
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Takes effect for the next dialog to be shown; the next newInstance clears it.
     */
    public static void setListener(NoticeDialogListener aListener) {
        sListener = aListener;
    }

    public static void setShowCancelButton(boolean aShow) {
        sShowCancelButton = aShow;
    }

    public static void setShowOkButton(boolean aShow) {
        sShowOkButton = aShow;
    }

    /**
     * An alert for a failed request. The message is the server's error message when the response
     * carries one, otherwise the type's message.
     */
    public static GeneralAlertDialog newInstance(RetrofitError aError, GeneralAlertDialogType aType) {
        // A null server message is stored as null; text() then falls through to the type's message
        // resource.
        GeneralAlertDialog dialog = create();
        Bundle args = dialog.getArguments();
        args.putSerializable(ARG_TYPE, aType);
        args.putString(ARG_MESSAGE, serverMessage(aError));
        return dialog;
    }

    public static GeneralAlertDialog newInstance(RetrofitError aError, GeneralAlertDialogType aType, NoticeDialogListener aListener) {
        GeneralAlertDialog dialog = newInstance(aError, aType);
        // Set after newInstance, because create() has just cleared the listener.
        setListener(aListener);
        return dialog;
    }

    /**
     * An alert for a failed request: the server's error message, or a general one.
     */
    public static GeneralAlertDialog newInstance(RetrofitError aError) {
        // With no type, a missing server message falls back to the generic alert message.
        GeneralAlertDialog dialog = create();
        dialog.getArguments().putString(ARG_MESSAGE, serverMessage(aError));
        return dialog;
    }

    public static GeneralAlertDialog newInstance(@StringRes int aTitle, @StringRes int aMessage, @StringRes int aPositiveButton) {
        GeneralAlertDialog dialog = create();
        Bundle args = dialog.getArguments();
        // An id of 0 counts as unset. For the title, which has no fallback without a type, 0 hides
        // it.
        args.putInt(ARG_TITLE_ID, aTitle);
        args.putInt(ARG_MESSAGE_ID, aMessage);
        args.putInt(ARG_POSITIVE_ID, aPositiveButton);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(String aTitle, String aMessage, String aPositiveButton) {
        GeneralAlertDialog dialog = create();
        Bundle args = dialog.getArguments();
        args.putString(ARG_TITLE, aTitle);
        args.putString(ARG_MESSAGE, aMessage);
        args.putString(ARG_POSITIVE, aPositiveButton);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(String aMessage) {
        GeneralAlertDialog dialog = create();
        dialog.getArguments().putString(ARG_MESSAGE, aMessage);
        return dialog;
    }

    /**
     * The flags are set after create() has reset them; OK and Cancel default to shown and hidden.
     */
    public static GeneralAlertDialog newInstance(String aMessage, boolean aShowCancelButton, boolean aShowOkButton) {
        GeneralAlertDialog dialog = newInstance(aMessage);
        setShowCancelButton(aShowCancelButton);
        setShowOkButton(aShowOkButton);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean aShowCancelButton, boolean aShowOkButton) {
        GeneralAlertDialog dialog = create();
        dialog.getArguments().putInt(ARG_MESSAGE_ID, aMessage);
        setShowCancelButton(aShowCancelButton);
        setShowOkButton(aShowOkButton);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean aShowCancelButton, boolean aShowOkButton, boolean aShowExclamator) {
        GeneralAlertDialog dialog = newInstance(aMessage, aShowCancelButton, aShowOkButton);
        // The exclamation mark is hidden unless this overload is used with true.
        dialog.getArguments().putBoolean(ARG_SHOW_EXCLAMATOR, aShowExclamator);
        return dialog;
    }

    /**
     * A new dialog with empty arguments, and the static settings back at their defaults.
     */
    private static GeneralAlertDialog create() {
        // Resetting here keeps a previous caller's listener or flags from carrying over to a
        // dialog that does not set its own.
        sListener = null;
        sShowOkButton = true;
        sShowCancelButton = false;

        GeneralAlertDialog dialog = new GeneralAlertDialog();
        // An empty bundle, so callers can put into getArguments() without a null check.
        dialog.setArguments(new Bundle());
        return dialog;
    }

    private static String serverMessage(RetrofitError aError) {
        Error error = errorFromRetrofitError(aError);
        // A response with no parseable error also gives null.
        return error != null ? error.message : null;
    }

    /**
     * Reads the Lanravo error (the first entry of the `[{name, message, param}]` body) out of a
     * failed request. Null when there is no response or its body holds no such error.
     */
    public static Error errorFromRetrofitError(RetrofitError aError) {
        // A network failure that never got a response has nothing to parse.
        if (aError == null || aError.getResponse() == null) {
            return null;
        }

        Response response = aError.getResponse();
        try {
            Headers.Builder headers = new Headers.Builder();
            if (response.getHeaders() != null) {
                for (Header header : response.getHeaders()) {
                    // Headers with a null name or value are skipped, since OkHttp's builder does
                    // not accept nulls.
                    if (header.getName() != null && header.getValue() != null) {
                        headers.add(header.getName(), header.getValue());
                    }
                }
            }

            // With no body, an empty one is passed; a missing or unparseable MIME type leaves the
            // media type null.
            byte[] body = new byte[0];
            MediaType mediaType = null;
            TypedInput typedBody = response.getBody();
            if (typedBody != null) {
                body = readAll(typedBody.in());
                if (typedBody.mimeType() != null) {
                    mediaType = MediaType.parse(typedBody.mimeType());
                }
            }

            // The request built from the response URL and HTTP/1.1 only fill fields the OkHttp
            // builder requires. A null reason becomes "", because the builder needs a message.
            okhttp3.Response okResponse = new okhttp3.Response.Builder()
                    .request(new Request.Builder().url(response.getUrl()).build())
                    .protocol(Protocol.HTTP_1_1)
                    .code(response.getStatus())
                    .message(response.getReason() != null ? response.getReason() : "")
                    .headers(headers.build())
                    .body(ResponseBody.create(mediaType, body))
                    .build();

            return Error.fromResponse(okResponse);
        } catch (Exception e) {
            ContraUtils.log("GeneralAlertDialog", "e", e, "Could not read the error response");
            return null;
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it even when a read fails.
     */
    private static byte[] readAll(InputStream aInput) throws java.io.IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = aInput.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            aInput.close();
        }
    }

    /**
     * Shows the dialog with the listener and button settings in force now.
     */
    public void show(FragmentManager aManager) {
        // Settings are taken before the add, so static changes made after this call do not reach
        // this dialog.
        takeSettings();
        if (aManager != null && !aManager.isDestroyed()) {
            // Commits allowing state loss, so the alert can still be shown after the activity has
            // saved its state.
            aManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
        } else {
            ContraUtils.log(getClass().getSimpleName(), "e", "FragmentManager == null, cannot show GeneralAlertDialog!");
        }
    }

    private void takeSettings() {
        if (!mSettingsTaken) {
            mSettingsTaken = true;
            mListener = sListener;
            // Stored in the arguments so the button flags survive recreation.
            getArguments().putBoolean(ARG_SHOW_OK, sShowOkButton);
            getArguments().putBoolean(ARG_SHOW_CANCEL, sShowCancelButton);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown by another path than show(FragmentManager), or recreated: the arguments decide.
        if (savedInstanceState == null) {
            takeSettings();
        }
        // On recreation the restored arguments already hold the flags, so the current static
        // values are ignored.
        mSettingsTaken = true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Null for dialogs created without a type.
        GeneralAlertDialogType type = (GeneralAlertDialogType) args.getSerializable(ARG_TYPE);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_general_alert, null);
        TextView title = view.findViewById(R.id.general_alert_title);
        TextView message = view.findViewById(R.id.general_alert_message);
        View exclamator = view.findViewById(R.id.general_alert_exclamator);
        Button cancelButton = view.findViewById(R.id.general_alert_cancel);
        Button okButton = view.findViewById(R.id.general_alert_ok);

        // With no title string, no id, and no type, the fallback is 0, so text() returns null and
        // the title is hidden.
        String titleText = text(args, ARG_TITLE, ARG_TITLE_ID, type != null ? type.getTitleId() : 0);
        if (titleText != null && titleText.length() > 0) {
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        String messageText = text(args, ARG_MESSAGE, ARG_MESSAGE_ID,
                type != null ? type.getMessageId() : R.string.skz_alert_generic_message);
        message.setText(messageText);

        exclamator.setVisibility(args.getBoolean(ARG_SHOW_EXCLAMATOR, false) ? View.VISIBLE : View.GONE);

        String positiveText = text(args, ARG_POSITIVE, ARG_POSITIVE_ID,
                type != null ? type.getPositiveButtonId() : R.string.skz_alert_ok);
        okButton.setText(positiveText);
        // A missing flag means OK is shown, matching the static default.
        okButton.setVisibility(args.getBoolean(ARG_SHOW_OK, true) ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the dialog closes.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                }
                dismissAllowingStateLoss();
            }
        });

        cancelButton.setVisibility(args.getBoolean(ARG_SHOW_CANCEL, false) ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(GeneralAlertDialog.this);
                }
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Taps outside do nothing; Back still cancels, and onCancel reports that as Cancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            // Back counts as the negative button.
            mListener.onDialogNegativeClick(this);
        }
    }

    /**
     * The text given as a string, else the one given as a resource, else the fallback resource
     * (0 for none).
     */
    private String text(Bundle aArgs, String aStringKey, String aResKey, @StringRes int aFallbackRes) {
        // For example, with no ARG_MESSAGE string, ARG_MESSAGE_ID unset (0), and type
        // EMAIL_VALIDATION_ERROR, res becomes that type's message id and its text is returned.
        String text = aArgs.getString(aStringKey);
        if (text != null) {
            return text;
        }
        int res = aArgs.getInt(aResKey, 0);
        if (res == 0) {
            res = aFallbackRes;
        }
        return res != 0 ? getString(res) : null;
    }
}
