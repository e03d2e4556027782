/*
 * Walks the groups tab of LauncherActivity through signing in and every long-press action on a
 * group, against an ApiServer shared by the class. The launcher and its list are kept in fields so
 * the helpers can reach them. pick long-presses a row and chooses a dialog item, and edit fills in
 * the name on a started screen and hands its result back. confirm presses the latest dialog's
 * neutral button, and waitRows polls until the list shows exactly the given names. Groups are
 * created both directly through TestSupport and through the screens, and each change is checked by
 * the rows that remain.
 */
package com.dordenor.teachrec.ui.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.ui.LauncherActivity;
import com.dordenor.teachrec.ui.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {
    private static ApiServer sApi;
    private LauncherActivity mLauncher;
    private RecyclerView mList;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    /**
     * Reads the text of the view with the given id from each attached child, in child order.
     */
    private static List<String> names(ViewGroup list, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return names;
    }

    private void waitRows(String... rows) {
        // The whole list is compared, so this also waits for rows to disappear; with no arguments
        // it waits for an empty list.
        TestSupport.waitFor(Arrays.toString(rows), () -> names(mList, R.id.group_name).equals(Arrays.asList(rows)));
    }

    /**
     * item is the position in the long-press dialog; the intent that choice started is returned,
     * or null when none was started.
     */
    private Intent pick(int row, int item) {
        mList.getChildAt(row).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        return shadowOf(mLauncher).getNextStartedActivity();
    }

    /** Types the name in the started screen, taps done, hands back its result. */
    private void edit(Class<? extends Activity> screen, Intent intent, String name) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edit_group_name)).setText(name);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        TestSupport.waitFor(name, activity::isFinishing);
        // The same intent is passed back so the launcher takes the result as the answer to it.
        shadowOf(mLauncher).receiveResult(intent, shadowOf(activity).getResultCode(), null);
    }

    /**
     * The confirming action sits on the neutral button of the latest dialog.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    @Test
    public void groupsListNewInfoModifyCodeQuitDelete() {
        mLauncher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ViewPager) mLauncher.findViewById(R.id.pager)).setCurrentItem(1);
        GroupFragment fragment = null;
        for (Fragment f : mLauncher.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupFragment) fragment = (GroupFragment) f;
        }
        mList = fragment.getView().findViewById(R.id.recyclerView);
        TextView empty = fragment.getView().findViewById(R.id.empty_view);
        String tip = mLauncher.getString(R.string.not_login_tip, mLauncher.getString(R.string.login));
        // Before login the empty view shows the tip with the login label inserted, and the
        // new-group item is hidden.
        TestSupport.waitFor("login link", () -> tip.equals(empty.getText().toString()));
        Menu menu = ((Toolbar) mLauncher.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_new_group).isVisible());
        Spanned link = (Spanned) empty.getText();
        // Clicking the first link span starts LoginActivity.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(empty);
        Intent login = TestSupport.nextStarted(mLauncher, LoginActivity.class);

        // The login and the group 'Art' are made through the API directly; the OK result below
        // makes the tab reload.
        TestSupport.login("fay@school.org", "pw");
        TestSupport.newGroup("Art");
        shadowOf(mLauncher).receiveResult(login, Activity.RESULT_OK, null);
        waitRows("Art");
        assertTrue(menu.findItem(R.id.action_new_group).isVisible());

        shadowOf(mLauncher).clickMenuItem(R.id.action_new_group);
        // The menu item starts NewGroupActivity; saving 'Maths' adds it after 'Art'.
        edit(NewGroupActivity.class, shadowOf(mLauncher).getNextStartedActivity(), "Maths");
        waitRows("Art", "Maths");

        // Item 3 on 'Art', once confirmed, removes that row.
        pick(0, 3);
        confirm();
        waitRows("Maths");

        // Item 0 starts a screen whose content begins with the join-group prefix.
        Intent code = pick(0, 0);
        assertTrue(code.getStringExtra("content").startsWith(Constants.BARCODE_PREFIX.PREFIX_JOIN_GROUP));

        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, pick(0, 1)).setup().get();
        ViewGroup members = info.findViewById(R.id.member_view);
        // The group's one member is the signed-in user, and that user is marked as admin.
        TestSupport.waitFor("members", () -> members.getChildCount() == 1);
        assertEquals("[fay]", names(members, R.id.user_name).toString());
        assertEquals(View.VISIBLE, members.getChildAt(0).findViewById(R.id.txt_admin).getVisibility());
        assertEquals("Maths", ((CollapsingToolbarLayout) info.findViewById(R.id.toolbar_layout)).getTitle());

        // Item 2 starts a screen preset with the current name; renaming it to 'Physics' replaces
        // the row.
        Intent mod = pick(0, 2);
        assertEquals("Maths", mod.getStringExtra("groupName"));
        edit(ModGroupActivity.class, mod, "Physics");
        waitRows("Physics");

        // Item 4, once confirmed, removes the last group, leaving the list empty and showing the
        // empty view again.
        pick(0, 4);
        confirm();
        waitRows();
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
