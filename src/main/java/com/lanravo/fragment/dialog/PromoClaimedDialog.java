/*
 * PromoClaimedDialog.newInstance stores the PromoCode in the fragment arguments, and
 * onCreateDialog reads it back to build a one-button AlertDialog. onCreateDialog picks the promo's
 * own title or a generic one, and getMessage builds the body. For cash 5.0, Z 0, ticketz 3 and an
 * empty description, the body is the cash line and the ticketz line, joined by a newline.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.lanravo.R;
import com.lanravo.model.PromoCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Congratulates the user on a redeemed promo code: the promo's title, what it granted and OK.
 */
public class PromoClaimedDialog extends DialogFragment {

    /**
     * Qualified with the class name so the key cannot collide with argument keys set elsewhere.
     */
    private static final String ARG_PROMO_CODE = PromoClaimedDialog.class.getName() + ".promoCode";

    public static PromoClaimedDialog newInstance(PromoCode promoCode) {
        PromoClaimedDialog dialog = new PromoClaimedDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROMO_CODE, promoCode);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is non-null only when the dialog was built through newInstance; a dialog
        // created any other way would throw here. The promo itself may still be null.
        PromoCode promoCode = getArguments().getParcelable(ARG_PROMO_CODE);

        // The generic title covers both a missing promo and an empty title.
        String title = promoCode != null && !TextUtils.isEmpty(promoCode.getTitle())
                ? promoCode.getTitle() : getString(R.string.skz_promo_claimed_title);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(getMessage(promoCode))
                .setPositiveButton(R.string.skz_promo_claimed_ok, null)
                .create();
    }

    /**
     * Each amount the promo granted on its own line, then its description.
     */
    private String getMessage(PromoCode aPromoCode) {
        List<String> lines = new ArrayList<>();
        if (aPromoCode != null) {
            // Only positive amounts get a line, so 0 or a negative value never shows.
            if (aPromoCode.getCashAmount() > 0) {
                lines.add(getString(R.string.skz_promo_claimed_cash_fmt, aPromoCode.getCashAmount()));
            }
            if (aPromoCode.getZAmount() > 0) {
                lines.add(getString(R.string.skz_promo_claimed_z_fmt, aPromoCode.getZAmount()));
            }
            if (aPromoCode.getTicketzAmount() > 0) {
                lines.add(getString(R.string.skz_promo_claimed_ticketz_fmt, aPromoCode.getTicketzAmount()));
            }
            if (!TextUtils.isEmpty(aPromoCode.getDescription())) {
                lines.add(aPromoCode.getDescription());
            }
        }
        // A null promo, or one with nothing granted and no description, still gets a generic
        // message, so the dialog is never empty.
        if (lines.isEmpty()) {
            lines.add(getString(R.string.skz_promo_claimed_message));
        }
        // With a single line, the result is that line with no newline.
        return TextUtils.join("\n", lines);
    }
}
