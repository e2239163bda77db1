package com.lanravo.activity;

import android.os.Bundle;

import com.lanravo.R;

/**
 * A screen that only hosts fragments: its layout is a single contents_container that subclasses
 * fill with fragment transactions.
 */
public class PassthroughActivity extends LanravoInternalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passthrough);
    }
}
