/*
 * Sets up the start screen: the toolbar becomes the action bar, and a ViewPager holds three pages
 * with the tabs bound to it. Fragments can slide the bar container up or back through
 * collapseToolbar and expandToolbar. When a login started with REQ_LOGIN returns RESULT_OK, each
 * BaseFragment whose view exists is asked to refresh, and the options menu is rebuilt.
 */
package com.dordenor.teachrec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.ui.classroom.ClassroomFragment;
import com.dordenor.teachrec.ui.group.GroupFragment;
import com.dordenor.teachrec.ui.video.VideoFragment;

/**
 * The start screen: a toolbar and tabs over the classroom, group and video pages.
 */
public class LauncherActivity extends BaseActivity {

    /**
     * The request code onActivityResult matches; a login started with any other code returns
     * without the pages being refreshed.
     */
    public static final int REQ_LOGIN = 101;

    private Toolbar mToolbar;
    private View mBarContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mBarContainer = findViewById(R.id.bar_container);

        // Its length also fixes the page count, so adding a page needs an entry here and a case in
        // getItem.
        final int[] titles = {R.string.tab_classroom, R.string.tab_groups, R.string.tab_videos};
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new ClassroomFragment();
                    case 1:
                        return new GroupFragment();
                    // Any position past 1 gives the video page; with three titles only position 2
                    // reaches it.
                    default:
                        return new VideoFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs take their count and text from the adapter's getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Moves the bars up until the toolbar is out of view; the tabs stay.
     */
    public void collapseToolbar() {
        // Moving the container by minus the toolbar height slides exactly the toolbar off the top:
        // a 56 px toolbar moves it to -56. Before layout the height is 0 and nothing moves.
        mBarContainer.animate().translationY(-mToolbar.getHeight())
                .setInterpolator(new AccelerateInterpolator(2)).start();
    }

    public void expandToolbar() {
        mBarContainer.animate().translationY(0)
                .setInterpolator(new DecelerateInterpolator(2)).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragments start the login with REQ_LOGIN from their "not logged in" link. Pages whose view
        // is not made yet load by themselves when it is.
        if (requestCode == REQ_LOGIN && resultCode == RESULT_OK) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseFragment && fragment.getView() != null) {
                    ((BaseFragment) fragment).refreshData();
                }
            }
            supportInvalidateOptionsMenu();
        }
    }
}
