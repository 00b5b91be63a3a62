/*
 * Launcher screen with a ViewPager of two pages: tips at position 0 and health at position 1, each
 * titled from a string resource.
 */
package com.Lansatec.scrap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.Lansatec.BaseActivity;
import com.Lansatec.R;

/**
 * The app's start: the scrapped tips and the scrapped health items, one tab each.
 */
public class ScrapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrap);

        ViewPager pager = (ViewPager) findViewById(R.id.scrap_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must agree with getItem and getPageTitle, which treat every position other than
                // 0 as the health page.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Called only when the pager has no fragment for the position yet.
                // FragmentPagerAdapter reuses fragments it finds by tag.
                return position == 0 ? ScrapTipFragment.newInstance() : ScrapHealthFragment.newInstance();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_tip : R.string.tab_health);
            }
        });
    }
}
