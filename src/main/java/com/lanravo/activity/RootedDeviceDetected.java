package com.lanravo.activity;

import android.os.Bundle;

import com.lanravo.R;
import com.lanravo.util.GameUtils;

/**
 * Blocking screen for rooted devices: it only explains that the SDK cannot run here. Back leaves
 * the SDK.
 */
public class RootedDeviceDetected extends LanravoInternalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooted_device);
    }

    @Override
    public void onBackPressed() {
        GameUtils.exitLanravo(this);
    }
}
