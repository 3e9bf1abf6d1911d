package com.evrirel.stroe.ui;

import android.app.Activity;

/** The base of the store's screens other than the home screen. */
public class BaseActivity extends Activity {
}
