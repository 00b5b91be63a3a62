/*
 * Detail screen for tips, opened with the uid extra through DetailActivity.start.
 */
package com.Lansatec.tiphealth;

import com.Lansatec.BaseActivity;

/**
 * The detail screen of a scrapped tip.
 */
public class TipDetailActivity extends DetailActivity {

    public static void startActivity(BaseActivity activity, String uid) {
        start(activity, TipDetailActivity.class, uid);
    }
}
