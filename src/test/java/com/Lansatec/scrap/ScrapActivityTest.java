/*
 * Runs ScrapActivity under Robolectric against a local ScrapServer listening on the port of the
 * server_url resource. Each test stores tip and health uid lists, launches the activity, and waits
 * for replies by idling the main looper until no progress dialog shows. It then drives the menu,
 * the search view, rows and alert dialogs, and checks the shown subjects, checkboxes, toasts and
 * stored uids. All tests share one server, which is restarted only after a test stops it.
 */
package com.Lansatec.scrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Lansatec.ScrapServer;
import com.Lansatec.R;
import com.Lansatec.tiphealth.HealthDetailActivity;
import com.Lansatec.tiphealth.TipDetailActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scrap lists, started from the launcher activity against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ScrapActivityTest {

    /**
     * Static, so one server can serve every test in the class.
     */
    private static HttpServer server;

    private ScrapActivity activity;

    @Before
    public void startServer() throws Exception {
        // Started from the application's server_url port, and only when no server is running.
        // After a test stops the server, the next test starts a new one.
        if (server == null) {
            server = ScrapServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The uid lists are stored before the activity is built, so the fragments' first requests send
     * them. Each uid is followed by a comma, as in 1,2,3, and an empty string means none.
     */
    private void launch(String tipUids, String healthUids) throws Exception {
        ScrapPreferences preferences = new ScrapPreferences(RuntimeEnvironment.getApplication());
        preferences.setTipScrapUid(tipUids);
        preferences.setHealthScrapUid(healthUids);
        activity = Robolectric.buildActivity(ScrapActivity.class).setup().get();
        awaitReplies();
    }

    /** Runs the main looper until no progress dialog shows, so each sent request has its reply. */
    private static void awaitReplies() throws Exception {
        // Runs at most 500 rounds of idling plus a 20 ms sleep, about 10 s, before failing. The
        // sleep gives the request thread time to finish, and idle runs whatever it posted to the
        // main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean waiting = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Dialogs that were shown once stay in the shown list, so isShowing decides
                // whether a request is still pending.
                waiting |= dialog instanceof ProgressDialog && dialog.isShowing();
            }
            if (!waiting) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no reply from the server");
    }

    private Fragment fragment(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        // Finds only fragments the pager has created. The health fragment exists right after start
        // because the pager also creates the page next to the current one.
        throw new AssertionError(type + " not created");
    }

    private RecyclerView list(Class<? extends Fragment> type) {
        return (RecyclerView) fragment(type).getView().findViewById(R.id.rv_scrap);
    }

    private boolean emptyShown(Class<? extends Fragment> type) {
        View view = fragment(type).getView();
        return view.findViewById(R.id.scrap_noDataLayout).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.rv_scrap).getVisibility() == View.GONE;
    }

    /**
     * Reads only the rows laid out as children, which can be fewer than the adapter's count.
     */
    private static List<String> shownSubjects(RecyclerView list) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            subjects.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_scrap_subject)).getText().toString());
        }
        return subjects;
    }

    private static List<Boolean> checkBoxesShown(RecyclerView list) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(list.getChildAt(i).findViewById(R.id.cb_scrap).getVisibility() == View.VISIBLE);
        }
        return shown;
    }

    private Menu menu() {
        // Idling first applies any pending menu rebuild, so item titles are current.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void choose(int itemId) throws Exception {
        // Performs the item as a tap would, then waits for any request the action starts.
        menu().performIdentifierAction(itemId, 0);
        awaitReplies();
    }

    /** Submits the keyword in the action bar's search view, as it stands in the menu now. */
    private void search(String keyword) throws Exception {
        MenuItem search = menu().findItem(R.id.action_search);
        // Expanded first so the search view is in place before the query is submitted with true.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(keyword, true);
        awaitReplies();
    }

    private void tapRow(RecyclerView list, int position) {
        // Throws a NullPointerException when the row at that position is not laid out.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void answer(int button) throws Exception {
        // Answers the newest alert dialog, then checks that the button closed it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        awaitReplies();
        assertFalse(dialog.isShowing());
    }

    private String storedTipUids() {
        return new ScrapPreferences(RuntimeEnvironment.getApplication()).getTipScrapUid();
    }

    private void showHealthPage() {
        ((ViewPager) activity.findViewById(R.id.scrap_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesBothListsEachReachableByItsTab() throws Exception {
        launch("", "");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.scrap_pager);
        assertEquals("Tips", pager.getAdapter().getPageTitle(0));
        assertEquals("Health", pager.getAdapter().getPageTitle(1));
        // The pager marks only the current page's fragment as menu-visible, so each tab shows its
        // own list's menu.
        assertTrue(fragment(ScrapTipFragment.class).isMenuVisible());

        showHealthPage();
        assertTrue(fragment(ScrapHealthFragment.class).isMenuVisible());
        assertFalse(fragment(ScrapTipFragment.class).isMenuVisible());
    }

    @Test
    public void listShowsTheStoredRowsOfEachGubunOrTheEmptyLayout() throws Exception {
        launch("1,2,3,", "101,102,");
        RecyclerView tips = list(ScrapTipFragment.class);
        assertEquals(3, tips.getAdapter().getItemCount());
        assertEquals(List.of("Morning stretch", "Drink water first", "Walk after lunch"), shownSubjects(tips));
        showHealthPage();
        assertEquals(List.of("Blood pressure log", "Heart rate zones"), shownSubjects(list(ScrapHealthFragment.class)));
        assertFalse(emptyShown(ScrapTipFragment.class));

        // Clears the dialogs of the first launch, so the check below sees only the second launch.
        ShadowDialog.reset();
        launch("", "");
        assertTrue(emptyShown(ScrapTipFragment.class));
        assertTrue(emptyShown(ScrapHealthFragment.class));
        // With both lists empty no progress dialog is ever shown, which is the sign that no
        // request was sent.
        assertNull("no request is sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void scrollingToTheLastRowAppendsTheNextPage() throws Exception {
        // 14 stored uids at 10 rows a page: the first page gives 10 rows, and reaching row 9
        // requests page 2, which adds the last 4 for 14.
        launch("1,2,3,4,5,6,7,8,9,10,11,12,13,14,", "");
        RecyclerView tips = list(ScrapTipFragment.class);
        assertEquals(10, tips.getAdapter().getItemCount());

        tips.smoothScrollToPosition(9);
        // Five seconds of looper time let the smooth scroll run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitReplies();
        assertEquals(14, tips.getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsTheRowsAndCollapsingReloadsThemAll() throws Exception {
        launch("1,2,3,4,5,6,7,8,9,10,11,12,13,14,", "");
        // ScrapServer matches subjects by case-sensitive substring, so walk finds Evening walk but
        // not Walk after lunch.
        search("walk");
        assertEquals(List.of("Evening walk"), shownSubjects(list(ScrapTipFragment.class)));

        search("nothing like this");
        assertTrue(emptyShown(ScrapTipFragment.class));

        // Collapsing the search reloads without a keyword, back to a first page of 10 rows.
        menu().findItem(R.id.action_search).collapseActionView();
        awaitReplies();
        assertEquals(10, list(ScrapTipFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void aRefusedRequestOrAStoppedServerShowsItsMessage() throws Exception {
        // The list x, fails ScrapServer's check for digits each followed by a comma, and its FAIL
        // message becomes the toast.
        launch("", "x,");
        assertEquals("bad scrap_uid: x,", ShadowToast.getTextOfLatestToast());

        // With nothing listening, the connection is refused and that exception's text reaches the
        // toast. The next test's setup starts a new server.
        stopServer();
        launch("1,", "");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void selectShowsTheCheckBoxesUntilCancelledAndAgainAfterASearch() throws Exception {
        launch("1,2,", "");
        RecyclerView tips = list(ScrapTipFragment.class);
        // The same item toggles select mode, and its title goes from Select to Cancel and back.
        choose(R.id.action_scrab_mng_1);
        assertEquals(List.of(true, true), checkBoxesShown(tips));
        assertEquals("Cancel", menu().findItem(R.id.action_scrab_mng_1).getTitle());

        choose(R.id.action_scrab_mng_1);
        assertEquals(List.of(false, false), checkBoxesShown(tips));
        assertEquals("Select", menu().findItem(R.id.action_scrab_mng_1).getTitle());

        // Selecting after a search shows a box on the single row left.
        search("Morning");
        choose(R.id.action_scrab_mng_1);
        assertEquals(List.of(true), checkBoxesShown(tips));
    }

    @Test
    public void deleteSelectedRemovesExactlyTheCheckedUids() throws Exception {
        launch("1,2,10,11,12,", "");
        RecyclerView tips = list(ScrapTipFragment.class);
        choose(R.id.action_scrab_mng_2);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Nothing is selected.", ShadowToast.getTextOfLatestToast());

        choose(R.id.action_scrab_mng_1);
        // Rows 0 and 2 are uids 1 and 10, so deleting them leaves 2,11,12, in the stored order.
        tapRow(tips, 0);
        tapRow(tips, 2);
        choose(R.id.action_scrab_mng_2);
        // The negative answer keeps the stored list whole.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1,2,10,11,12,", storedTipUids());

        choose(R.id.action_scrab_mng_2);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2,11,12,", storedTipUids());
        assertEquals("The selected scraps are deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Drink water first", "Rest days count", "Light dinner"), shownSubjects(tips));

        // Health rows come in the server's data order, so row 0 is uid 101. Removing it must keep
        // 1101, whose text contains 101.
        launch("", "1101,101,");
        showHealthPage();
        RecyclerView health = list(ScrapHealthFragment.class);
        choose(R.id.action_scrab_mng_1);
        tapRow(health, 0);
        choose(R.id.action_scrab_mng_2);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1101,", new ScrapPreferences(activity).getHealthScrapUid());
        assertEquals(List.of("Walk for the heart"), shownSubjects(health));
    }

    @Test
    public void deleteAllEmptiesTheHealthList() throws Exception {
        launch("", "101,102,");
        showHealthPage();
        choose(R.id.action_scrab_mng_3);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting all leaves an empty string, not a lone comma.
        assertEquals("", new ScrapPreferences(activity).getHealthScrapUid());
        assertEquals("All scraps are deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(emptyShown(ScrapHealthFragment.class));
    }

    @Test
    public void tappingARowOpensItsDetail() throws Exception {
        launch("2,", "102,");
        tapRow(list(ScrapTipFragment.class), 0);
        // The uid extra carries the tapped row's uid, which the detail screen shows as the only
        // child of its content view.
        Intent tip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TipDetailActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("2", tip.getStringExtra("uid"));
        TipDetailActivity detail = Robolectric.buildActivity(TipDetailActivity.class, tip).setup().get();
        assertEquals("2", ((TextView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0)).getText());

        showHealthPage();
        tapRow(list(ScrapHealthFragment.class), 0);
        Intent health = shadowOf(activity).getNextStartedActivity();
        assertEquals(HealthDetailActivity.class.getName(), health.getComponent().getClassName());
        assertEquals("102", health.getStringExtra("uid"));
    }
}
