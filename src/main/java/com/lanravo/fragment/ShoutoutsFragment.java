package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

/**
 * Shout-outs, the messages a player sends an opponent with a match ("PurchaseTaunt"). No
 * shout-outs are offered for sale, so the page says so.
 */
public class ShoutoutsFragment extends BaseHomeFragment {

    public static ShoutoutsFragment newInstance() {
        return new ShoutoutsFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_shoutouts_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_shoutouts, container, false);
    }
}
