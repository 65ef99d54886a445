/*
 * Tests the cloud home screen against a CloudServer from Stands. Each test calls start() itself,
 * some only after signing in, and tearDown destroys whichever controller is current. A test that
 * destroys its screen early must therefore start another before it ends. Tests lock the
 * CloudServer while they edit or read its collections. Waits go through Stands.waitFor because
 * replies and toasts arrive on other threads.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.welvetra.iconnect.bean.DeviceItem;
import com.welvetra.iconnect.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import stubs.CloudServer;

/** The cloud home's header, group drop-down, device lists, banner, no-network banner and red dot. */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {

    private CloudServer cloud;
    /**
     * Replaced on every start() call. tearDown assumes it holds a started, not yet destroyed
     * activity.
     */
    private ActivityController<CloudActivity> controller;
    private CloudActivity activity;

    @Before
    public void setUp() {
        cloud = Stands.cloud();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        cloud.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(CloudActivity.class).setup();
        activity = controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ListView devices() {
        return view(R.id.lv_device);
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row for the position, so the text matches the adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void waitToast(String text) {
        Stands.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void scrollTo(int position) {
        devices().setSelection(position);
        // Idling the main looper runs the layout for the new selection before the next pull.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapTab(int position) {
        TabLayout tabs = view(R.id.tabLayout);
        tabs.getTabAt(position).view.performClick();
    }

    @Test
    public void headerFollowsTheDestination() {
        start();
        assertEquals(View.VISIBLE, view(R.id.rv_message).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_add_device).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_device).getVisibility());
        // The device tab shows the device header and an empty title.
        assertEquals("", text(R.id.toolbar_title));

        view(R.id.navigation_mine).performClick();
        // The Mine fragment's views exist only once the switch has run, hence the wait.
        Stands.waitFor("the Mine tab", () -> view(R.id.head_image) != null);
        assertEquals("Me", text(R.id.toolbar_title));
        assertEquals(View.GONE, view(R.id.rv_message).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_add_device).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_device).getVisibility());

        view(R.id.navigation_shop).performClick();
        Stands.waitFor("the shop tab", () -> "Shop".equals(text(R.id.toolbar_title)));
        assertEquals(View.VISIBLE, view(R.id.search_layout).getVisibility());
        view(R.id.navigation_content).performClick();
        Stands.waitFor("the content tab", () -> "Articles".equals(text(R.id.toolbar_title)));
        // A static flag set when the content tab is shown.
        assertTrue(CloudActivity.isContent);

        view(R.id.navigation_index).performClick();
        Stands.waitFor("the device tab", () -> view(R.id.lv_device) != null);
        assertEquals(View.VISIBLE, view(R.id.ll_device).getVisibility());
        assertEquals("", text(R.id.toolbar_title));
    }

    @Test
    public void groupDropDownNeedsASignInAndSwitchesTheList() {
        start();
        view(R.id.ll_device_touch).performClick();
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.ll_group).getVisibility());
        // Sign-in is read when the screen starts, so the screen is destroyed and built again after
        // signing in.
        controller.pause().stop().destroy();

        Stands.signIn(cloud, "demo");
        start();
        // The default group, named "Device", holds the demo user's two devices.
        Stands.waitFor("the current group", () -> text(R.id.tv_group_name).equals("Device") && text(R.id.tv_device_num).equals("2"));
        Stands.waitFor("group 0's devices", () -> devices().getAdapter().getCount() == 2);
        view(R.id.ll_device_touch).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_group).getVisibility());
        ListView groups = view(R.id.lv_group);
        Stands.waitFor("the groups", () -> groups.getAdapter().getCount() == 3);
        assertEquals("Home", rowText(groups, 1, R.id.tv_name));
        Stands.settle(); // the drop-down re-lists the groups on a network thread
        // Picks the second row (position 1, Home), which has one device.
        groups.performItemClick(null, 1, 1);
        assertEquals("Home", text(R.id.tv_group_name));
        assertEquals("1", text(R.id.tv_device_num));
        assertEquals(View.GONE, view(R.id.ll_group).getVisibility());
        // The chosen group's id is saved under "groupId".
        assertEquals(groupId("Home"), AppUtils.getInt(activity, "groupId"));
        Stands.waitFor("Home's device", () -> devices().getAdapter().getCount() == 1 && "Roof".equals(rowText(devices(), 0, R.id.tv_name)));

        view(R.id.ll_device_touch).performClick();
        Stands.settle();
        // Position 2 is an empty group, so the list shows the no-data panel and toast.
        groups.performItemClick(null, 2, 2);
        waitToast("No data");
        assertEquals(View.VISIBLE, view(R.id.ll_no_data).getVisibility());

        view(R.id.ll_device_touch).performClick();
        // Opening the drop-down first makes the manage icon reachable, and it starts GroupActivity
        // for a result.
        view(R.id.iv_group_manage).performClick();
        assertEquals(GroupActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private int groupId(String name) {
        synchronized (cloud) {
            // Throws NoSuchElementException if no group has that name.
            return cloud.groups.stream().filter(g -> g.name.equals(name)).findFirst().get().id;
        }
    }

    @Test
    @Config(qualifiers = "h900dp") // room for whole rows, so the list can reach its end
    public void deviceListPagesRefreshesAndLoadsMore() {
        Stands.signIn(cloud, "demo");
        synchronized (cloud) {
            // The 23 devices get MACs 00 to 16 in hex. With the demo user's 2 that makes 25: page
            // 1 holds 20 and page 2 adds 5.
            for (int i = 0; i < 23; i++) {
                cloud.deviceOnline(String.format("b8:c3:85:9e:10:%02x", i)).userId = cloud.user("demo").id;
            }
        }
        start();
        TwinklingRefreshLayout layout = view(R.id.refreshLayout);
        Stands.waitFor("page 1", () -> devices().getAdapter().getCount() == 20);
        scrollTo(19);
        // A negative distance pulls up to load more, and the positive one at the end refreshes.
        Stands.pull(layout, -300);
        Stands.waitFor("page 2", () -> devices().getAdapter().getCount() == 25);
        scrollTo(24);
        Stands.pull(layout, -300);
        // The third page is empty, so the toast shows and the count stays at 25.
        waitToast("No more data");
        assertEquals(25, devices().getAdapter().getCount());
        scrollTo(0);
        Stands.pull(layout, 300);
        // Refreshing drops the extra pages and shows the first 20 again.
        Stands.waitFor("page 1 again", () -> devices().getAdapter().getCount() == 20);
    }

    @Test
    public void aLoadMorePulledBeforeTheSignInDoesNotSkipTheFirstPage() {
        start();
        // A load-more pulled while signed out. After sign-in and resume, the list must still show
        // the first page of 2.
        Stands.pull(view(R.id.refreshLayout), -300);
        Stands.signIn(cloud, "demo");
        controller.pause().resume();
        Stands.waitFor("the devices", () -> devices().getAdapter().getCount() == 2);
    }

    @Test
    public void aDeviceListThatArrivesAfterTheTabIsLeftOrTheHomeClosedIsDropped() {
        Stands.signIn(cloud, "demo");
        Stands.settle(); // no reply of an earlier test still on its way
        // Baseline, so the check at the end counts only crashes this test causes.
        int crashes = Stands.crashLogs();
        CountDownLatch tabLeft = new CountDownLatch(1), closed = new CountDownLatch(1);
        // The CloudServer holds its listDevice reply until the latch is opened.
        cloud.holds.put("app/listDevice", tabLeft);
        start();
        view(R.id.navigation_mine).performClick();
        Stands.waitFor("the Mine tab", () -> view(R.id.head_image) != null);
        // The reply is released only after the device tab has been left.
        tabLeft.countDown();
        Stands.settle();
        // Runs any callbacks the late reply posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        cloud.holds.put("app/listDevice", closed);
        view(R.id.navigation_index).performClick();
        Stands.waitFor("the device tab", () -> view(R.id.lv_device) != null);
        // The home is destroyed before the second reply is released.
        controller.pause().stop().destroy();
        closed.countDown();
        Stands.settle();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither late reply added a crash log.
        assertEquals(crashes, Stands.crashLogs());
        start(); // for tearDown
    }

    @Test
    public void rowsShowLiveValuesOpenTheDeviceAndDeleteByLongPress() {
        Stands.signIn(cloud, "demo");
        start();
        Stands.waitFor("the devices", () -> devices().getAdapter().getCount() == 2);
        CloudServer.Device garage = cloud.devicesByMac.get("b8:c3:85:9e:00:02");
        assertEquals("Garage", rowText(devices(), 0, R.id.tv_name));
        // Garage shows 26.2 V, and Cabin is offline.
        Stands.waitFor("live values", () -> rowText(devices(), 0, R.id.tv_battery_voltage).equals("Battery: 26.2 V")
                && rowText(devices(), 1, R.id.tv_status).equals("Offline"));
        synchronized (cloud) {
            // A register value of 271 appears as 27.1 V, so the row divides by ten.
            garage.regs[1] = 271;
        }
        Stands.waitFor("the new value", () -> rowText(devices(), 0, R.id.tv_battery_voltage).equals("Battery: 27.1 V"));
        assertEquals("Charging", rowText(devices(), 0, R.id.tv_status));
        assertEquals("Offline", rowText(devices(), 1, R.id.tv_status)); // the polls' read frames do not wake it

        devices().performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the row's DeviceItem as a serializable extra.
        assertEquals("Garage", ((DeviceItem) detail.getSerializableExtra("deviceItem")).getTitle());

        Stands.longPress(devices(), 0);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title keeps its trailing space.
        assertEquals("Delete ", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.bt_ok).performClick();
        waitToast("Device deleted");
        Stands.waitFor("the list without it", () -> devices().getAdapter().getCount() == 1);
        assertEquals("Cabin", rowText(devices(), 0, R.id.tv_name));
        // Deleting clears the device's owner on the CloudServer.
        assertEquals(0, garage.userId);
    }

    @Test
    public void localTabListsSavedDevicesWithTheirImages() {
        String mac = "00:11:22:33:44:55";
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the preferences under the same keys the Bluetooth wizard in AddDeviceTest writes.
        AppUtils.saveStringSetObject(mac, app, "local_device");
        AppUtils.saveObject("Boat", app, "device_mac_" + mac);
        AppUtils.saveObject("TD2107", app, "device_type_" + mac);
        start();
        tapTab(1);
        ListView local = view(R.id.lv_local_device);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals("Boat", rowText(local, 0, R.id.tv_name));
        // The image fetched for the TD2107 model is cached under device_image_ plus the MAC.
        Stands.waitFor("the model's image", () -> AppUtils.getObject(activity, "device_image_" + mac).equals(cloud.image("device-TD2107")));

        local.performItemClick(null, 0, 0);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Type 1 opens a saved local device by its MAC, unlike type 2 for the hotspot.
        assertEquals(1, main.getIntExtra("connectionType", 0));
        assertEquals(mac, main.getStringExtra("mac"));

        Stands.longPress(local, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_ok).performClick();
        // Deleting a local device needs no wait: the row and the saved set are both gone as soon
        // as OK is clicked.
        assertEquals(0, local.getAdapter().getCount());
        assertTrue(AppUtils.getStringSetObject(activity, "local_device").isEmpty());
    }

    @Test
    public void addButtonsAskForASignInOnlyForCloudDevices() {
        start();
        view(R.id.iv_add_device).performClick();
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        view(R.id.add_device).performClick();
        // Both cloud add buttons ask for sign-in, and the local one below does not.
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        tapTab(1);
        view(R.id.add_local_device).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddNewDeviceActivity.class.getName(), add.getComponent().getClassName());
        // The local add button opens the wizard on tab 1.
        assertEquals(1, add.getIntExtra("tabIndex", -1));
        controller.pause().stop().destroy();

        Stands.signIn(cloud, "demo");
        start();
        view(R.id.add_device).performClick();
        // Once signed in, the cloud add button opens the wizard on tab 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("tabIndex", -1));
        view(R.id.iv_add_device).performClick();
        assertEquals(AddNewDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void bannerHasAPageAndADotPerPhotoAndATapOpensTheLink() {
        start();
        ViewPager pager = view(R.id.vp_images);
        // One page per banner photo on the CloudServer.
        Stands.waitFor("the banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == cloud.bannerPhotos.size());
        assertEquals(cloud.bannerPhotos.size(), ((android.widget.LinearLayout) view(R.id.ll_bottom)).getChildCount());
        int shown = pager.getCurrentItem(); // a tap that catches a sliding carousel may settle it on another page
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A DOWN and an UP at the same point and time form a tap.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        String url = shadowOf(activity).getNextStartedActivity().getStringExtra("url");
        // The opened URL is the banner's detail link with "&cen=1&t=" appended, followed by a
        // varying value.
        assertTrue(url, url.startsWith(cloud.bannerDetails.get(shown) + "&cen=1&t="));
    }

    @Test
    public void noNetworkBannerWhenTheServerIsDownAndTheWifiDialog() {
        start();
        Stands.waitFor("the server answers", () -> view(R.id.ll_no_net).getVisibility() == View.GONE
                && view(R.id.vp_images).getVisibility() == View.VISIBLE);
        // Stopping the server makes the home replace the banner with the no-network panel.
        cloud.stop();
        Stands.waitFor("the no-network banner", () -> view(R.id.ll_no_net).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.vp_images).getVisibility());
        view(R.id.tv_set_wifi).performClick();
        assertEquals("com.android.settings.Settings$WifiSettingsActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapTab(1);
        view(R.id.add_local_device).performClick();
        // Sends back result 1100, the code the hotspot path returns, which with no network brings
        // up the Wi-Fi dialog.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 1100, null);
        Stands.waitFor("the Wi-Fi dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet: iConnect needs a network for cloud devices", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.bt_ok).performClick();
        // OK opens the system Wi-Fi picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void redDotUntilTheNewestNoticeIsRead() {
        Stands.signIn(cloud, "demo");
        start();
        // The dot shows while a newer notice than the last one read exists.
        Stands.waitFor("the red dot", () -> view(R.id.ivRedPoint).getVisibility() == View.VISIBLE);
        view(R.id.rv_message).performClick();
        Intent notices = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notices.getComponent().getClassName());
        view(R.id.navigation_mine).performClick();
        Stands.waitFor("Mine's notice dot", () -> view(R.id.tvMineNoticeCount) != null && view(R.id.tvMineNoticeCount).getVisibility() == View.VISIBLE);

        controller.pause();
        // Opening the notice screen with the same intent records notice 3, the newest, as read.
        Robolectric.buildActivity(NoticeActivity.class, notices).setup();
        Stands.waitFor("the newest notice read", () -> AppUtils.getInt(activity, "read_notice_id") == 3);
        controller.resume();
        // The dot becomes INVISIBLE rather than GONE.
        Stands.waitFor("no dot on Mine", () -> view(R.id.tvMineNoticeCount).getVisibility() == View.INVISIBLE);
        view(R.id.navigation_index).performClick();
        Stands.waitFor("no red dot", () -> view(R.id.ivRedPoint).getVisibility() == View.INVISIBLE);
    }
}
