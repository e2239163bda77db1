package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

/**
 * Warning dialog built on the shared general-error layout, showing only a message, an optional
 * exclamation image and an OK button.
 */
public class WithdrawalWarningDialog extends DialogFragment
{

	/**
	 * Argument keys. When both are present, ARG_MESSAGE takes precedence over ARG_MESSAGE_ID in
	 * onCreateDialog.
	 */
	private static final String ARG_MESSAGE_ID = ".messageID";
	private static final String ARG_MESSAGE = ".message";
	private static final String ARG_SHOW_EXCLAMATOR = ".showExclamator";

	public static final String TAG = WithdrawalWarningDialog.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates a new instance of {@link WithdrawalWarningDialog} displaying the
	 * given message, optionally with an exclamation mark image.
	 *
	 * @param aMessage the string resource of the message to display.
	 * @param showExclamator whether to show the exclamation mark image.
	 * @return the new instance of {@link WithdrawalWarningDialog}
	 */
	public static WithdrawalWarningDialog newInstance(@StringRes int aMessage, boolean showExclamator)
	{
		WithdrawalWarningDialog dialog = new WithdrawalWarningDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		args.putInt(ARG_MESSAGE_ID, aMessage);
		args.putBoolean(ARG_SHOW_EXCLAMATOR, showExclamator);

		return dialog;
	}

	/**
	 * Shows this fragment using the supplied {@link FragmentManager}, dismissing
	 * any dialog already shown under {@link #TAG}.
	 *
	 * @param aMgr the fragment manager to show this dialog with
	 */
	public void show(FragmentManager aMgr)
	{
		// A null or destroyed manager only logs an error and shows nothing.
		if (aMgr != null && !aMgr.isDestroyed())
		{
			Fragment existing = aMgr.findFragmentByTag(TAG);
			if (existing != null && existing instanceof DialogFragment)
			{ // Dismiss the existing dialog
				((DialogFragment) existing).dismiss();
			}
			// Any dialog already under TAG is dismissed first, so at most one is requested per
			// manager. commit() runs the transaction later, not immediately.
			aMgr.beginTransaction().add(this, TAG).commit();
		} else
			ContraUtils.log(getClass().getSimpleName(), "e", "FragmentManager == null, cannot show WithdrawalWarningDialog!");
	}

	@Override
	public
	@NonNull
	Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Bundle args = getArguments();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.dialog_general_error_message, null);

		TextView errorTitle = ViewUtils.byId(dialogView, R.id.skz_error_title);
		TextView errorContent = ViewUtils.byId(dialogView, R.id.skz_error_text);
		Button cancelButton = ViewUtils.byId(dialogView, R.id.skz_error_button_cancel);
		Button retryButton = ViewUtils.byId(dialogView, R.id.skz_error_button_retry);
		Button okButton = ViewUtils.byId(dialogView, R.id.skz_error_button_ok);

		// The layout also carries a title and cancel/retry buttons. Only OK is kept visible.
		errorTitle.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		okButton.setVisibility(View.VISIBLE);

		ImageView exclamatoryImage = ViewUtils.byId(dialogView, R.id.skz_error_exclamatory_image);
		if(args.getBoolean(ARG_SHOW_EXCLAMATOR))
		{
			// Set Image to the ImageView
			Picasso.with(getActivity()).load(R.drawable.exclamatory_mark).fit().into(exclamatoryImage);

		} else {
			exclamatoryImage.setVisibility(View.GONE);
		}

		// If neither key is set, the text defined in the layout stays.
		if(args.containsKey(ARG_MESSAGE))
		{
			errorContent.setText(args.getString(ARG_MESSAGE));

		} else if (args.containsKey(ARG_MESSAGE_ID)) {
			errorContent.setText(args.getInt(ARG_MESSAGE_ID));

		}

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		builder.setView(dialogView);

		Dialog dialog = builder.create();
		// Tapping outside does not close the dialog. OK closes it.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}


}
