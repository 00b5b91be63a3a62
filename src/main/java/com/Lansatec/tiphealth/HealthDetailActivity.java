/*
 * Detail screen for health items; startActivity opens it with the uid extra through
 * DetailActivity.start.
 */
package com.Lansatec.tiphealth;

import com.Lansatec.BaseActivity;

/**
 * The detail screen of a scrapped health item.
 */
public class HealthDetailActivity extends DetailActivity {

    public static void startActivity(BaseActivity activity, String uid) {
        start(activity, HealthDetailActivity.class, uid);
    }
}
