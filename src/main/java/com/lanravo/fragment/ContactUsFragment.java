/*
 * Shows a support contact form that loads ticket subjects from the server, lets the user pick one
 * and type a message, and sends the result as a support ticket for the stored user. Three
 * factories build a plain form, a report of a given profile, or a report described by a string
 * mapping. onCreate turns the arguments into the reported user, profile or mapping, and onAttach
 * gets the APIs, the user and the preferences. onCreateView either restores saved fields and
 * subjects or fetches the subjects, and a successful fetch fills the spinner and then pre-fills
 * the report fields. The send listener gathers the report ids, and a successful send shows a
 * dialog that pops the back stack.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.Arrays;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.LanravoError;

public class ContactUsFragment extends BaseHomeFragment {

    public static final String USER_TO_REPORT_PROFILE = "USER_TO_REPORT_PROFILE";
    public static final String SUPPORT_TICKET_MAPPING = "SUPPORT_TICKET_MAPPING";

    /**
     * Keys for the saved instance state; they are written in onSaveInstanceState and read in
     * onCreateView.
     */
    private static final String TICKET_SUBJECTS = "ticket_subjects";
    private static final String SUPPORT_MATCH_ID = "support_match_id";
    private static final String SUPPORT_MESSAGE = "support_message";

    /**
     * The subject preselected when a player is reported; getIndex falls back to position 0 when
     * the server list lacks it.
     */
    private static final String REPORT_USER = "Report Abuse";

    /**
     * Keys read from the mapping given to newSupportTicketInstance. The send listener passes
     * REPORTED_PLAYER_ID, when the mapping has one, to Integer.parseInt.
     */
    public static final String OPTIONS_INITIAL_FUNCTION = "initialFunction";
    public static final String OPTIONS_INITIAL_TEXT = "initialText";
    public static final String OPTIONS_MESSAGE_ID = "reportedMessageId";
    public static final String OPTIONS_MATCH_ID =  "matchId";
    public static final String REPORTED_PLAYER_ID = "reportedPlayerId";

    private EditText mMatchId;
    private EditText mMessage;
    private Spinner mSpinner;

    /**
     * Backs the spinner and is saved across recreation; when GDPR is enabled the GDPR subjects are
     * appended after the regular ones.
     */
    private String[] mTicketSubjects;
    private String[] mGDPRTicketSubjects;
    private HashMap<String, String> mSupportTicketMapping;
    private String mUserToReport;
    /**
     * Set only by the profile factory; the send listener parses its id as the reported user id.
     */
    private UserProfile mUserToReportProfile;

    private LanravoPreferences prefs;

    /**
     * Set by the spinner selection and sent as the ticket subject.
     */
    private String mSubject;

    private UserApi mUserApi;
    private LanravoApi mLanravoApi;
    private User mUser;

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    /**
     * A null mapping leaves the fragment without arguments, so onCreate treats it as a plain form.
     */
    public static ContactUsFragment newSupportTicketInstance(HashMap<String, String> supportTicketMapping) {
        ContactUsFragment fragment = new ContactUsFragment();
        if (supportTicketMapping != null) {
            Bundle args = new Bundle();
            args.putSerializable(SUPPORT_TICKET_MAPPING, supportTicketMapping);
            fragment.setArguments(args);
        }

        return fragment;
    }

    public static ContactUsFragment newInstance(UserProfile userToReport) {
        ContactUsFragment fragment = new ContactUsFragment();
        if (userToReport != null) {
            Bundle args = new Bundle();
            args.putParcelable(USER_TO_REPORT_PROFILE, userToReport);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A profile argument is checked before a mapping. In the mapping case mUserToReport holds
        // the reported player id string rather than a username.
        if (getArguments() == null) {
            mUserToReport = null;
        } else if (getArguments().getParcelable(USER_TO_REPORT_PROFILE) != null) {
            mUserToReportProfile = getArguments().getParcelable(USER_TO_REPORT_PROFILE);
            mUserToReport = mUserToReportProfile.getUsername();
        } else if (getArguments().getSerializable(SUPPORT_TICKET_MAPPING) != null) {
            mSupportTicketMapping = (HashMap<String, String>) getArguments().getSerializable(SUPPORT_TICKET_MAPPING);
            mUserToReport = mSupportTicketMapping.get(REPORTED_PLAYER_ID);
        } else {
            mUserToReport = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ApiClient apiClient = ApiClient.getInstance(context);
        mUserApi = apiClient.user();
        mLanravoApi = apiClient.api();
        mUser = LanravoUserPreferences.instance(context).getUser();
        // These preferences are read later only to decide whether GDPR subjects are appended.
        prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.fragment_contact_us, container, false);
        byIdWithClick(result, R.id.skz_contact_us_send_button, mSendListener);

        mSpinner = byId(result, R.id.skz_contact_us_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mMatchId = byId(result, R.id.match_id_text);
        mMessage = byId(result, R.id.ticket_text);

        // On restore, the saved subjects are used and nothing is fetched. setViewsForPassedReport
        // does not run, so the restored message is not overwritten. After a failed fetch no
        // subjects were saved, and the spinner stays empty as it was.
        if (savedInstanceState != null) {
            mMatchId.setText(savedInstanceState.getString(SUPPORT_MATCH_ID));
            mMessage.setText(savedInstanceState.getString(SUPPORT_MESSAGE));
            mTicketSubjects = savedInstanceState.getStringArray(TICKET_SUBJECTS);
            if (mTicketSubjects != null) {
                setSpinnerAdapter();
            }
        } else {
            // The progress modal opened here is hidden in both branches of the subjects callback.
            showProgressModal();
            mLanravoApi.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Subjects are always saved, possibly as null. The match id and message are saved only
        // with a non-empty message, so an empty form restores both fields as empty.
        outState.putStringArray(TICKET_SUBJECTS, mTicketSubjects);

        String matchId = mMatchId.getText().toString();
        String message = mMessage.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            outState.putString(SUPPORT_MATCH_ID, matchId);
            outState.putString(SUPPORT_MESSAGE, message);
        }

        super.onSaveInstanceState(outState);
    }

    private void setSpinnerAdapter() {

        // The closed spinner uses the app's item layout and the open list uses the platform
        // dropdown layout.
        ArrayAdapter<String> adap = new ArrayAdapter<String>(getActivity(), R.layout.ticket_subject_spinner_item, mTicketSubjects);
        adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adap);
    }

    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSubject = mTicketSubjects[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mSubject = mTicketSubjects[0];
        }
    };

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(SupportInfo supportInfo) {
                mTicketSubjects = supportInfo.getTicketSubjects();
                if (prefs.isGDPREnabled()) {
                    mGDPRTicketSubjects = supportInfo.getGDPRTicketSubjects();
                    // Merges the arrays: three regular and two GDPR subjects give a length-five
                    // array with the GDPR subjects at positions 3 and 4.
                    String[] result = Arrays.copyOf(mTicketSubjects, mTicketSubjects.length + mGDPRTicketSubjects.length);
                    System.arraycopy(mGDPRTicketSubjects, 0, result, mTicketSubjects.length, mGDPRTicketSubjects.length);
                    mTicketSubjects = result;
                }
                setSpinnerAdapter();
                hideProgressModal();
                // Runs after the adapter is set, so setSelection has items to select.
                setViewsForPassedReport();
            }

            @Override
            public void failure(LanravoError error) {
                hideProgressModal();
            }
        };
    }

    private void setViewsForPassedReport() {
        // A profile report fills a formatted message with the username. A mapping fills the
        // message and match id from its own values, and picks the report subject when it reports
        // a player.
        if (mUserToReport != null && mSupportTicketMapping == null) {
            // A profile report selects the report subject and formats the username into the
            // message.
            mSpinner.setSelection(getIndex(REPORT_USER));
            mMessage.setText(getString(R.string.skz_report_player_message_format, mUserToReport));
        } else if (mSupportTicketMapping != null) {
            // A mapping selects the report subject only when it names a reported player, then
            // copies its initial text and match id into the fields.
            if (mUserToReport != null) {
                mSpinner.setSelection(getIndex(REPORT_USER));
            }
            mMessage.setText(mSupportTicketMapping.get(OPTIONS_INITIAL_TEXT));
            mMatchId.setText(mSupportTicketMapping.get(OPTIONS_MATCH_ID));
        }
    }


    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults that are sent when nothing is being reported: user id -1 and no chat
            // message id.
            int reportedUserId = -1;
            String reportedChatMessageId = null;

            String matchId = mMatchId.getText().toString();
            String message = mMessage.getText().toString();

            if (mSupportTicketMapping != null) {
                if (mSupportTicketMapping.get(REPORTED_PLAYER_ID) != null) {
                    reportedUserId = Integer.parseInt(mSupportTicketMapping.get(REPORTED_PLAYER_ID));
                }
                // With a mapping, its match id replaces whatever the user typed in the match id
                // field, and its message id is sent too.
                matchId = mSupportTicketMapping.get(OPTIONS_MATCH_ID);
                reportedChatMessageId = mSupportTicketMapping.get(OPTIONS_MESSAGE_ID);
            } else if (mUserToReportProfile != null) {
                reportedUserId = Integer.parseInt(mUserToReportProfile.getId());
            }


            // An empty message shows an error dialog and sends nothing; the progress modal opens
            // only for a real send.
            if (!TextUtils.isEmpty(message)) {
                showProgressModal();
                SupportTicket ticket = SupportTicket.createContactUsSupportTicket(mSubject, message, matchId, reportedUserId, reportedChatMessageId);
                mUserApi.sendSupportTicket(mUser.getId(), ticket, getSendSupportTicketCallback());

            } else {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_empty_message_error, false, true);
                dialog.show(getFragmentManager());
            }
        }
    };

    private Callback<SupportTicket> getSendSupportTicketCallback() {
        // Captured at send time so the OK button can pop this form off the back stack.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<SupportTicket>(getActivity(), false) {
            @Override
            public void success(SupportTicket supportTicket) {

                hideProgressModal();
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.skz_contact_us_success_title)
                        .setMessage(R.string.skz_contact_us_success_message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                fragmentManager.popBackStack();
                            }
                        }).show();
            }

            @Override
            public void failure(LanravoError error) {
                // On failure the form stays open with its contents, so the user can try again.
                Toast.makeText(getContext(), "Failed to submit request", Toast.LENGTH_LONG).show();
                hideProgressModal();
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    /**
     * Linear scan that keeps the last matching index, or 0 when nothing matches; for example,
     * ["Billing", "Report Abuse"] with "Report Abuse" gives 1.
     */
    private int getIndex(String subject) {
        int index = 0;

        for (int i = 0; i < mTicketSubjects.length; i++) {
            if (mTicketSubjects[i].equals(subject)) {
                index = i;
            }
        }
        return index;
    }
}
