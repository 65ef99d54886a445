/*
 * Exercises the cloud-side list and info screens under Robolectric against a fresh stub cloud
 * server per test: groups, notices with paging and long-press delete, the about screen, manuals,
 * the collapsible help centre, and the advert splash. Each test opens its screen through start(),
 * which keeps only the latest controller for tear-down, and the stub server is stopped afterwards.
 * Lists and images fill in after a screen opens, so checks on them go through Stands.waitFor,
 * while dialog confirmations idle the main looper explicitly. Tests that need a user sign in
 * first; setup clears the application's token.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.NoticeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.CloudServer;

/** Groups, notices, about, manuals, help and the splash ad. */
@RunWith(RobolectricTestRunner.class)
public class CloudScreensTest {

    private CloudServer cloud;
    /**
     * Controller of the last screen opened by start(); only this one is closed in tear-down, so
     * keepTheAdvert closes the launcher itself before the splash replaces it.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        cloud = Stands.cloud();
        ((MyApplication) RuntimeEnvironment.getApplication()).token = ""; // 如 CloudActivity 打开时读到的未登录状态
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        cloud.stop();
    }

    /**
     * Builds the screen without an intent, records its controller before running setup, and
     * returns the resumed activity.
     */
    private <A extends Activity> A start(Class<A> screen) {
        ActivityController<A> c = Robolectric.buildActivity(screen);
        controller = c;
        return c.setup().get();
    }

    /**
     * Asks the adapter for a freshly built row view (no recycled view) and reads one text field,
     * showing what the adapter would render now rather than what is on screen.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void waitToast(String text) {
        Stands.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Depth-first search that returns root when it is an EditText, else the first EditText among
     * its descendants, or null when there is none; a view that is not a group ends the loop at
     * once.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText) return (EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Counts server groups with this name across all users, under the server lock.
     */
    private int groupCount(String name) {
        synchronized (cloud) {
            return (int) cloud.groups.stream().filter(g -> g.name.equals(name)).count();
        }
    }

    /** Confirms the group dialog with the given name (the button's handler runs on the next looper turn). */
    private static void confirmGroupDialog(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A null name leaves the field untouched, for dialogs such as the delete confirmation that
        // need no text.
        if (name != null) editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() {
        Stands.signIn(cloud, "demo");
        GroupActivity activity = start(GroupActivity.class);
        ListView list = activity.findViewById(R.id.lv_group);
        TextView count = activity.findViewById(R.id.tv_group_num);
        Stands.waitFor("the groups", () -> list.getAdapter().getCount() == 3 && count.getText().toString().equals("3"));
        assertEquals("Device", rowText(list, 0, R.id.tv_name));

        activity.findViewById(R.id.tv_add_group).performClick();
        // An empty name is refused with a toast, and the demo user still owns exactly three
        // groups.
        confirmGroupDialog("");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertEquals(3, cloud.groups.stream().filter(g -> g.userId == cloud.user("demo").id).count());

        list.performItemClick(null, 1, 1); // Home, then a new group re-lists
        activity.findViewById(R.id.tv_add_group).performClick();
        confirmGroupDialog("Shed");
        // The new group appears as the fourth row, index 3.
        Stands.waitFor("the new group", () -> list.getAdapter().getCount() == 4 && "Shed".equals(rowText(list, 3, R.id.tv_name)));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.edit_group).performClick(); // nothing is selected after the re-list
        assertFalse(last.isShowing());
        assertEquals(1, groupCount("Home"));

        // Row 3 is Shed; its edit dialog opens with the current name filled in, and renaming to
        // Barn leaves exactly one such group on the server.
        list.performItemClick(null, 3, 3);
        activity.findViewById(R.id.edit_group).performClick();
        assertEquals("Shed", editText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getText().toString());
        confirmGroupDialog("Barn");
        Stands.waitFor("the renamed group", () -> "Barn".equals(rowText(list, 3, R.id.tv_name)));
        assertEquals(1, groupCount("Barn"));

        // Deleting Home (row 1) leaves three rows, and row 0's count text, stripped of non-digits,
        // reaches 3 as Home's device returns to the first group.
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.delete_group).performClick();
        assertEquals("Delete Home?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirmGroupDialog(null);
        Stands.waitFor("Home gone, its device back in group 0", () -> list.getAdapter().getCount() == 3
                && "3".equals(rowText(list, 0, R.id.tv_count).replaceAll("\\D", "")));
        assertEquals(0, groupCount("Home"));
        last = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.delete_group).performClick(); // row 1 is now Garden, which is not selected
        assertFalse(last.isShowing());
    }

    @Test
    public void noticesPageOpenAndDeleteByLongPress() {
        Stands.signIn(cloud, "demo");
        synchronized (cloud) {
            // Adds 22 notices under the server lock, each id one past the list size, so ids
            // continue from the existing three; with 25 in all, page 1 shows 20 rows with the
            // newest, Notice 25, on top.
            for (int i = 0; i < 22; i++) {
                CloudServer.Notice n = new CloudServer.Notice();
                n.id = cloud.notices.size() + 1;
                n.title = "Notice " + n.id;
                n.content = "Text " + n.id;
                n.createTime = "2024-06-01 10:00:00";
                n.imageUrl = cloud.image("notice-" + n.id);
                cloud.notices.add(n);
            }
        }
        NoticeActivity activity = start(NoticeActivity.class);
        ListView list = activity.findViewById(R.id.list_view);
        Stands.waitFor("page 1", () -> list.getAdapter().getCount() == 20);
        assertEquals("Notice 25", rowText(list, 0, R.id.tv_title));
        Context app = RuntimeEnvironment.getApplication();
        // Opening the list stores the newest id, 25, as the read marker AppUtils keeps under
        // read_notice_id.
        assertEquals(25, com.welvetra.iconnect.utils.AppUtils.getInt(app, "read_notice_id"));
        // Scrolls to the last of the 20 rows and idles the looper before pulling the refresh
        // layout for the next page: 20 plus the remaining 5 gives the 25 rows waited for.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        Stands.pull(activity.findViewById(R.id.refreshLayout), -300);
        Stands.waitFor("page 2", () -> list.getAdapter().getCount() == 25);

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("Notice 25", ((NoticeItem) detail.getSerializableExtra("noticeItem")).getTitle());
        // Built straight from the started intent and not through start(), so the tracked
        // controller stays the list screen's.
        NoticeDetailActivity shown = Robolectric.buildActivity(NoticeDetailActivity.class, detail).setup().get();
        ImageView picture = shown.findViewById(R.id.iv_notice_pic);
        Stands.waitFor("the notice picture", () -> picture.getDrawable() != null && shown.findViewById(R.id.tvTig).getVisibility() == View.INVISIBLE);

        // Back at the top, row 0 is Notice 25; confirming its delete leaves 24 rows with Notice 24
        // first, and the server records the demo user's id in that notice's deletedBy, which sits
        // at index 24 of its list.
        list.setSelection(0);
        Stands.longPress(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ConfirmDelete Notice 25?", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.bt_ok).performClick();
        Stands.waitFor("the row removed", () -> list.getAdapter().getCount() == 24 && "Notice 24".equals(rowText(list, 0, R.id.tv_title)));
        assertTrue(cloud.notices.get(24).deletedBy.contains(cloud.user("demo").id));
    }

    @Test
    public void aboutShowsTheVersionAndTheQrCode() {
        AboutUsActivity activity = start(AboutUsActivity.class);
        assertEquals("About us", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        ImageView code = activity.findViewById(R.id.iv_code);
        // Only the QR image is waited for; the title and version text are checked right after it
        // arrives.
        Stands.waitFor("the QR code", () -> code.getDrawable() != null);
        assertEquals("V2.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void manualsListAndOpenAPage() {
        IntroductionsActivity activity = start(IntroductionsActivity.class);
        ListView list = activity.findViewById(R.id.list_view);
        // One row per server instruction entry; row 1 is Wi-Fi setup.
        Stands.waitFor("the manuals", () -> list.getAdapter().getCount() == cloud.instructions.size());
        assertEquals("Wi-Fi setup", rowText(list, 1, R.id.tv_name));
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(cloud.page("intro-2", "Wi-Fi setup") + "&cen=1&t="));
        assertEquals("Device manual", web.getStringExtra("title"));
        // Idles the looper before pulling the refresh layout; with every manual already shown, the
        // screen answers with the No more data toast.
        shadowOf(Looper.getMainLooper()).idle();
        Stands.pull(activity.findViewById(R.id.refreshLayout), -300);
        waitToast("No more data");
    }

    @Test
    public void helpCategoriesOpenAndCloseAndLinkToPages() {
        HelpCenterActivity activity = start(HelpCenterActivity.class);
        ListView list = activity.findViewById(R.id.list_view);
        Stands.waitFor("the categories", () -> list.getAdapter().getCount() == cloud.helpCenter.size());
        // Takes the titles of the first entry of the server's help map and expects them under row
        // 0, so the map's first entry must be the first category.
        List<String> titles = cloud.helpCenter.values().iterator().next();
        LinearLayout details = list.getAdapter().getView(0, null, list).findViewById(R.id.ll_detail);
        assertEquals(titles.size(), details.getChildCount());
        assertEquals(titles.get(0), ((TextView) details.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        details.getChildAt(0).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(cloud.page("help-1", titles.get(0)) + "&cen=1&t="));

        // Each getView builds a new row from the adapter's state, so the toggle made on one built
        // row is read back from a freshly built one: closed shows no detail children, reopened
        // shows all of them.
        TextView show = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_show);
        assertEquals("Hide", show.getText().toString());
        show.performClick();
        View closed = list.getAdapter().getView(0, null, list);
        assertEquals(0, ((LinearLayout) closed.findViewById(R.id.ll_detail)).getChildCount());
        closed.findViewById(R.id.tv_show).performClick();
        assertEquals(titles.size(), ((LinearLayout) list.getAdapter().getView(0, null, list).findViewById(R.id.ll_detail)).getChildCount());
    }

    /** Keeps the advert the way the launcher does when it opens. */
    private void keepTheAdvert() {
        EntryActivity entry = start(EntryActivity.class);
        // The launcher stores the advert reply under advertise in the userinfo preferences; the
        // wait ends once that stored string has any content.
        Stands.waitFor("the kept advert", () -> !entry.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("advertise", "").isEmpty());
        // Closed here because the next start() replaces the controller reference that tear-down
        // uses.
        controller.pause().stop().destroy();
    }
    @Test
    public void splashShowsTheKeptAdvertThenTheCloudHome() {
        keepTheAdvert();
        AdvertiseActivity activity = start(AdvertiseActivity.class);
        ImageView image = activity.findViewById(R.id.image);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jump).getVisibility());
        Stands.waitFor("the ad image", () -> image.getDrawable() != null);
        // Still open once the image is in; then it is waited on until it finishes by itself and
        // has started the cloud home.
        assertFalse(activity.isFinishing());
        Stands.waitFor("3 s, then the cloud home", activity::isFinishing);
        assertEquals(CloudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashTapOpensTheAdPageAndSkipJumps() {
        keepTheAdvert();
        AdvertiseActivity activity = start(AdvertiseActivity.class);
        activity.findViewById(R.id.image).performClick();
        // A tap on the image starts the ad page for a result, whose URL is the server's ad URL
        // followed by &cen=1&t= and a trailing value.
        Intent web = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(cloud.adUrl + "&cen=1&t="));
        // Paused as if covered by the web page, then given a cancelled result: the splash finishes
        // and starts the cloud home.
        controller.pause();
        shadowOf(activity).receiveResult(web, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(CloudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second splash checks that skip finishes at once and opens the cloud home.
        activity = start(AdvertiseActivity.class);
        activity.findViewById(R.id.jump).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(CloudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
