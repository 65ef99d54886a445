/*
 * Drives MainActivity under Robolectric against the DeviceServer from Stands.device, acting as a
 * user and checking view text, toasts and the device's registers. Each test opens the activity
 * through start with a connectionType extra: 2 for TCP, or 1 for Bluetooth with a MAC or null. It
 * then acts through the small helpers (tab, click, type, toast, confirm) and uses waitFor so
 * background reads land before it asserts. setUp clears the static parser state and scan list, and
 * tearDown takes the activity down before stopping the device.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welvetra.iconnect.Stands.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.TcpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;


import stubs.DeviceServer;

/** MainActivity's tabs against the controller stand-in, over TCP and over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Hardware address used both for the Bluetooth device handed to discover and for the
     * per-device keys the app saves, such as device_type_ followed by this value.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;
    private DeviceServer device;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Stands.radios();
        // A new device is made here and stopped in tearDown, so no test sees registers changed by
        // another.
        device = Stands.device(null);
        // the parser's state and the scan list are static: nothing left from an earlier test
        AnalysisUtils.curElements = new Elements();
        AnalysisUtils.sendTime = 0;
        MainActivity.mLeDeviceList.clear();
    }

    @After
    public void tearDown() {
        // controller stays null when a test never calls start, so the activity is taken through
        // pause, stop and destroy only if it was built.
        if (controller != null) controller.pause().stop().destroy();
        device.stop();
    }

    private void start(int connectionType, String mac) {
        // MainActivity reads these two extras on start: the tests pass 2 with no mac for TCP, and
        // 1 for Bluetooth, with MAC to link to that device or null to search first.
        Intent intent = new Intent(app, MainActivity.class).putExtra("connectionType", connectionType).putExtra("mac", mac);
        // setup runs create, start and resume, so the views exist when start returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    private void tab(int id) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(id);
        // The condition is always true, so this wait ends at its first check; it is there for what
        // waitFor runs around that check, not to wait on any state.
        waitFor("the tab", () -> true);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private void type(int id, String value) {
        ((EditText) main.findViewById(id)).setText(value);
    }

    private void toast(int id) {
        // The string itself is the wait's label, so a failed wait names the text that never became
        // the newest toast.
        waitFor(main.getString(id), () -> main.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void confirm() {
        // Clicks the newest dialog's positive button, then idles the main looper so that what the
        // click posted has run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pause a person takes between two actions (a finished read or save ends its timer thread within 1 s). */
    private static void aMoment() {
        // A one-element array lets the lambda change the count; the condition first holds on its
        // 61st check, so this wait lasts 60 rounds of waitFor.
        int[] ticks = {0};
        waitFor("a moment", () -> ++ticks[0] > 60);
    }

    private void connectOverTcp() {
        start(2, null);
        tab(R.id.navigation_person);
        click(R.id.bt_reconnect);
        // Every TCP test starts here, with the Person tab's reconnect pressed and the TcpClient
        // singleton reporting a link.
        waitFor("the TCP link", TcpClient.getInstance()::isConnect);
    }

    private void discover(BluetoothDevice bt) {
        // The broadcast goes out only once the adapter is discovering, so the app's search is
        // under way when the device is reported; the RSSI extra is a short.
        waitFor("the search", () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
    }

    private void back() {
        // The navigation icon is found by its type among the toolbar's children rather than by an
        // id.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        waitFor("back", () -> true);
    }

    @Test
    public void tabsShowTheirTitles() {
        start(2, null);
        // Control is the tab shown right after start.
        assertEquals(main.getString(R.string.title_control), text(R.id.toolbar_title));
        // Each row pairs a bottom-navigation item with the title it must put in the toolbar;
        // Control comes last, so switching back to the first tab is checked too.
        int[][] tabs = {{R.id.navigation_note, R.string.title_note}, {R.id.navigation_setting, R.string.title_setting},
                {R.id.navigation_person, R.string.title_person}, {R.id.navigation_control, R.string.title_control}};
        for (int[] t : tabs) {
            tab(t[0]);
            assertEquals(main.getString(t[1]), text(R.id.toolbar_title));
        }
    }

    @Test
    public void reconnectReachesTheDeviceOverTcpAndPersonShowsIt() {
        connectOverTcp();
        // The reconnect's toast is already the newest when connectOverTcp returns, so no wait is
        // needed here.
        assertEquals(main.getString(R.string.connect_device), ShadowToast.getTextOfLatestToast());
        click(R.id.bt_read);
        // The status, type and version are asserted only after the code has shown up from the
        // read.
        waitFor("the identity", () -> text(R.id.tv_code).equals("12345678"));
        assertEquals(main.getString(R.string.shebeiyilianjie), text(R.id.tv_device_status));
        assertEquals("TD2107", text(R.id.tv_device_type));
        assertEquals("201211", text(R.id.tv_version_code));
    }

    @Test
    public void connectsOverBluetoothToTheMacItWasOpenedFor() throws Exception {
        BluetoothDevice bt = Stands.bluetoothDevice(device, MAC, "SOLAR-BT");
        start(1, MAC);
        discover(bt);
        toast(R.string.bluetooth_conntected);
        // Both dashboard values and the device type cached under device_type_ plus MAC must appear
        // after the Bluetooth link is made, with no tap from the test.
        waitFor("the dashboard", () -> text(R.id.tv_battery_vol).equals("13.0") && text(R.id.tv_sunshine_vol).equals("18.5"));
        waitFor("the cached model", () -> AppUtils.getObject(main, "device_type_" + MAC).equals("TD2107"));
    }

    @Test
    public void controlShowsTheDeviceAndSwitchesTheLoad() {
        connectOverTcp();
        tab(R.id.navigation_control);
        waitFor("the dashboard", () -> text(R.id.tv_battery_vol).equals("13.0"));
        assertEquals("12", text(R.id.tv_sys_vol));
        assertEquals(main.getString(R.string.kaiqi), text(R.id.tv_load_status));
        assertEquals("3.5", text(R.id.tv_load_current));
        // Tapping the switch turns the load off: the label becomes guanbi, register 18 on the
        // device holds 0 and the load current shows 0.0.
        click(R.id.img_switch_white);
        waitFor("the load off", () -> text(R.id.tv_load_status).equals(main.getString(R.string.guanbi)));
        assertEquals(0, device.register(18));
        assertEquals("0.0", text(R.id.tv_load_current));
        // Reads of register 40 are counted before and after a pause; an equal count shows that the
        // dashboard's repeated refresh does not ask for the device type again.
        int identityReads = device.reads(40);
        aMoment();
        assertEquals("the device type is read once", identityReads, device.reads(40));
    }

    @Test
    public void settingReadsAndSavesWhatTheDeviceThenHolds() {
        connectOverTcp();
        tab(R.id.navigation_setting);
        // The form fills from the device when the tab opens; waiting on both fields means the
        // values are in before bt_read is pressed.
        waitFor("the values", () -> text(R.id.ed_floating_vol).equals("13.8") && text(R.id.ed_sys_vol).equals("12"));
        click(R.id.bt_read);
        toast(R.string.read_success);
        // Lets the read's timer thread end before the save starts.
        aMoment();
        type(R.id.ed_booster_vol, "14.6");
        type(R.id.ed_floating_vol, "13.9");
        type(R.id.ed_load_working_time, "10");
        click(R.id.bt_send);
        confirm();
        toast(R.string.save_success);
        // Voltages are stored in tenths: 13.9 typed into the floating field becomes 139 in
        // register 12, and 14.6 becomes 146 in register 13, while the working time 10 goes to
        // register 16 as is.
        assertEquals(139, device.register(12));
        assertEquals(146, device.register(13));
        assertEquals(10, device.register(16));

        aMoment();
        // Clearing toasts makes the next toast wait see only the second save's toast.
        ShadowToast.reset();
        ((Spinner) main.findViewById(R.id.sp_battery_type)).setSelection(2);
        click(R.id.bt_send);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getResources().getStringArray(R.array.battery_type_array)[2],
                ((TextView) dialog.findViewById(R.id.tv_battery_type)).getText().toString());
        confirm();
        toast(R.string.save_success);
        // Register 17 holds the chosen index 2, while register 12 still holds 139 from the first
        // save, so a second save keeps the earlier values.
        assertEquals(2, device.register(17));
        assertEquals(139, device.register(12));
    }

    @Test
    public void leavingSettingWhileAReadRunsCrashesNothing() {
        connectOverTcp();
        tab(R.id.navigation_setting);
        waitFor("the values", () -> text(R.id.ed_sys_vol).equals("12"));
        // The crash count is taken just before the read, so only crashes that follow leaving
        // mid-read change it.
        int crashes = Stands.crashLogs();
        click(R.id.bt_read);
        // Switching tabs right after bt_read leaves the read running while the Setting view goes
        // away.
        tab(R.id.navigation_person);
        aMoment();
        assertEquals(crashes, Stands.crashLogs());
    }

    @Test
    public void settingRefusesBadValues() {
        connectOverTcp();
        tab(R.id.navigation_setting);
        waitFor("the values", () -> text(R.id.ed_under_off_vol).equals("11.1") && text(R.id.ed_sys_vol).equals("12"));
        // Each row holds a field, a value it must refuse, the hint the toast must start with, and
        // the valid value put back afterwards so the next case fails only on its own field.
        // Examples are an empty working time, or a boost voltage of 13.9 where 14.4 was read.
        Object[][] cases = {{R.id.ed_load_working_time, "", R.string.hint_over_5, "12"},
                {R.id.ed_booster_vol, "13.9", R.string.hint_over_11, "14.4"},
                {R.id.ed_floating_vol, "13.0", R.string.hint_over_12, "13.8"},
                {R.id.ed_under_recovery_vol, "11.5", R.string.hint_over_13, "12.6"},
                {R.id.ed_booster_vol, "17.5", R.string.hint_over_14, "14.4"},
                {R.id.ed_under_off_vol, "7.5", R.string.hint_over_15, "11.1"}};
        for (Object[] c : cases) {
            type((int) c[0], (String) c[1]);
            click(R.id.bt_send);
            String shown = ShadowToast.getTextOfLatestToast();
            // startsWith, since the toast may add text after the hint; the toast itself is the
            // failure message.
            assertTrue(shown, shown.startsWith(main.getString((int) c[2])));
            type((int) c[0], (String) c[3]);
        }
        // No confirm dialog was ever opened, and register 15 still holds 111 (the 11.1 read at the
        // start), so no refused value reached the device.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(111, device.register(15));
    }

    @Test
    public void noteShowsTheCountersAndOpensTheEnergyHistory() {
        connectOverTcp();
        tab(R.id.navigation_note);
        waitFor("the counters", () -> text(R.id.tv_total_ele).equals("123.4KWH") && text(R.id.tv_run_days).equals("128"));
        assertEquals("142.6", text(R.id.tv_charge_ah));
        assertEquals("75.0", text(R.id.tv_discharge_ah));
        assertEquals("95", text(R.id.tv_charge_full_times));
        click(R.id.ll_total_ele);
        // Tapping the total-energy row opens a page inside the activity; the wait ends once its
        // list view exists.
        waitFor("the energy page", () -> main.findViewById(R.id.lv_ele) != null);
        assertEquals(main.getString(R.string.ele_count), text(R.id.toolbar_title));
        ListView days = main.findViewById(R.id.lv_ele);
        // Both the 60-day history and today's energy must arrive before rows are checked; row 0
        // shows 0.4KWH while the total stays at 123.4KWH.
        waitFor("the history", () -> days.getAdapter().getCount() == 60 && text(R.id.tv_today_ele).equals("0.46KWH"));
        View first = days.getAdapter().getView(0, null, days);
        assertEquals("0.4KWH", ((TextView) first.findViewById(R.id.tv_ele)).getText().toString());
        assertEquals("123.4KWH", text(R.id.tv_total_ele));
        // Back from the energy page must return to the Note title.
        back();
        assertEquals(main.getString(R.string.title_note), text(R.id.toolbar_title));
    }

    @Test
    public void personSearchesConnectsAndResets() throws Exception {
        BluetoothDevice bt = Stands.bluetoothDevice(device, MAC, "SOLAR-BT");
        start(1, null);
        tab(R.id.navigation_person);
        click(R.id.llSearch);
        // The progress bar is visible as soon as the search is tapped, before any device is found.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pg_progress).getVisibility());
        discover(bt);
        ListView list = main.findViewById(R.id.lv_device);
        waitFor("the found device", () -> list.getAdapter().getCount() == 1);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The progress bar hides only after the discovery-finished broadcast.
        waitFor("the search end", () -> main.findViewById(R.id.pg_progress).getVisibility() == View.GONE);
        // populateItems lays out the list's rows so that getChildAt(0) exists.
        shadowOf(list).populateItems();
        assertEquals("SOLAR-BT", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(0).performClick();
        waitFor("the identity", () -> text(R.id.tv_device_type).equals("TD2107"));
        // Once linked, the status shows the device name and MAC separated by a space.
        assertEquals("SOLAR-BT " + MAC, text(R.id.tv_device_status));

        // Register 12 is set to 140 first so the reset shows: after confirming, it goes back to
        // 138.
        device.setRegister(12, 140);
        click(R.id.bt_recover);
        confirm();
        waitFor("the factory values", () -> device.register(12) == 138);

        // The tap on the already-linked device plus one looper idle must take under one second, so
        // stopping the link does not block the main thread.
        long tap = System.nanoTime();
        list.getChildAt(0).performClick(); // the device again while linked: the link stops, and is made again later
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the screen froze", System.nanoTime() - tap < 1_000_000_000L);
    }

    @Test
    public void aSearchWithBluetoothOffLeavesTheNextSearchFree() {
        start(1, null);
        tab(R.id.navigation_person);
        toast(R.string.hint_ble_7); // the start's own first search (the init timer's reconnect) ends
        // Ending the start's own search lets the next search begin from a stopped state.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A search is tapped with the adapter off, and the idle runs what that tap posted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.llSearch);
        shadowOf(Looper.getMainLooper()).idle();
        // With the adapter back on, a new search must reach the same toast as the start's search,
        // which shows the failed search left nothing in its way.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowToast.reset();
        click(R.id.llSearch);
        toast(R.string.hint_ble_7);
    }

    @Test
    public void opensOnAPhoneWithoutBluetooth() {
        // The phone reports no Bluetooth; opening over TCP and waiting a moment must log no crash.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(2, null);
        aMoment();
        assertEquals(0, Stands.crashLogs());
    }

    @Test
    public void toolbarMenuRenamesAndForgetsTheDevice() {
        // A saved device type lets the test check that deleting the device empties it.
        AppUtils.saveObject("TD2107", app, "device_type_" + MAC);
        start(1, MAC);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_local_setting, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MAC, intent.getStringExtra("mac"));
        // The setting screen is built from that same intent, so it works on the same MAC.
        LocalDeviceSettingActivity setting = Robolectric.buildActivity(LocalDeviceSettingActivity.class, intent).setup().get();
        setting.findViewById(R.id.ll_name).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.et_device_name)).setText("Roof");
        rename.findViewById(R.id.bt_ok).performClick();
        // The new name is saved under device_mac_ plus the MAC.
        assertEquals("Roof", AppUtils.getObject(app, "device_mac_" + MAC));
        setting.findViewById(R.id.ll_delete_device).performClick();
        confirm();
        // Deleting answers with result code 1100 and leaves an empty device type under the MAC's
        // key.
        assertEquals(1100, shadowOf(setting).getResultCode());
        assertEquals("", AppUtils.getObject(app, "device_type_" + MAC));
        // Handing result 1100 back to MainActivity must make it finish.
        shadowOf(main).receiveResult(intent, 1100, null);
        assertTrue(main.isFinishing());
    }
}
