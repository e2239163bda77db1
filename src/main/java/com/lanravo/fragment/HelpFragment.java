package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

/**
 * The side menu's Help: the FAQ, shown as a child, and the way to contact support. The FAQ's
 * contact button reaches this fragment as its ContactLanraVoListener, which opens the support
 * form.
 */
public class HelpFragment extends BaseHomeFragment {

    private static final String FAQ_TAG = "SKZ_HELP_FAQ";

    public interface ContactLanraVoListener {
        void onContactLanraVo();
    }

    /**
     * A class cannot implement an interface nested in itself, so Help listens through this field.
     */
    private final ContactLanraVoListener mContactListener = new ContactLanraVoListener() {
        @Override
        public void onContactLanraVo() {
            // The FAQ calls this a second after its button was tapped; by then Help may have gone.
            if (isAdded()) {
                navigateTo(ContactUsFragment.newInstance());
            }
        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Set on every attach, so a FAQ restored from saved state gets it too, before its view is
        // made.
        if (childFragment instanceof FAQFragment) {
            ((FAQFragment) childFragment).setContactLanraVoListener(mContactListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        if (getChildFragmentManager().findFragmentByTag(FAQ_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.help_faq_container, new FAQFragment(), FAQ_TAG)
                    .commit();
        }
        return view;
    }
}
