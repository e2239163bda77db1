/*
 * Shows the user's cash balance and the amount they may withdraw, and lets them type and check a
 * withdrawal amount before moving to the personal-info step. Each resume fetches the user from the
 * server, falling back to the cached user on failure, and then rebuilds the fields and listeners
 * in updateFields. A DecimalInputTextWatcher rejects malformed input, caps the amount at the
 * available funds and turns the Next button on or off. Next then blocks the withdrawal, warns
 * about a fee, or navigates on, depending on the amount.
 */
package com.lanravo.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WithdrawalCashOutFragment extends BaseHomeFragment {

  private View mView;
  private User mUser;
  /**
   * Cash balance minus bonus balance, set in updateFields; the watcher caps typed amounts at this
   * value.
   */
  private double mAvailableFunds;
  private EditText mWithdrawCode;
  /**
   * The withdrawal format applied to zero; continueWithdrawal writes it into the amount field.
   */
  private String withdrawalFormat;

  private EditText mAmountInput;
  private DecimalInputTextWatcher textWatcher;
  private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
  private String WITHDRAW_RESET = "0.00";
  private Button mNextButton;

  @Override
  public String getTitle() {
    return getString(R.string.skz_withdrawal_funds);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cached user, so mUser is set before the server refresh in onResume completes.
    mUser = LanravoUserPreferences.instance(getActivity()).getUser();
  }

  @Override
  public void onResume() {
    super.onResume();
    updateUserInfo();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mView = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out, container, false);
    return mView;
  }

  private void updateUserInfo() {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The screen may have been left while the request was pending
        if (getView() != null) {
          updateFields();
        }
      }
    };
    // Both callbacks post the same runnable to mView, so updateFields runs on the UI thread
    // whether the request succeeds or fails.
    showProgressModal();
    ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
      @Override
      public void success(final User user, final Response response) {
        mUser = user;
        mView.post(runnable);
        hideProgressModal();
        // The fresh user is also written to preferences, so the failure path and the next onCreate
        // can read it back.
        LanravoUserPreferences.instance(getActivity()).updateUser(user);
      }

      @Override
      public void failure(final RetrofitError error) {
        // On failure the fields are still rebuilt, from the cached user.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        mView.post(runnable);
        hideProgressModal();
      }
    });
  }

  private boolean updateFields() {
    TextView balance = byId(mView, R.id.skz_withdrawal_account_balance);
    balance.setText(
        getString(R.string.skz_withdrawal_format, mUser.getCashBalance()));

    TextView available = byId(mView, R.id.skz_withdrawal_available_withdrawal);
    // For example, a cash balance of 25.00 with 5.00 of it bonus leaves 20.00 available.
    mAvailableFunds = mUser.getCashBalance() - mUser.getBonusBalance();
    withdrawalFormat = getString(R.string.skz_withdrawal_format, 0.0f);
    available.setText(getString(R.string.skz_withdrawal_format, mAvailableFunds));

    // updateFields runs on every resume, so each listener below replaces the one set by the
    // previous run.
    mAmountInput = byId(mView, R.id.skz_withdrawal_withdrawal_amount);
    mAmountInput.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(final View v, final boolean hasFocus) {
            //reset when lose focus
            if (!hasFocus && (mAmountInput.getText().toString().length() == 0)) {
              mAmountInput.setText(WITHDRAW_RESET);
            }
          }
        });

    // Keyboard heuristic: when the gap under the visible frame exceeds 15% of the root height, the
    // keyboard is taken as open. For example, root 2000 px and gap 400 > 300 means open. Otherwise
    // an empty field is reset to 0.00. The one added by an earlier updateFields is taken off.
    mView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
    mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Rect r = new Rect();
        mView.getWindowVisibleDisplayFrame(r);
        int screenHeight = mView.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;
        if (keypadHeight > screenHeight * 0.15) {
        } else if (mAmountInput.getText().toString().length() == 0) {
          mAmountInput.setText(WITHDRAW_RESET);
        }
      }
    };
    mView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    // This is set before the watcher is attached (the one of an earlier updateFields is taken
    // off), so the initial text is neither validated nor allowed to enable Next.
    mAmountInput.removeTextChangedListener(textWatcher);
    mAmountInput.setText(getString(R.string.skz_withdrawal_format2, getWithdrawalAmount()));
    // Limits input to two digits after the dot; the watcher reads mNextButton and mAvailableFunds,
    // so both must be set before the user types.
    textWatcher = new DecimalInputTextWatcher(mAmountInput, 2);
    mAmountInput.addTextChangedListener(textWatcher);

    mAmountInput.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              // Only logs; returning false leaves the default handling of the Done key in place.
              ContraUtils.log(getClass().getSimpleName(), "d", "DONE");
            }
            return false;
          }
        });

    byIdWithClick(mView, R.id.skz_withdrawal_cancel, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ViewUtils.hideKeyboard(mAmountInput);
        getActivity().onBackPressed();
      }
    });
    // Next is disabled here and only enabled later by the text watcher once a valid non-zero
    // amount is typed.
    mNextButton = (Button) byIdWithClick(
        mView,
        R.id.skz_withdrawal_next,
        mNextListener);
    // Disable the next button initially
    mNextButton.setClickable(false);
    mNextButton.setAlpha(0.5f);
    Handler handler = new Handler();
    // Hides the progress modal half a second after the fields are filled, on top of the hide in
    // the user callbacks.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        hideProgressModal();
      }
    }, 500);
    mWithdrawCode = byId(mView, R.id.withdrawal_code);
    // The window pans instead of resizing while the keyboard is open.
    getActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    return true;
  }

  private View.OnClickListener mNextListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      ViewUtils.hideKeyboard(mAmountInput);

      // Show an error dialog if they try to withdraw $1.50 or less
      if (getWithdrawalAmount() <= 1.5) {

        GeneralAlertDialog dialog =
            GeneralAlertDialog.newInstance("Invalid Amount",
                "You cannot withdraw that amount",
                "Okay");
        GeneralAlertDialog.setShowCancelButton(false);
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
          @Override
          public void onDialogPositiveClick(final DialogFragment dialog) {

          }

          @Override
          public void onDialogNegativeClick(final DialogFragment dialog) {

          }
        });
        // Both listeners are empty, so the dialog only informs and the user stays on this screen.
        dialog.show(getFragmentManager());

      } else if ((getWithdrawalAmount() >= 1.5) && (getWithdrawalAmount() < 10.0)) {

        GeneralAlertDialog dialog =
            GeneralAlertDialog.newInstance("Withdrawal Fee",
                "A $1.50 processing fee will be charged for withdrawals below $10.00",
                "Okay");
        GeneralAlertDialog.setShowCancelButton(true);
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
          @Override
          public void onDialogPositiveClick(final DialogFragment dialog) {
            // Only the positive button proceeds; cancelling leaves the amount as typed.
            continueWithdrawal();
          }

          @Override
          public void onDialogNegativeClick(final DialogFragment dialog) {
          }
        });
        dialog.show(getFragmentManager());

      } else {

        continueWithdrawal();

      }
    }
  };

  private void continueWithdrawal() {
    ContraUtils.log(getClass().getSimpleName(),
        "d", String.format("Withdrawal Amount: $%.2f", getWithdrawalAmount().doubleValue()));

    // The field text is replaced with withdrawalFormat here, and that text is what is passed to
    // the next screen.
    mAmountInput.setText(withdrawalFormat);
    // An empty code field uses the one-argument newInstance; otherwise the code is passed too.
    if (mWithdrawCode.getText().toString().equals("")) {
      navigateTo(
          WithdrawalPersonalInfoFragment.newInstance(mAmountInput.getText().toString()));
    } else {
      navigateTo(
          WithdrawalPersonalInfoFragment.newInstance(
              mAmountInput.getText().toString(),
              mWithdrawCode.getText().toString()));
    }
  }

  /**
   * An empty or missing field, or a lone dot, counts as 0.0; any other text is parsed as a
   * decimal.
   */
  private Double getWithdrawalAmount() {
    // Input such as 5. passes these checks and Double.valueOf reads it as 5.0.
    if ((mAmountInput != null) && (mAmountInput.getText() != null) && (mAmountInput.getText().length()
        > 0) && (mAmountInput.getText().toString().length() > 0)
        && !mAmountInput.getText().toString().equals(".")) {
      return Double.valueOf(mAmountInput.getText().toString());
    } else {
      return 0.0;
    }
  }

  /**
   * Checks each edit against a decimal pattern and puts back the previous text and cursor when it
   * fails; valid text drives the Next button state.
   */
  @SuppressWarnings("unused")
  public class DecimalInputTextWatcher implements TextWatcher {

    private int mDigitsAfterDot; /* how many digits are allowed after dot */
    private EditText mEditText;
    /**
     * Text and cursor from just before the current edit, used to undo an invalid one.
     */
    private String mPreviousValue;
    /**
     * Set while restorePreviousValue rewrites the field, so that rewrite is neither saved as the
     * previous value nor validated.
     */
    private boolean mRestoringPreviousValueFlag;
    private int mCursorPosition;

    public DecimalInputTextWatcher(final EditText editText, final int digitsAfterDot) {
      mDigitsAfterDot = digitsAfterDot;
      mEditText = editText;
      mPreviousValue = "";
      mRestoringPreviousValueFlag = false;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, int count, int after) {
      // keep original
      if (!mRestoringPreviousValueFlag) {
        // Skipped during a restore, so the snapshot still holds the last accepted text.
        mPreviousValue = s.toString();
        mCursorPosition = mEditText.getSelectionStart();
      }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
      if (!mRestoringPreviousValueFlag) {
        // For example, with 12.34 in the field, typing a 5 gives 12.345, which fails and is
        // replaced by 12.34 with the cursor where it was.
        if (!isValid(s.toString())) {
          mRestoringPreviousValueFlag = true;
          // restore value and position
          restorePreviousValue();
        } else {
          // An empty field keeps Next disabled.
          if (mAmountInput.getText().toString().length() == 0) {
            mNextButton.setClickable(false);
            mNextButton.setAlpha(0.5f);
          } else {
            // Text starting with a dot, such as .5, keeps Next disabled.
            if ((mAmountInput.getText().charAt(0) == '.') && !mAmountInput.getText()
                .toString()
                .equals("")) {
              // Disable the next button
              mNextButton.setClickable(false);
              mNextButton.setAlpha(0.5f);
            } else {
              String val = mAmountInput.getText().toString();
              // Text that passed isValid and does not start with a dot is digits with an optional
              // dot, which parseDouble accepts, so 7. gives 7.0.
              Double withdrawAmount = Double.parseDouble(val);
              // A zero amount such as 0 or 0.00 disables Next.
              if (withdrawAmount != 0.0) {
                if (withdrawAmount > mAvailableFunds) {
                  // The watcher is removed around the clamp so the rewrite does not run this
                  // method again.
                  mAmountInput.removeTextChangedListener(textWatcher);
                  mAmountInput.setText(
                      getString(R.string.skz_withdrawal_format2, mAvailableFunds));

                  val = mAmountInput.getText().toString();
                  // For example, with 20.00 available, typing 25 makes the field read 20.00 in the
                  // withdrawal format and puts the cursor three characters from the end.
                  mAmountInput.setSelection(val.length() - 3);
                  mAmountInput.addTextChangedListener(textWatcher);
                  // With no funds available the clamped amount is nothing to withdraw
                  mNextButton.setClickable(mAvailableFunds > 0);
                  mNextButton.setAlpha(mAvailableFunds > 0 ? 1.0f : 0.5f);
                } else {
                  // Enable the next button
                  mNextButton.setClickable(true);
                  mNextButton.setAlpha(1.0f);
                }
              } else {
                // Disable the next button
                mNextButton.setClickable(false);
                mNextButton.setAlpha(0.5f);
              }
            }
          }
        }
      } else {
        // This call is the one fired by the restore's own setText; clearing the flag lets the next
        // user edit be checked.
        mRestoringPreviousValueFlag = false;
      }
    }

    private void restorePreviousValue() {
      mEditText.setText(mPreviousValue);
      // The cursor is the one saved before the edit and fits the restored text, which is the text
      // it came from.
      mEditText.setSelection(mCursorPosition);
    }

    /**
     * Matches digits with an optional dot followed by up to mDigitsAfterDot digits, for example
     * 12, 12. or 12.34, as well as an empty string or a lone dot; 1.234 and 1a fail.
     */
    private boolean isValid(String s) {
      Pattern patternWithDot =
          Pattern.compile("[0-9]*((\\.[0-9]{0," + mDigitsAfterDot + "})?)||(\\.)?");
      Matcher matcherDot = patternWithDot.matcher(s);

      return matcherDot.matches();
    }
  }
}
