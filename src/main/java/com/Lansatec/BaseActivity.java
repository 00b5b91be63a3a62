package com.Lansatec;

import android.support.v7.app.AppCompatActivity;

/**
 * The activity that hosts the app's fragments; they cast getActivity() to it.
 */
public class BaseActivity extends AppCompatActivity {
}
