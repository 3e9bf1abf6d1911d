/*
 * Screen that only inflates activity_note_tips and has no logic beyond what it inherits from
 * BaseActivity.
 */
package com.evrirel.stroe.ui;

import android.os.Bundle;

import com.asappstore.store.R;

/** The help screen. */
public class NoteTipsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_tips);
    }
}
