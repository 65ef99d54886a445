/*
 * Drives the Mine tab of CloudActivity under Robolectric against the CloudServer from
 * Stands.cloud, acting as a user through clicks, typed text, dialogs and started-activity results.
 * It checks the server's records of users, codes and uploads. openMine builds the activity and
 * switches to Mine, and every test calls it, because tearDown destroys the controller without a
 * null check. Stands.signIn starts a test signed in, Stands.waitFor lets network replies land
 * before the asserts, and the server's holds map keeps replies back until a latch opens. Crash-log
 * counts taken before and after show that replies arriving after leaving the tab log no crash.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stubs.CloudServer;

/** The Mine tab (sign in and out, register, reset password, head image, card, language, version, update, links). */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    /**
     * Started in setUp and stopped in tearDown, so each test has its own server state.
     */
    private CloudServer cloud;
    private ActivityController<CloudActivity> controller;
    private CloudActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = Stands.cloud();
        // FileProvider keeps its roots in a static map; each Robolectric test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // controller is set only in openMine, so a test that never calls openMine fails here.
        controller.pause().stop().destroy();
        cloud.stop();
    }

    private void openMine() {
        controller = Robolectric.buildActivity(CloudActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.navigation_mine).performClick();
        // The wait ends once the head image view exists, which shows the Mine page is in place.
        Stands.waitFor("the Mine tab", () -> activity.findViewById(R.id.head_image) != null);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void waitToast(String text) {
        Stands.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private AlertDialog dialogAfterClick(int id) {
        view(id).performClick();
        // The click must open the dialog at once: the newest dialog is taken without waiting and
        // must be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps row {@code position} of a list dialog (its rows take the taps themselves). */
    private static void tapRow(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The row is built through the adapter with the list as parent, not taken from laid-out
        // children.
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void signInThenSignOutKeepsTheAdvert() {
        openMine();
        // The advert must already be in userinfo before sign-in, so the check after sign-out shows
        // sign-out left it there.
        Stands.waitFor("the kept advert", () -> !activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("advertise", "").isEmpty());
        View root = activity.getWindow().getDecorView();
        type(root, R.id.et_username, "demo");
        type(root, R.id.et_password, "123456");
        view(R.id.ll_login).performClick();
        waitToast("Logged in");
        assertEquals(View.VISIBLE, view(R.id.ll_login_in).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_no_login).getVisibility());
        assertEquals("demo", ((TextView) view(R.id.tv_login)).getText().toString());
        MyApplication app = (MyApplication) activity.getApplication();
        // Sign-in puts the user id on MyApplication and the token in the userinfo prefs, and both
        // must match the server's record for demo.
        assertEquals(cloud.user("demo").id, app.userId);
        assertEquals(cloud.user("demo").token, activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("token", ""));

        // The toast, a user id of 0 and the signed-out views are checked straight after the click,
        // with no wait.
        view(R.id.ll_logout).performClick();
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.userId);
        assertEquals(View.VISIBLE, view(R.id.ll_no_login).getVisibility());
        assertEquals("Sign in", ((TextView) view(R.id.tv_login)).getText().toString());
        // Only the token's removal is waited for; the advert must still hold the server's ad
        // image.
        Stands.waitFor("prefs written", () -> !activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).contains("token"));
        assertTrue(activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("advertise", "").contains(cloud.adImage));
    }

    @Test
    public void registerChecksTheFormThenMakesTheUser() {
        openMine();
        AlertDialog dialog = dialogAfterClick(R.id.ll_register);
        View root = dialog.getWindow().getDecorView();
        // With the form empty, the username check answers first.
        dialog.findViewById(R.id.bt_ok).performClick();
        assertEquals("Please enter the username", ShadowToast.getTextOfLatestToast());
        type(root, R.id.et_username, "sam");
        type(root, R.id.et_password, "pw1");
        type(root, R.id.et_confirm_password, "pw2");
        // Differing passwords are refused before any request, so the server has no user sam.
        dialog.findViewById(R.id.bt_ok).performClick();
        assertEquals("The two passwords differ", ShadowToast.getTextOfLatestToast());
        assertNull(cloud.user("sam"));

        type(root, R.id.et_confirm_password, "pw1");
        type(root, R.id.et_email, "sam@example.com");
        // Once the form is complete, the server creates sam with password pw1 and the dialog
        // closes.
        dialog.findViewById(R.id.bt_ok).performClick();
        waitToast("Registered");
        assertFalse(dialog.isShowing());
        assertEquals("pw1", cloud.user("sam").password);
    }

    @Test
    public void forgotPasswordSendsACodeCountsDownAndResets() throws Exception {
        // Counted before the screen opens, so the final check also catches a crash from the
        // countdown after leaving.
        int crashes = Stands.crashLogs();
        openMine();
        AlertDialog dialog = dialogAfterClick(R.id.forget_password);
        View root = dialog.getWindow().getDecorView();
        type(root, R.id.et_email, "demo@example.com");
        root.findViewById(R.id.code_back).performClick();
        waitToast("The code has been sent to your email");
        TextView label = root.findViewById(R.id.tv_get_code);
        // A label matching 5[0-8] shows the countdown has started ticking.
        Stands.waitFor("the countdown", () -> label.getText().toString().matches("5[0-8]"));
        // The code the server recorded is kept so it can be typed in, and also compared after a
        // second tap to show it was not replaced.
        String code = cloud.codes.get("demo@example.com");
        root.findViewById(R.id.code_back).performClick(); // 倒计时中：不再发送
        assertEquals(code, cloud.codes.get("demo@example.com"));

        type(root, R.id.et_code, code);
        type(root, R.id.et_password, "newpw");
        type(root, R.id.et_confirm_password, "other");
        // A mismatched confirmation is refused with a toast before the reset request.
        root.findViewById(R.id.bt_ok).performClick();
        assertEquals("The two passwords differ", ShadowToast.getTextOfLatestToast());
        type(root, R.id.et_confirm_password, "newpw");
        root.findViewById(R.id.bt_ok).performClick();
        waitToast("Password reset");
        assertFalse(dialog.isShowing());
        assertEquals("newpw", cloud.user("demo").password);

        view(R.id.navigation_index).performClick(); // 倒计时中离开
        shadowOf(Looper.getMainLooper()).idle();
        // 1.5 s gives the countdown time to run on after the tab is gone, and the crash count must
        // not change.
        Thread.sleep(1500);
        assertEquals(crashes, Stands.crashLogs());
    }

    @Test
    public void repliesAfterLeavingTheTabAreDropped() throws Exception {
        Stands.signIn(cloud, "demo");
        int crashes = Stands.crashLogs();
        // One latch holds the replies to these five calls, so each request made below stays
        // unanswered until the tab has been left.
        CountDownLatch hold = new CountDownLatch(1);
        for (String api : new String[]{"app/myInfo", "app/businessCard", "app/getCode", "app/forget", "app/uploadHeadImage"}) {
            cloud.holds.put(api, hold);
        }
        openMine();
        // Each action below starts one held call: the card, a head-image upload from a picked
        // file, a code request and a reset, and cancel then closes the dialog.
        view(R.id.ll_telephone).performClick();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow(dialogAfterClick(R.id.head_image), 1);
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AlertDialog dialog = dialogAfterClick(R.id.forget_password);
        View root = dialog.getWindow().getDecorView();
        type(root, R.id.et_email, "demo@example.com");
        type(root, R.id.et_password, "newpw");
        type(root, R.id.et_confirm_password, "newpw");
        root.findViewById(R.id.code_back).performClick();
        root.findViewById(R.id.bt_ok).performClick();
        root.findViewById(R.id.bt_cancel).performClick();

        // The tab is left first, and only then does the latch release every held reply;
        // Stands.settle and an idle let those replies run, and the crash count must stay the same.
        view(R.id.navigation_index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        Stands.settle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(crashes, Stands.crashLogs());
    }

    @Test
    public void headImageIsShownAndChangedFromTheGalleryOrTheCamera() throws Exception {
        Stands.signIn(cloud, "demo");
        openMine();
        ImageView head = view(R.id.head_image);
        // A GradientDrawable does not end the wait, so it needs a drawable of another kind, such
        // as a decoded image.
        Stands.waitFor("the head image", () -> head.getDrawable() != null && !(head.getDrawable() instanceof android.graphics.drawable.GradientDrawable));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Row 1 is the gallery, which needs read storage granted and must start ACTION_PICK for a
        // result.
        tapRow(dialogAfterClick(R.id.head_image), 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        byte[] png;
        // Real image bytes come from the server's gallery url and are written to a cache file
        // whose file uri is returned as the picked image.
        try (InputStream in = new URL(cloud.image("gallery")).openStream()) {
            png = in.readAllBytes();
        }
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitToast("Uploaded");
        String url = cloud.user("demo").headImage;
        // The new url lies under /battery/upload/, and its last path segment keys the uploaded
        // bytes, which must equal the picked file's bytes unchanged.
        assertTrue(url, url.contains("/battery/upload/"));
        assertTrue(Arrays.equals(png, cloud.uploads.get(url.substring(url.lastIndexOf('/') + 1))));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Row 0 is the camera, and its capture intent must carry an EXTRA_OUTPUT uri from the
        // app's FileProvider authority.
        tapRow(dialogAfterClick(R.id.head_image), 0);
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        assertEquals("com.welvetra.iconnect.provider", ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The file the camera would write, image.jpg in the external pictures folder, is made by
        // hand before the result comes back with no data.
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.jpg").toPath(), png);
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        // The head image url must move on from the gallery upload's url.
        Stands.waitFor("the second upload", () -> !url.equals(cloud.user("demo").headImage));
        String shotUrl = cloud.user("demo").headImage;
        byte[] jpeg = cloud.uploads.get(shotUrl.substring(shotUrl.lastIndexOf('/') + 1));
        assertEquals(0xD8, jpeg[1] & 0xFF); // 压缩成 JPEG
        Stands.waitFor("the new head image", () -> head.getDrawable() != null);
    }

    @Test
    public void businessCardAndLanguage() {
        Stands.signIn(cloud, "demo");
        openMine();
        view(R.id.ll_telephone).performClick();
        // The card dialog opens only once its reply arrives, so the test waits for it and then for
        // its image.
        Stands.waitFor("the card dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ImageView card = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iv_telephone);
        Stands.waitFor("the card image", () -> card.getDrawable() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Row 0 of the language dialog stores lang 1 and recreates the activity: the controller
        // then holds a new instance whose toolbar title is the Chinese text for Mine.
        tapRow(dialogAfterClick(R.id.ll_language), 0);
        assertEquals(1, AppUtils.getInt(activity, "lang"));
        Stands.waitFor("the screen again in Chinese", () -> controller.get() != activity
                && "我的".equals(((TextView) controller.get().findViewById(R.id.toolbar_title)).getText().toString()));
    }

    @Test
    public void versionLabelAndUpdateCheck() {
        openMine();
        // The version label is checked before any update request.
        assertEquals("V2.0", ((TextView) view(R.id.tv_version_title)).getText().toString());
        // appVersion is set inside synchronized (cloud) so the write is seen by whichever thread
        // answers the update check; equal to the app's 2.0, it yields the newest-version toast.
        synchronized (cloud) {
            cloud.appVersion = "2.0";
        }
        view(R.id.ll_update).performClick();
        waitToast("This is the newest version");

        synchronized (cloud) {
            cloud.appVersion = "2.1";
        }
        // A higher server version opens the update dialog, and here its negative button starts the
        // download.
        view(R.id.ll_update).performClick();
        Stands.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available. Update now?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitToast("Downloading the update…");
        TextView label = view(R.id.tv_check_update);
        // The label must reach 100%, and then an intent with the APK MIME type must be started to
        // install it.
        Stands.waitFor("the download", () -> label.getText().toString().equals("Check for update 100%"));
        Stands.waitFor("the installer", () -> {
            Intent install = shadowOf(activity.getApplication()).peekNextStartedActivity();
            return install != null && "application/vnd.android.package-archive".equals(install.getType());
        });
    }

    @Test
    public void linksOpenTheirScreens() {
        openMine();
        // rows and screens are parallel arrays: each click must start the screen at the same
        // index.
        int[] rows = {R.id.ll_about_us, R.id.ll_introductions, R.id.ll_notice, R.id.ll_help_center};
        Class<?>[] screens = {AboutUsActivity.class, IntroductionsActivity.class, NoticeActivity.class, HelpCenterActivity.class};
        for (int i = 0; i < rows.length; i++) {
            view(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
