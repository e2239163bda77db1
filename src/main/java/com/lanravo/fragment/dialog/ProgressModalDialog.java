/*
 * Shows a non-cancelable fullscreen overlay with no dim, looping loading dots and an optional
 * message. The static show methods first dismiss whatever dialog is found under a fixed tag, then
 * create and show a new one. The dismiss methods find the dialog through the same tag. The message
 * travels as a fragment argument and is read when the view is built.
 */
package com.lanravo.fragment.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

/**
 * Non cancelable modal indicating a action is in progress.
 */
public class ProgressModalDialog extends OverlayDialogFragment {

	private static final String ARG_MESSAGE = ".messageString";
	/**
	 * Both show and dismissInternal use this tag to register and look up the dialog in the
	 * fragment manager.
	 */
	private static final String TAG = ProgressModalDialog.class.getCanonicalName();

	/**
	 * Always returns a dialog, even when aMgr is null or show throws; with a null manager, nothing
	 * is dismissed or shown.
	 */
	public static ProgressModalDialog show(FragmentManager aMgr) {
		//close any that already exist.
		dismiss(aMgr);

		ProgressModalDialog dialog = newInstance();

		//only need this to actually show if we have a manager. But also need an object to close it.
		if (aMgr != null) {
			try {
				dialog.show(aMgr, TAG);
			} catch (Exception e) {
				ContraUtils.log("ProgressModalDialog", "e", e, "Could not close progress modal");
			}
		}

		return dialog;
	}

	/**
	 * Same flow as the plain show, except the message is stored in the arguments through
	 * newInstance(String).
	 */
	public static ProgressModalDialog show(String aMessage, FragmentManager aMgr) {
		dismiss(aMgr);

		ProgressModalDialog dialog = newInstance(aMessage);

		//only need this to actually show if we have a manager. But also need an object to close it.
		if (aMgr != null) {
			try {
				dialog.show(aMgr, TAG);
			} catch (Exception e) {
				ContraUtils.log("ProgressModalDialog", "e", e, "Could not close progress modal");
			}
		}

		return dialog;
	}

	public static ProgressModalDialog newInstance(String aMessage) {
		ProgressModalDialog dialog = newInstance();
		// Relies on newInstance() having already set a Bundle.
		dialog.getArguments().putString(ARG_MESSAGE, aMessage);
		return dialog;
	}

	public static ProgressModalDialog newInstance() {
		ProgressModalDialog  dialog = new ProgressModalDialog();
		dialog.setArguments(new Bundle());
		// With cancelable false, back presses and outside touches do not close it; only the
		// dismiss methods here do.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen(true);
		setStyle(STYLE_NO_FRAME, getTheme());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The dialog is built before its view, so its dim can be cleared here.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().setDimAmount(0f);
		}

		View rootView = inflater.inflate(R.layout.fragment_progress_modal, container, false);

		setupProgressBarBackground(rootView);
		setupProgressBarText(rootView);
		setupDotAnimation(rootView);

		return rootView;
	}

	private void setupProgressBarBackground(View rootView) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		// The fill is the theme's primary view colour with the tertiary opacity applied, on a
		// 10-pixel corner radius.
		gradientDrawable.setColor(LanravoStyleManager.applyOpacityToHexColor(
				ThemeStyleManager.getViewPrimaryColor(getActivity()),
				ThemeStyleManager.getOpacityTertiary(getActivity())));
		gradientDrawable.setCornerRadius(10f);
		byId(rootView, R.id.progress_bar_background).setBackground(gradientDrawable);
	}

	private void setupProgressBarText(View rootView) {
		TextView msg = byId(rootView, R.id.progress_bar_text);
		// Hidden by default and shown only when the message key exists in the arguments.
		msg.setVisibility(View.GONE);

		if (getArguments().containsKey(ARG_MESSAGE)) {
			msg.setText(getArguments().getString(ARG_MESSAGE));
			msg.setVisibility(View.VISIBLE);
			msg.setTextColor(ThemeStyleManager.getTextColorPrimary(getActivity()));
		}
	}

	private void setupDotAnimation(View view) {
		BitmapDrawable frame_0 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_0);
		BitmapDrawable frame_1 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_1);
		BitmapDrawable frame_2 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_2);

		// Looping three-frame animation of the loading dots.
		AnimationDrawable loadingAnimation = new AnimationDrawable();
		loadingAnimation.setOneShot(false);
		// Each frame lasts 200 ms, so one cycle of the three dots takes 600 ms.
		loadingAnimation.addFrame(frame_0, 200);
		loadingAnimation.addFrame(frame_1, 200);
		loadingAnimation.addFrame(frame_2, 200);

		((ImageView)byId(view, R.id.loading_dots)).setImageDrawable(loadingAnimation);
		loadingAnimation.start();
	}

	public static void dismiss(FragmentManager aMgr) {
		dismissInternal(aMgr, false);
	}

	public static void dismissAllowStateLoss(FragmentManager aMgr) {
		dismissInternal(aMgr, true);
	}

	/**
	 * With allowStateLoss the dismissal is not wrapped in a try. The plain path logs and swallows
	 * any exception from dismiss, such as one thrown after the activity state is saved.
	 */
	public static void dismissInternal(FragmentManager aMgr, Boolean allowStateLoss) {
		if (aMgr != null) {
			Fragment frag = aMgr.findFragmentByTag(TAG);

			if (frag != null && frag instanceof DialogFragment) {
				if (allowStateLoss) {
					((DialogFragment) frag).dismissAllowingStateLoss();
				} else {
					try {
						((DialogFragment) frag).dismiss();
					} catch (Exception e) {
						ContraUtils.log("ProgressModalDialog", "e", e, "Tried to dismiss loading dialog, but could not");
					}
				}
			}
		}
	}
}
