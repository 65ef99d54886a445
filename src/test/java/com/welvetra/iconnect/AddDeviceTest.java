/*
 * Drives the add-device screens through Robolectric against a CloudServer and a DeviceServer built
 * by the Stands helpers. setUp signs in, gives the phone a gateway and two scan results, and joins
 * the home network. The tests then click through the wizards and check the servers, preferences,
 * toasts and started intents. Every controller opened goes into screens, and tearDown destroys it.
 * homeLists reuses the home controller that fromHome created, so fromHome must run first in any
 * test that calls it.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welvetra.iconnect.Stands.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import stubs.CloudServer;
import stubs.DeviceServer;

/** Adding a device by its hotspot, Bluetooth or ESP-Touch, with the phone's Wi-Fi and Bluetooth from Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * The home network's BSSID. The device's hotspot is joined with device.mac() as its BSSID, and
     * the cloud test expects that address to be shown as the device address.
     */
    private static final String ROUTER_BSSID = "02:1a:11:f0:00:01";
    private Application app;
    private CloudServer cloud;
    private DeviceServer device;
    private WifiManager wifi;
    /**
     * Set only by fromHome and read by homeLists. It stays null in tests that open the wizard
     * directly.
     */
    private ActivityController<CloudActivity> home;
    /**
     * Collects every controller so that tearDown can destroy them all, including those opened by
     * helpers.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Stands.radios();
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool()); // an unanswered ESP-Touch blocks no later task
        cloud = Stands.cloud();
        device = Stands.device(cloud);
        // Signing in before any screen is built lets the cloud tab start in the signed-in state.
        Stands.signIn(cloud, "demo");
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // WifiUtil reads the least significant byte as the first octet, so the bytes are stored in
        // reverse order.
        dhcp.gateway = 0x0104A8C0; // 192.168.4.1, the device's hotspot
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Each test expects only one of these two networks in the device scan list, the one named
        // LDSOLAR-W01.
        shadowOf(wifi).setScanResults(List.of(scanResult("HomeWiFi"), scanResult("LDSOLAR-W01")));
        // Joining last means the network-change broadcast goes out after the DHCP and scan shadows
        // are set.
        joinWifi("HomeWiFi", ROUTER_BSSID);
    }

    @After
    public void tearDown() {
        // Screens are torn down before the servers stop.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        device.stop();
        cloud.stop();
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // 2437 MHz lies in the 2.4 GHz band, the same frequency joinWifi reports.
        r.frequency = 2437;
        return r;
    }

    /** The phone joins a 2.4 GHz network; the system announces it. */
    private void joinWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
        // Changing the shadow alone announces nothing. The broadcast is what lets open screens
        // notice the new connection info.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    private AddNewDeviceActivity addNew(int tabIndex) {
        return open(AddNewDeviceActivity.class, new Intent(app, AddNewDeviceActivity.class).putExtra("tabIndex", tabIndex));
    }

    /** The home screen's device tab (0 cloud, 1 local) and its add button, as a person starts the wizard. */
    private AddNewDeviceActivity fromHome(int tab, int button) {
        home = Robolectric.buildActivity(CloudActivity.class).setup();
        screens.add(home);
        ((TabLayout) home.get().findViewById(R.id.tabLayout)).getTabAt(tab).view.performClick();
        home.get().findViewById(button).performClick();
        // Replays the intent the home started for a result, so the wizard gets the same tabIndex
        // extra the home set.
        return open(AddNewDeviceActivity.class, shadowOf(home.get()).getNextStartedActivityForResult().intent);
    }

    /** Back on the home screen, the list shows a row named name. */
    private void homeLists(int listId, String name) {
        // Pausing and resuming makes the home load its lists again, which is how the newly added
        // row appears.
        home.pause().resume();
        ListView list = home.get().findViewById(listId);
        waitFor(name + " in the list", () -> row(list, name) != null);
    }

    /** The row of list whose tv_name reads name, or null. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so its texts reflect the
            // current data.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) return row;
        }
        // connect dereferences this result, so a missing row fails the test with a
        // NullPointerException.
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void toast(String text) {
        // Polls instead of asserting at once because toasts raised off the main thread are posted
        // through ToastUtil's handler.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the connect button of the scan list's row named name. */
    private static void connect(Activity a, String name) {
        row(a.findViewById(R.id.wifi_list_view), name).findViewById(R.id.bt_connect).performClick();
    }

    private static void waitRows(Activity a, int count) {
        ListView list = a.findViewById(R.id.wifi_list_view);
        // Scan rows arrive asynchronously, so the count is polled.
        waitFor(count + " scanned devices", () -> list.getAdapter().getCount() == count);
    }

    @Test
    public void cloudTabProvisionsTheDeviceThroughItsHotspotAndAddsItToTheCloudList() {
        AddNewDeviceActivity a = fromHome(0, R.id.add_device);
        assertTrue(shown(a, R.id.ll_step1));
        assertEquals("HomeWiFi", text(a, R.id.et_wifi));
        // An empty SSID should trigger the first validation toast.
        type(a, R.id.et_wifi, "");
        a.findViewById(R.id.bt_next).performClick();
        assertEquals(a.getString(R.string.input_wifi_name), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_wifi, "HomeWiFi");
        // With the SSID filled but the password empty, the password toast follows, so the SSID is
        // checked first.
        a.findViewById(R.id.bt_next).performClick();
        assertEquals(a.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_password, "secret12");
        ((CheckBox) a.findViewById(R.id.cb_remember)).setChecked(true);
        a.findViewById(R.id.bt_next).performClick();

        assertTrue(shown(a, R.id.ll_step2));
        waitRows(a, 1);
        connect(a, "LDSOLAR-W01");
        // The wizard sends the user to system Wi-Fi settings instead of joining the network
        // itself. The next line stands for the user doing the join.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        joinWifi("LDSOLAR-W01", device.mac());
        waitFor("next, on the device's hotspot", () -> shown(a, R.id.bt_next));
        a.findViewById(R.id.bt_next).performClick();
        assertTrue(shown(a, R.id.ll_step3));
        // Waits through the provisioning step until the naming step is shown.
        waitFor("the device online, then its name", () -> shown(a, R.id.ll_step5));
        // The device received the credentials typed in step 1.
        assertEquals("HomeWiFi", device.wifiSsid());
        assertEquals("secret12", device.wifiPassword());
        assertEquals(device.mac(), text(a, R.id.tv_address_select));

        a.findViewById(R.id.bt_next).performClick();
        assertEquals(a.getString(R.string.tig_enter_device_name), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_device_name, "SolarAttic1");
        a.findViewById(R.id.bt_next).performClick();
        // "SolarAttic1" (11 characters) is rejected and "Attic" (5) is accepted, so the length
        // limit lies between 5 and 10.
        assertEquals(a.getString(R.string.input_device_name_too_length), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_device_name, "Attic");
        a.findViewById(R.id.bt_next).performClick();
        toast("Device added");
        assertTrue(a.isFinishing());
        // The device is registered under the signed-in user with the Wi-Fi name it was given.
        CloudServer.Device added = cloud.devicesByMac.get(device.mac());
        assertEquals(cloud.user("demo").id, added.userId);
        assertEquals("HomeWiFi", added.wifiName);

        homeLists(R.id.lv_device, "Attic");

        // Rejoining home gives the new wizard the same SSID to look up the remembered password.
        joinWifi("HomeWiFi", ROUTER_BSSID);
        AddNewDeviceActivity again = addNew(0);
        assertEquals("secret12", text(again, R.id.et_password));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_remember)).isChecked());
    }

    @Test
    public void localTabOpensTheDeviceOverItsHotspot() {
        AddNewDeviceActivity a = fromHome(1, R.id.add_local_device);
        waitRows(a, 1);
        connect(a, "LDSOLAR-W01");
        assertTrue(shown(a, R.id.ll_local_connect));
        // Next stays disabled until the phone is on the device's hotspot.
        assertFalse(a.findViewById(R.id.bt_next2).isEnabled());
        joinWifi("LDSOLAR-W01", device.mac());
        waitFor("next, on the hotspot", () -> a.findViewById(R.id.bt_next2).isEnabled());
        a.findViewById(R.id.bt_next2).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Connection type 2 marks the hotspot path. A saved local device opens MainActivity with
        // 1.
        assertEquals(2, main.getIntExtra("connectionType", 0));
        // Result code 1100 goes back to the home screen. CloudActivityTest feeds the same code to
        // trigger its Wi-Fi dialog.
        assertEquals(1100, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void localTabKeepsABluetoothDeviceUnderItsName() throws Exception {
        BluetoothDevice bt = Stands.bluetoothDevice(device, "00:11:22:33:44:66", "LD-BT01");
        // An unrelated device with a non-matching name is broadcast alongside the real one.
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(speaker).setName("Speaker");

        AddNewDeviceActivity a = fromHome(1, R.id.add_local_device);
        waitRows(a, 1);
        // Bluetooth discovery starts as soon as the scan screen opens.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        for (BluetoothDevice d : new BluetoothDevice[]{bt, speaker}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        }
        // The count goes from 1 to 2, so only one of the two broadcast devices gets a row.
        waitRows(a, 2);
        connect(a, "LD-BT01");
        waitFor("the name step", () -> shown(a, R.id.ll_step7));
        // The name field starts with the Bluetooth name.
        assertEquals("LD-BT01", text(a, R.id.et_ble_name));
        type(a, R.id.et_ble_name, "");
        a.findViewById(R.id.bt_next).performClick();
        assertEquals(a.getString(R.string.please_input_device_name), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_ble_name, "Pump");
        a.findViewById(R.id.bt_next).performClick();
        assertTrue(a.isFinishing());
        // The name is stored under device_mac_ plus the address, the same key CloudActivityTest
        // seeds for its local list.
        assertEquals("Pump", AppUtils.getObject(app, "device_mac_" + bt.getAddress()));
        homeLists(R.id.lv_local_device, "Pump");
    }

    private void guide(Activity a, int id, String page) {
        a.findViewById(id).performClick();
        // The guide can start after the click returns. peekNextStartedActivity polls without
        // consuming the intent, which getNextStartedActivity then takes.
        waitFor("the guide", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Only the prefix is compared because the value after t= varies between runs. The URL is
        // the failure message.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(cloud.baseUrl() + "battery/page/" + page + "?from=app&cen=1&t="));
    }

    private static void helpCenter(Activity a) {
        // A password lets next advance to the step that shows the help link.
        type(a, R.id.et_password, "secret12");
        a.findViewById(R.id.bt_next).performClick();
        assertTrue(shown(a, R.id.tv_help));
        a.findViewById(R.id.tv_help).performClick();
        assertEquals(HelpCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpLinksOpenTheGuidesAndTheHelpCenter() {
        // Tab 0 opens the help-detail guide, while tab 1 and ESP-Touch open help-problem.
        AddNewDeviceActivity cloudTab = addNew(0);
        guide(cloudTab, R.id.iv_problem, "help-detail");
        helpCenter(cloudTab);
        guide(addNew(1), R.id.iv_problem, "help-problem");
        AddDeviceActivity espTouch = addDevice();
        guide(espTouch, R.id.tv_wifi_problem, "help-problem");
        helpCenter(espTouch);
    }

    private AddDeviceActivity addDevice() {
        AddDeviceActivity a = open(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class));
        // The broadcast from setUp went out before this screen existed, so it is sent again for
        // the new screen to read the Wi-Fi name.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor("the phone's Wi-Fi", () -> text(a, R.id.tv_wifi).length() > 0);
        return a;
    }

    private void nameAndAdd(AddDeviceActivity a, String name) {
        // The device is found asynchronously after the previous step.
        waitFor("the found device", () -> shown(a, R.id.ll_step4));
        assertEquals(device.mac(), text(a, R.id.tv_device_mac));
        type(a, R.id.et_device_name, name);
        a.findViewById(R.id.bt_next).performClick();
        toast("Device added");
        assertTrue(a.isFinishing());
        assertEquals(name, cloud.devicesByMac.get(device.mac()).name);
    }

    @Test
    public void espTouchFindsTheDeviceOnThePhonesWifiAndAddsIt() {
        AddDeviceActivity a = addDevice();
        assertEquals("HomeWiFi", text(a, R.id.tv_wifi));
        a.findViewById(R.id.bt_next).performClick();
        // Next with no password gives the password toast.
        assertEquals(a.getString(R.string.please_input_right_password), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_password, "secret12");
        a.findViewById(R.id.bt_next).performClick();
        assertTrue(shown(a, R.id.ll_step2));
        // Next stays disabled until ll_check is tapped.
        assertFalse(a.findViewById(R.id.bt_next).isEnabled());
        a.findViewById(R.id.ll_check).performClick();
        a.findViewById(R.id.bt_next).performClick();
        assertTrue(shown(a, R.id.ll_step3));
        nameAndAdd(a, "Shed");
        assertEquals("secret12", device.wifiPassword());
        // The ESP-Touch path records an IP address, while the hotspot path in the next test
        // records an empty one.
        assertEquals("127.0.0.1", cloud.devicesByMac.get(device.mac()).ipAddress);
        assertEquals("HomeWiFi", cloud.devicesByMac.get(device.mac()).wifiName);
    }

    @Test
    public void apModeSendsTheRouterToTheDeviceOverItsHotspotAndAddsIt() {
        joinWifi("LDSOLAR-W01", device.mac());
        TcpClient.getInstance().connectServer("192.168.4.1", 8080); // as the app does when it starts on the hotspot
        // The link must be up before the AP-match step is used.
        waitFor("the hotspot link", TcpClient.getInstance()::isConnect);
        AddDeviceActivity a = addDevice();
        a.findViewById(R.id.bt_ap_match).performClick();
        assertTrue(shown(a, R.id.ll_step7));
        type(a, R.id.et_wifi, "HomeWiFi");
        type(a, R.id.et_password2, "secret12");
        a.findViewById(R.id.ll_check_ap).performClick();
        a.findViewById(R.id.bt_next).performClick();
        // nameAndAdd also checks that the shown MAC is the device's and that the cloud stored the
        // name.
        nameAndAdd(a, "Barn");
        assertEquals("HomeWiFi", device.wifiSsid());
        assertEquals("", cloud.devicesByMac.get(device.mac()).ipAddress);
    }
}
