/*
 * Checks that LauncherActivity has three tabs, with the groups page at index 1, and that the bar
 * container hides when its list scrolls down and comes back when the list scrolls up. The API
 * server is started once for the whole class. The test logs in, creates 20 groups, finds the
 * GroupFragment once its view exists and then scrolls its RecyclerView. TestSupport.waitFor runs
 * the main looper between checks, so responses that arrive on other threads are delivered.
 */
package com.dordenor.teachrec;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dordenor.teachrec.net.http.entity.req.ReqNewGroupEntity;
import com.dordenor.teachrec.net.http.request.NewGroupRequest;
import com.dordenor.teachrec.ui.LauncherActivity;
import com.dordenor.teachrec.ui.MainApplication;
import com.dordenor.teachrec.ui.group.GroupFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static ApiServer api;

    @BeforeClass
    public static void startApi() throws Exception {
        api = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Test
    public void launcherShowsThreeTabsAndItsBarsFollowTheList() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // Registers, logs in and stores the token, so the group requests below are sent as this
        // user.
        TestSupport.login("start@school.org", "secret");
        final AtomicInteger made = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            ReqNewGroupEntity group = new ReqNewGroupEntity();
            group.setName("Class " + i);
            // All 20 requests are posted without waiting; each response bumps the counter, and the
            // next line polls until all 20 have answered.
            new NewGroupRequest(res -> made.incrementAndGet(), "test").httpPost(group);
        }
        TestSupport.waitFor("groups", () -> made.get() == 20);

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Tab 1 must be the groups tab, because the pager page selected next is assumed to hold
        // GroupFragment.
        assertEquals(activity.getString(R.string.tab_groups), tabs.getTabAt(1).getText());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final GroupFragment[] groups = new GroupFragment[1];
        // The pager adds its page fragments asynchronously, so this loop polls until a
        // GroupFragment with a created view appears.
        TestSupport.waitFor("group page", () -> {
            for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GroupFragment && ((GroupFragment) fragment).getView() != null) {
                    groups[0] = (GroupFragment) fragment;
                }
            }
            return groups[0] != null;
        });
        final RecyclerView list = groups[0].getView().findViewById(R.id.recyclerView);
        // The list must hold all 20 groups before scrolling, so the scroll has rows to move
        // through.
        TestSupport.waitFor("group list", () -> list.getAdapter().getItemCount() == 20);
        View bars = activity.findViewById(R.id.bar_container);

        // A finger's scroll reaches the list in steps.
        for (int step = 0; step < 4; step++) {
            // Each scrollBy call gives the scroll listeners one onScrolled with dy 100, so four
            // calls deliver four separate callbacks rather than one of 400.
            list.scrollBy(0, 100);
        }
        // Lets the bar animation finish on the main looper before its translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Hidden means the bars are moved up by exactly the toolbar's height, allowing half a
        // pixel of error.
        assertEquals(-activity.findViewById(R.id.toolbar).getHeight(), bars.getTranslationY(), 0.5f);
        // Guards against a zero toolbar height, which would let the previous check pass with the
        // bars not moved.
        assertTrue(bars.getTranslationY() < 0);

        // A single scroll back of 400 returns the list to the top, where the bars must be back at
        // translation 0.
        list.scrollBy(0, -400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, bars.getTranslationY(), 0.5f);
    }
}
