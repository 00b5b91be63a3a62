package com.Lansatec.tiphealth;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.Lansatec.BaseActivity;

/**
 * The detail screen of a scrapped health item; it shows the uid it was opened with.
 */
public class HealthDetailActivity extends BaseActivity {

    public static void startActivity(BaseActivity activity, String uid) {
        activity.startActivity(new Intent(activity, HealthDetailActivity.class).putExtra("uid", uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView uidView = new TextView(this);
        uidView.setText(getIntent().getStringExtra("uid"));
        setContentView(uidView);
    }
}
