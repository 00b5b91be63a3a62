/*
 * Base of the detail screens. start launches a subclass with the uid in the uid extra, and
 * onCreate shows that uid as the screen's only text.
 */
package com.Lansatec.tiphealth;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.Lansatec.BaseActivity;

/**
 * Stand-in for the detail screens of scrapped items: it shows the uid it was opened with.
 */
public abstract class DetailActivity extends BaseActivity {

    /**
     * Package-private, so other packages reach it through each subclass's startActivity.
     */
    static void start(BaseActivity activity, Class<? extends DetailActivity> screen, String uid) {
        activity.startActivity(new Intent(activity, screen).putExtra("uid", uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView uidView = new TextView(this);
        // A missing extra gives null, which the TextView shows as empty text.
        uidView.setText(getIntent().getStringExtra("uid"));
        setContentView(uidView);
    }
}
