package com.lanravo.fragment.dialog;

import com.lanravo.fragment.base.OverlayDialogFragment;

/**
 * The account settings dialog. MyAccountFragment opens it for a settings item that its menu never
 * lists, so nothing shows it.
 */
public class AccountSettingsDialog extends OverlayDialogFragment {
}
