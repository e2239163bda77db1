/*
 * Shows help topics in a dropdown and renders the entries of the chosen topic as HTML in a
 * WebView. On creation it requests support info from the API. The success callback fetches a JSON
 * list of topics from the help categories URL and fills parallel title and id arrays, which feed
 * the spinner. Choosing a spinner item fetches that topic's entries from the same URL plus "/" and
 * the id. A progress modal is shown before each fetch and hidden when the result arrives or the
 * request fails. The contact listener and initial title must be set before the view and the
 * adapter are built.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.RetrieveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.LanravoError;

public class FAQFragment extends BaseHomeFragment {

    private Spinner mSpinner;
    /**
     * Read only in onCreateView, so it must be set before the view is created to enable the
     * contact button.
     */
    private HelpFragment.ContactLanraVoListener mContactLanraVoListener;

    private String mHelpURL;
    private LanravoApi mLanravoAPI;
    private WebView mSubjectBody;
    /**
     * Index-aligned with mSubjectTitleArray: the spinner position of a title is also the index of
     * its id.
     */
    private String[] mSubjectIDArray;
    private String[] mSubjectTitleArray;
    private String initialPageTitle;

    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position comes from the adapter built on mSubjectTitleArray, so it indexes the
            // matching id in mSubjectIDArray.
            setupSubjectDetail(mSubjectIDArray[position]);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }
    public void setContactLanraVoListener(HelpFragment.ContactLanraVoListener listener) {
        mContactLanraVoListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class view is discarded; only the inflated layout below is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        mLanravoAPI = ApiClient.getInstance(getActivity()).api();

        View root = inflater.inflate(R.layout.skz_new_faq_dialog, container, false);
        mSpinner = byId(root, R.id.skz_faq_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mSubjectBody = byId(root, R.id.skz_faq_context_body);

        Button contactLanraVoButton = byId(root, R.id.skz_contact_custom_service);
        if (mContactLanraVoListener != null) {
            contactLanraVoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // popBackStack is asynchronous, so the pop is only queued at this point.
                    getFragmentManager().popBackStack();
                    android.os.Handler handler = new android.os.Handler();
                    // The handler posts to the current thread's looper, and the listener runs 1000
                    // ms after the pop was queued.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContactLanraVoListener.onContactLanraVo();
                        }
                    }, 1000);
                }
            });
        } else {
            // Without a listener the button is made unclickable and its whole layout is hidden.
            contactLanraVoButton.setClickable(false);
            LinearLayout contactLanravoLayout = byId(root, R.id.contact_lanravo_layout);
            contactLanravoLayout.setVisibility(View.GONE);
        }

        View homePage = byId(root, R.id.skz_home_page);
        homePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        // Starts loading the topics; the spinner has no adapter until that request succeeds.
        setupSpinner();
        return root;
    }

    /**
     * Must be called before the topic list loads, since setSpinnerAdapter reads it only once.
     */
    public void setInitialPageTitle(String title) {
        initialPageTitle = title;
    }

    private void showDialog() {
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                R.string.skz_title_leave_app, R.string.skz_view_page_in_browser, R.string.skz_ok);

        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                // Confirming opens skz_home_page_url in whatever app handles ACTION_VIEW, then
                // closes the dialog.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.skz_home_page_url)));
                startActivity(browserIntent);
                dialog.dismiss();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        };

        // The listener and button flags are set through class-level setters before the dialog is
        // shown.
        GeneralAlertDialog.setListener(listener);
        GeneralAlertDialog.setShowOkButton(true);
        GeneralAlertDialog.setShowCancelButton(true);
        dialog.show(getFragmentManager());
    }

    private void setupSpinner() {

        // The modal stays up until the topic list is parsed or the support info request fails.
        showProgressModal();
        mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
    }

    private void setSpinnerAdapter() {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.ticket_subject_spinner_item, mSubjectTitleArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(adapter);
        if (initialPageTitle != null) {
            // getPosition matches titles with equals and returns -1 when none matches; the spinner
            // then keeps its default position.
            int spinnerPosition = adapter.getPosition(initialPageTitle);
            if (spinnerPosition != -1) {
                mSpinner.setSelection(spinnerPosition);
            }
        }
    }

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {

        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(SupportInfo supportInfo) {
                // Stored for setupSubjectDetail, which only runs after this callback has built the
                // spinner, so the URL is set by then.
                mHelpURL = supportInfo.getHelpCategoriesUrl();

                RetrieveData retrieveData = new RetrieveData();

                retrieveData.setListener(new RetrieveData.JsonGetterListener() {
                    @Override
                    public void onJsonStringRetrieved(String result) {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            // Both arrays are sized from the same JSON length, which keeps their
                            // indexes aligned.
                            mSubjectTitleArray = new String[jsonArray.length()];
                            mSubjectIDArray = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject j = jsonArray.getJSONObject(i);
                                mSubjectTitleArray[i] = j.getString("title");
                                mSubjectIDArray[i] = j.getString("id");
                            }
                            setSpinnerAdapter();
                        } catch (JSONException e) {
                            // On malformed JSON no adapter is set, but the modal is still hidden
                            // below.
                            ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject lists error");
                        }
                        // Runs on both the success and the JSON error path.
                        hideProgressModal();
                    }
                });

                retrieveData.execute(supportInfo.getHelpCategoriesUrl());


            }

            @Override
            public void failure(LanravoError error) {
                // On failure the arrays stay unset and the spinner stays empty.
                hideProgressModal();
            }
        };
    }

    private void setupSubjectDetail(String id) {

        showProgressModal();
        // Each selection starts a new RetrieveData fetch with its own listener.
        RetrieveData retrieveData = new RetrieveData();

        retrieveData.setListener(new RetrieveData.JsonGetterListener() {

            @Override
            public void onJsonStringRetrieved(String result) {

                try {
                    StringBuilder finalContentBuilder = new StringBuilder();

                    JSONArray allContents = new JSONArray(result);
                    for (int i = 0; i < allContents.length(); i++) {
                        JSONObject content = (JSONObject) allContents.get(i);
                        // getString needs an attached fragment, so entries are skipped while
                        // detached; if all are skipped the WebView gets empty HTML.
                        if (isAdded()) {
                            // skz_faq_subject_format takes the title first and the body second,
                            // once per entry, and the results are joined in array order.
                            finalContentBuilder.append(String.format(getString(R.string.skz_faq_subject_format),
                                    content.getString("title"), content.getString("body")));
                        }
                    }

                    mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
                    // A null base URL with explicit utf-8 matches the encoding set on the line
                    // above.
                    mSubjectBody.loadDataWithBaseURL(null, finalContentBuilder.toString(), "text/html", "utf-8", null);
                } catch (JSONException e) {
                    ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject detail error");
                }

                // Hidden after both successful rendering and a JSON error.
                hideProgressModal();

            }
        });

        // For id 42 the request goes to mHelpURL followed by "/42".
        retrieveData.execute(mHelpURL + "/" + id);

    }

}
