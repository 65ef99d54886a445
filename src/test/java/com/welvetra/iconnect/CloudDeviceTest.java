/*
 * Drives the cloud-device screens end to end under Robolectric against a stub cloud server. Each
 * test starts signed in as the demo user, opens the cloud home, waits for its two-row device list,
 * clicks the first row and builds the detail screen from the intent that click started. Tests then
 * act on the detail screen's control, note and setting pages, or on the settings, device-info,
 * network-info and energy screens it leads to. They check both the shown text and the stub
 * device's register array and fields. Every controller opened through open() goes into one list so
 * tear-down can close it before the stub server stops.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welvetra.iconnect.Stands.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.ui.control.ControlFragment;
import com.welvetra.iconnect.ui.note.NoteFragment;
import com.welvetra.iconnect.ui.setting.SettingFragment;
import com.welvetra.iconnect.utils.AnalysisUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.CloudServer;

/** A cloud device opened from the device list (Garage, online), its pages and its settings screens. */
@RunWith(RobolectricTestRunner.class)
public class CloudDeviceTest {

    private CloudServer cloud;
    private CloudServer.Device garage;
    /**
     * Every controller opened by open(), in opening order: index 0 is the cloud home and index 1
     * the detail screen, then any later screens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The intent the detail screen started for the settings screen, kept so backToDetail can
     * answer that same request.
     */
    private Intent settingsIntent;
    /**
     * The detail screen under test; a test that recreates it must reassign this so page() reads
     * the new activity's fragments.
     */
    private DetailActivity detail;

    @Before
    public void setUp() {
        cloud = Stands.cloud();
        Stands.signIn(cloud, "demo");
        // Resets the shared static element holder so values read in an earlier test cannot satisfy
        // the assertions on it here.
        AnalysisUtils.curElements = new Elements();
        // The stub device the test body reads and writes, found by its MAC, to compare with what
        // the screens show.
        garage = cloud.devicesByMac.get("b8:c3:85:9e:00:02");
        CloudActivity home = open(CloudActivity.class, null);
        ListView list = home.findViewById(R.id.lv_device);
        // The list fills after the screen opens, so clicking before both rows arrive would find no
        // row to click.
        waitFor("the device list", () -> list.getAdapter().getCount() == 2);
        // Row 0 is the Garage device, as the title check in the control test confirms.
        list.performItemClick(null, 0, 0);
        // Takes the intent the click started, then pauses and stops the home as Android would when
        // another screen covers it, before the detail screen is built from that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        screens.get(0).pause().stop();
        detail = open(DetailActivity.class, intent);
    }

    @After
    public void tearDown() {
        // Closes every opened screen in opening order, then stops the stub server.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        cloud.stop();
    }

    /**
     * Builds the activity with the given intent (null for a plain launch), runs setup to bring it
     * to the resumed state, and records the controller for tear-down.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /**
     * Returns the view of the detail screen's first attached fragment of the given class, or fails
     * with an AssertionError naming the class when none matches.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type);
    }

    /**
     * Reads the view's current text as a String; the cast fails if the id does not belong to a
     * TextView or subclass.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so ids in the toolbar as well as in any fragment are found.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * Waits until the most recent toast has exactly this text; an earlier toast with the same text
     * already satisfies it at once.
     */
    private static void toast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks the tab's own view at that position: the tests use 1 for the note page and 2 for the
     * setting page.
     */
    private void tab(int position) {
        ((TabLayout) detail.findViewById(R.id.tabLayout)).getTabAt(position).view.performClick();
        // The condition is always true, so this call serves only to run waitFor's own step once
        // before the caller looks up the page.
        waitFor("the page", () -> true);
    }

    /**
     * Reads one register under the server's lock, the same lock every direct write in these tests
     * takes.
     */
    private int reg(int index) {
        synchronized (cloud) {
            return garage.regs[index];
        }
    }

    /**
     * Opens settings from the detail screen: the intent is taken from the started-for-result
     * record, checked equal to the plain started record, kept for backToDetail and used to build
     * the screen.
     */
    private SettingActivity settings() {
        detail.findViewById(R.id.iv_setting).performClick();
        settingsIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(settingsIntent, shadowOf(detail).getNextStartedActivity());
        return open(SettingActivity.class, settingsIntent);
    }

    /**
     * Delivers the settings screen's current result code and data to the detail screen as the
     * answer to the kept request; it is also called while settings is still open, so the detail
     * screen sees whatever result has been set so far.
     */
    private void backToDetail(SettingActivity s) {
        shadowOf(detail).receiveResult(settingsIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    @Test
    public void controlPageShowsTheLiveValuesAndSwitchesTheLoad() {
        View control = page(ControlFragment.class);
        assertEquals("Garage", text(detail, R.id.toolbar_title));
        // Waits on two fields at once so both are filled before the one-shot assertions that
        // follow.
        waitFor("live values", () -> text(control, R.id.tv_battery_vol).equals("26.2") && text(control, R.id.tv_load_status).equals("On"));
        assertEquals("37.2", text(control, R.id.tv_sunshine_vol));
        // Tapping the switch while the load is on turns it off: the status reads Off, register 18
        // drops to 0 and the shown load current to 0.0.
        control.findViewById(R.id.img_switch_white).performClick();
        waitFor("the load off", () -> text(control, R.id.tv_load_status).equals("Off"));
        assertEquals(0, reg(18));
        assertEquals("0.0", text(control, R.id.tv_load_current));
    }

    @Test
    public void notePageShowsTheCounters() {
        tab(1);
        View note = page(NoteFragment.class);
        // Only the first counter is waited for; the rest are asserted at once, so they must arrive
        // together with it.
        waitFor("the counters", () -> text(note, R.id.tv_charge_ah).equals("142.6"));
        assertEquals("75.0", text(note, R.id.tv_discharge_ah));
        assertEquals("128", text(note, R.id.tv_run_days));
        assertEquals("2", text(note, R.id.tv_under_vol_times));
        assertEquals("95", text(note, R.id.tv_charge_full_times));
        assertEquals("123.4KWH", text(note, R.id.tv_total_ele));
    }

    @Test
    public void settingPageReadsRefusesBadValuesAndSaves() {
        tab(2);
        View setting = page(SettingFragment.class);
        waitFor("the settings", () -> text(setting, R.id.ed_booster_vol).equals("28.8"));
        assertEquals("24", text(setting, R.id.ed_sys_vol));
        // 27.8 is below the float voltage, so the send is refused with a toast; the field is set
        // back to 28.8 before the next check.
        type(setting, R.id.ed_booster_vol, "27.8");
        setting.findViewById(R.id.bt_send).performClick();
        assertEquals("Boost voltage must not be below float voltage", ShadowToast.getTextOfLatestToast());
        type(setting, R.id.ed_booster_vol, "28.8");
        // 15 lies under the 16.0 minimum the refusal message reports, so this send is refused as
        // well.
        type(setting, R.id.ed_under_off_vol, "15");
        setting.findViewById(R.id.bt_send).performClick();
        assertEquals("Cut-off voltage out of range\nMin: 16.0 Max: 24.2", ShadowToast.getTextOfLatestToast());

        // Written under the server lock; the register holds tenths, so 220 should show as 22.0
        // once the read completes.
        synchronized (cloud) {
            garage.regs[15] = 220; // changed on the device itself: a read shows it
        }
        setting.findViewById(R.id.bt_read).performClick();
        toast("Read succeeded");
        waitFor("the read value", () -> text(setting, R.id.ed_under_off_vol).equals("22.0"));
        // The read also refills the shared static element holder, checked here against the stub
        // device's values.
        assertEquals("20000", AnalysisUtils.curElements.getChargeAhLow16());
        assertEquals("5678", AnalysisUtils.curElements.getCodeLow16());
        // Waits on wall-clock time rather than on the looper, since the read's timer thread runs
        // in real time, a little over 1.2 s here.
        long t = System.currentTimeMillis();
        waitFor("a moment (the read's timer thread ends)", () -> System.currentTimeMillis() - t > 1200);

        // Only the float value changes, so the confirm dialog hides the boost row and shows the
        // new float value.
        type(setting, R.id.ed_floating_vol, "28.0");
        setting.findViewById(R.id.bt_send).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, confirm.findViewById(R.id.ll_booster_vol).getVisibility());
        assertEquals("28.0", text(confirm.getWindow().getDecorView(), R.id.tv_floating_vol));
        // Confirming saves in tenths: 28.0 becomes 280 in register 12, while register 13 keeps the
        // boost at 288.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Saved");
        assertEquals(280, reg(12));
        assertEquals(288, reg(13));
    }

    @Test
    public void aRecreatedDetailScreenStillWorksOnTheCloudDevice() {
        // Index 1 is the detail screen's controller; recreate swaps in a new activity, so the
        // field is refreshed before page() is used.
        screens.get(1).recreate();
        detail = (DetailActivity) screens.get(1).get();
        page(ControlFragment.class).findViewById(R.id.img_switch_white).performClick();
        // Waits on the stub register rather than on the screen, showing the recreated screen still
        // reaches the device.
        waitFor("the load off", () -> reg(18) == 0);
        tab(2);
        View setting = page(SettingFragment.class);
        waitFor("the settings", () -> text(setting, R.id.ed_booster_vol).equals("28.8"));
        type(setting, R.id.ed_floating_vol, "28.0");
        setting.findViewById(R.id.bt_send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the saved value", () -> reg(12) == 280);
        tab(1);
        page(NoteFragment.class).findViewById(R.id.ll_total_ele).performClick();
        // The energy row starts a screen carrying the stub device's id; reading the default 0
        // would mean the extra was lost.
        assertEquals(garage.id, shadowOf(detail).getNextStartedActivity().getIntExtra("deviceId", 0));
    }

    @Test
    public void settingsRenameMoveTheDeviceAndDeleteIt() {
        SettingActivity s = settings();
        Spinner groups = s.findViewById(R.id.sp_group);
        // The spinner is filled with three groups from the server; picking index 1 moves the
        // device, later matched to the group named Home.
        waitFor("the groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 3);
        groups.setSelection(1);
        toast("Device moved");
        // Only the group changed, so the detail title stays Garage.
        backToDetail(s);
        assertEquals("Garage", text(detail, R.id.toolbar_title));

        s.findViewById(R.id.ll_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Garage roof 2 has 13 characters, over the 10 allowed, so a toast refuses it and the
        // dialog stays open for another try.
        type(dialog.getWindow().getDecorView(), R.id.et_device_name, "Garage roof 2");
        dialog.findViewById(R.id.bt_ok).performClick();
        assertEquals("The name may have at most 10 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog.getWindow().getDecorView(), R.id.et_device_name, "Shed");
        dialog.findViewById(R.id.bt_ok).performClick();
        waitFor("the new name", () -> text(s, R.id.tv_device_name).equals("Shed"));
        backToDetail(s);
        assertEquals("Shed", text(detail, R.id.toolbar_title));
        // Confirms both the rename and the move reached the server's record, not only the screens.
        synchronized (cloud) {
            assertEquals("Shed", garage.name);
            assertEquals(cloud.groups.stream().filter(g -> g.name.equals("Home")).findFirst().get().id, garage.groupId);
        }

        // Deleting ends settings with result code 8888; handing that result to the detail screen
        // makes it finish too, and the stub device is left with userId 0.
        s.findViewById(R.id.ll_delete_device).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the settings closed", s::isFinishing);
        assertEquals(8888, shadowOf(s).getResultCode());
        backToDetail(s);
        assertTrue(detail.isFinishing());
        assertEquals(0, garage.userId);
    }

    @Test
    public void settingsOpenTheManualAndUpdateTheFirmware() {
        SettingActivity s = settings();
        // The click is repeated inside the wait until a start is queued; peek leaves that start in
        // place for the get below.
        waitFor("the manual", () -> {
            s.findViewById(R.id.ll_device_instruction).performClick();
            return shadowOf(s).peekNextStartedActivity() != null;
        });
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The URL is the stub page for the model followed by &cen=1&t= and a trailing value, so
        // only that prefix is compared.
        assertTrue(web.getStringExtra("url").startsWith(cloud.page("manual-TD2107", "TD2107 manual") + "&cen=1&t="));
        assertEquals("Device manual", web.getStringExtra("title"));

        // The update dialog opens on its first step; OK runs it until the fifth step shows at 90%,
        // after which the dialog closes by itself.
        s.findViewById(R.id.ll_update).performClick();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, update.findViewById(R.id.ll_update1).getVisibility());
        update.findViewById(R.id.bt_ok).performClick();
        waitFor("the update done", () -> update.findViewById(R.id.ll_update5).getVisibility() == View.VISIBLE);
        assertEquals("Updating 90%", text(update.getWindow().getDecorView(), R.id.tv_update));
        waitFor("the dialog closed", () -> !update.isShowing());
    }

    @Test
    public void deviceInfoShowsModelVersionAndCodeReadsAndResets() {
        SettingActivity s = settings();
        s.findViewById(R.id.ll_info).performClick();
        // Built from the intent the info row started, so it gets whatever extras the settings
        // screen put there.
        DeviceInfoActivity info = open(DeviceInfoActivity.class, shadowOf(s).getNextStartedActivity());
        assertEquals(garage.mac, text(info, R.id.tv_mac));
        waitFor("model and version", () -> text(info, R.id.tv_device_type).equals("TD2107") && text(info, R.id.tv_version_code).equals("201211"));
        assertEquals("12345678", text(info, R.id.tv_code));

        // Changes the firmware version and register 12 so the read and the factory reset can each
        // be seen to take effect.
        synchronized (cloud) {
            garage.versionCode = "201305"; // new firmware
            garage.regs[12] = 250;
        }
        info.findViewById(R.id.bt_read).performClick();
        waitFor("the new version", () -> text(info, R.id.tv_version_code).equals("201305"));
        info.findViewById(R.id.bt_recover).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so the confirm button's handler acts, then waits for
        // register 12 to go from 250 to 276.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the factory settings", () -> reg(12) == 276);
    }

    @Test
    public void netInfoShowsTheDevicesNetwork() {
        SettingActivity s = settings();
        s.findViewById(R.id.ll_net_info).performClick();
        NetInfoActivity net = open(NetInfoActivity.class, shadowOf(s).getNextStartedActivity());
        assertEquals("HomeWiFi", text(net, R.id.tv_wifi_name));
        assertEquals(garage.ipAddress, text(net, R.id.tv_ip_address));
        // The non-empty check keeps the equality above from passing with two empty strings.
        assertFalse(garage.ipAddress.isEmpty());
        assertEquals(garage.mac, text(net, R.id.tv_mac));
    }

    @Test
    public void energyScreenShowsTotalAndTodaysEnergy() {
        tab(1);
        page(NoteFragment.class).findViewById(R.id.ll_total_ele).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(garage.id, intent.getIntExtra("deviceId", 0));
        EleActivity ele = open(EleActivity.class, intent);
        // The total matches the note page's 123.4KWH figure; today's energy comes from the same
        // stub device.
        waitFor("the energy", () -> text(ele, R.id.tv_total_ele).equals("123.4KWH"));
        assertEquals("0.456KWH", text(ele, R.id.tv_today_ele));
    }
}
