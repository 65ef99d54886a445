/*
 * Drives the design tab of CloudActivity under Robolectric with native graphics: the battery and
 * controller designs, which send inputs to the server and show a result, the product designer,
 * which places logos and texts over a model picture, and PdfActivity. setUp turns on real spinner
 * selection, starts the server, builds the activity, opens the design tab and waits for the
 * battery form. tearDown undoes those steps. Gestures are built from raw MotionEvents, while popup
 * menus, dialogs and toasts are reached through Robolectric shadows. One test holds server replies
 * on a latch, leaves the tab and checks that the late replies write no crash log.
 */
package com.welvetra.iconnect.ui.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvetra.iconnect.CloudActivity;
import com.welvetra.iconnect.DesignDetailActivity;
import com.welvetra.iconnect.PdfActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.Stands;
import com.welvetra.iconnect.WebActivity;
import com.welvetra.iconnect.ui.LogoRectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.CloudServer;

/** The design tab (battery, controller, product designs), the design summary and the PDF viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignTest {

    private CloudServer cloud;
    private ActivityController<CloudActivity> controller;
    private CloudActivity activity;

    @Before
    public void setUp() {
        // Must be set before the activity inflates any spinner, or the spinners keep Robolectric's
        // default selection handling.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a pick fires the listener once, at layout
        cloud = Stands.cloud();
        controller = Robolectric.buildActivity(CloudActivity.class).setup();
        activity = controller.get();
        // Opens the design tab through its bottom-navigation item.
        activity.findViewById(R.id.navigation_design).performClick();
        // Only the battery form has et_single_power, so its presence shows that this form is up.
        Stands.waitFor("the battery design", () -> activity.findViewById(R.id.et_single_power) != null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        cloud.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void spinnerAndTextSwitchTheDesigns() {
        // The spinner picks between the battery and controller designs, and the text switches to
        // the product design.
        Spinner spinner = activity.findViewById(R.id.spinner_design);
        TextView product = activity.findViewById(R.id.text_design);
        assertEquals("Design", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        spinner.setSelection(1);
        Stands.waitFor("the controller design", () -> activity.findViewById(R.id.spinner_system_voltage) != null);
        // Switching to the controller design removes the battery form.
        assertNull(activity.findViewById(R.id.et_single_power));
        product.performClick();
        Stands.waitFor("the product design", () -> activity.findViewById(R.id.sbZoom) != null);
        // The active switch is tinted with the first value and the idle one with the second.
        assertEquals(0xff1a82e8, product.getBackgroundTintList().getDefaultColor());
        // Position 1 is already selected here, yet selecting it again is expected to bring back
        // the controller design.
        spinner.setSelection(1);
        Stands.waitFor("the controller design again", () -> activity.findViewById(R.id.spinner_system_voltage) != null);
        assertEquals(0xff1a82e8, spinner.getBackgroundTintList().getDefaultColor());
        assertEquals(0xffc0c0bf, product.getBackgroundTintList().getDefaultColor());
    }

    /** Opens the Vmp menu by its icon and taps the entry at position. */
    private void pickVmp(int position) {
        // The Vmp icon opens a popup menu in a window of its own.
        activity.findViewById(R.id.iv_vmp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the window added last, so its ListView is taken from the last view the
        // window manager holds.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        // Clicks the row at position.
        menu.performItemClick(menu.getChildAt(position), position, position);
        // Idles so that the menu's click handling and its dismissal run before the test reads the
        // form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first, v included, and returns the first view of the type, or null if there
     * is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void batteryDesignOpensTheSummaryAndItsLink() {
        // Panel power 100, the first Vmp entry, parallel count position 1 and load 50 make a
        // design the server accepts.
        type(R.id.et_single_power, "100");
        pickVmp(0);
        ((Spinner) activity.findViewById(R.id.sp_parallel_num)).setSelection(1);
        type(R.id.et_load_power, "50");
        activity.findViewById(R.id.start_design).performClick();
        // Waits for start_design to start DesignDetailActivity, then builds that screen from the
        // same intent.
        Intent next = waitForStarted(DesignDetailActivity.class);
        DesignDetailActivity detail = Robolectric.buildActivity(DesignDetailActivity.class, next).setup().get();
        assertEquals("PWM-30A", text(detail, R.id.tv_controller_model));
        assertEquals("18.0V--22.5V", text(detail, R.id.tv_vmp_scope));
        assertEquals("200W", text(detail, R.id.tv_pv_power));
        assertEquals("50W", text(detail, R.id.tv_dc_load_power));
        // The summary fields are expected to show the server's result as sent.
        assertEquals("12V 67AH", text(detail, R.id.tv_battery_capacity));
        assertEquals("100W", text(detail, R.id.tv_dc_ac_power));
        ImageView picture = detail.findViewById(R.id.iv_design);
        // The controller picture loads after the text, so the test waits for it.
        Stands.waitFor("the controller picture", () -> picture.getDrawable() != null);
        detail.findViewById(R.id.tv_detail).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The page link carries the model and the system voltage, 12 here, and only the part
        // before the varying t value is checked.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(cloud.baseUrl() + "battery/page/design-battery-PWM-30A-12?from=app&cen=1&t="));
    }

    @Test
    public void batteryDesignNeedsPowerVmpAndLoadAndAFittingVoltage() {
        // The checks run in order: panel power first, then Vmp, then load.
        activity.findViewById(R.id.start_design).performClick();
        assertEquals("Please enter the panel power", ShadowToast.getTextOfLatestToast());
        type(R.id.et_single_power, "100");
        // The third Vmp entry fills in 36.
        pickVmp(2);
        assertEquals("36", ((EditText) activity.findViewById(R.id.et_vmp)).getText().toString());
        // The fourth entry is expected to leave no usable Vmp, so the form stops at the Vmp check.
        pickVmp(3);
        activity.findViewById(R.id.start_design).performClick();
        assertEquals("Please enter the Vmp", ShadowToast.getTextOfLatestToast());
        // The second entry gives a Vmp, so the next missing field is the load.
        pickVmp(1);
        activity.findViewById(R.id.start_design).performClick();
        assertEquals("Please enter the load power", ShadowToast.getTextOfLatestToast());
        type(R.id.et_load_power, "50");
        activity.findViewById(R.id.start_design).performClick();
        // With these inputs the server is expected to refuse the design, and the app shows the
        // server's message.
        Stands.waitFor("the server's refusal", () -> "The panel voltage does not suit the system voltage".equals(ShadowToast.getTextOfLatestToast()));
        // A refused design must not open the summary.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void controllerDesignShowsTheResultAndPictureOfAModelAndVoltage() {
        ((Spinner) activity.findViewById(R.id.spinner_design)).setSelection(1);
        Stands.waitFor("the first model's result", () -> activity.findViewById(R.id.rv_design) != null
                && activity.findViewById(R.id.rv_design).getVisibility() == View.VISIBLE);
        assertEquals("PWM-10A", text(activity, R.id.tv_controller_model));
        assertEquals("14.4V--24.0V", text(activity, R.id.tv_vmp_scope));
        assertEquals("12V 80AH", text(activity, R.id.tv_battery_capacity));
        ImageView picture = activity.findViewById(R.id.iv_design);
        // Waits until the picture has been laid out as well as loaded.
        Stands.waitFor("the model's picture", () -> picture.getDrawable() != null && picture.getWidth() > 0);
        ((Spinner) activity.findViewById(R.id.spinner_controller)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.spinner_system_voltage)).setSelection(2);
        activity.findViewById(R.id.start_design).performClick();
        // Waits for the new model name, because the previous result stays on screen until the
        // reply lands.
        Stands.waitFor("the new result", () -> text(activity, R.id.tv_controller_model).equals("MPPT-40A")
                && activity.findViewById(R.id.rv_design).getVisibility() == View.VISIBLE);
        assertEquals("1920W", text(activity, R.id.tv_pv_power));
        assertEquals("48V 320AH", text(activity, R.id.tv_battery_capacity));
        activity.findViewById(R.id.tv_detail).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        // The link carries model MPPT-40A and voltage 48.
        assertTrue(web.getStringExtra("url").startsWith(cloud.baseUrl() + "battery/page/design-controller-MPPT-40A-48?from=app&cen=1&t="));
    }

    /**
     * Opens the product designer and waits until the model's background picture has arrived.
     */
    private void openProduct() {
        activity.findViewById(R.id.text_design).performClick();
        Stands.waitFor("the model's background", () -> activity.findViewById(R.id.iv_bg) != null
                && ((ImageView) activity.findViewById(R.id.iv_bg)).getDrawable() != null);
    }

    /**
     * A down, one move and an up, all with the same timestamp; when the start and end points are
     * equal, it is a tap.
     */
    private static void drag(View v, float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Two taps with no time between them, so they fall within the double-tap window.
     */
    private static void tapTwice(View v, float x, float y) {
        drag(v, x, y, x, y);
        drag(v, x, y, x, y);
    }

    /**
     * Idles after the click, so that the dialog's listener and its dismissal have run.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a w x h picture from the gallery as the logo. */
    private LogoRectView pickLogo(int w, int h) {
        Bitmap picked = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // add_logo is expected to start an ACTION_PICK for a result.
        activity.findViewById(R.id.add_logo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the URI back as the gallery's answer; the app then reads the image and adds a
        // LogoRectView to the container.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return find(activity.findViewById(R.id.mfl_container), LogoRectView.class);
    }

    /** A touch event with a finger at each (x, y) pair. */
    private static void touch(View v, int action, float... xy) {
        // xy holds x and y for each finger in turn, so an odd trailing value is ignored.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0, 1 and so on, in the order the fingers are given.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Uses the multi-pointer form of obtain with zero meta state, unit precision and zero
        // device, edge flags, source and flags.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void productDesignerPlacesZoomsAndDeletesALogoFromTheGallery() throws Exception {
        openProduct();
        ImageView background = activity.findViewById(R.id.iv_bg);
        // Keeps the current drawable, so the next model's background can be told apart by
        // identity.
        Drawable first = background.getDrawable();
        ((Spinner) activity.findViewById(R.id.spinner_controller)).setSelection(4);
        Stands.waitFor("the other model's background", () -> background.getDrawable() != first);

        // A 60 by 40 picture is expected to give a logo 60 wide, placed at its own size.
        LogoRectView logo = pickLogo(60, 40);
        ViewGroup container = activity.findViewById(R.id.mfl_container);
        assertEquals(60, logo.getLayoutParams().width);
        assertNotNull(logo.getBackground());
        // Lays out the new logo, so getLeft has a real value.
        shadowOf(Looper.getMainLooper()).idle();
        int left = logo.getLeft();
        // Drags from (30,20) to (50,20), 20 px to the right.
        drag(logo, 30, 20, 50, 20);
        // The drag is expected to move the logo by adding 20 to its left margin.
        assertEquals(left + 20, ((ViewGroup.MarginLayoutParams) logo.getLayoutParams()).leftMargin);
        ((SeekBar) activity.findViewById(R.id.sbZoom)).setProgress(50);
        assertEquals(30, logo.getLayoutParams().width);
        assertEquals(20, logo.getLayoutParams().height);

        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idle();
        // Double-taps at (15,10), the centre of the 30 by 20 logo, which is expected to ask to
        // delete it.
        tapTwice(logo, 15, 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the logo?", shadowOf(dialog).getTitle().toString());
        // Here the negative button is the one expected to remove the logo, leaving the container
        // empty.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void productDesignerPinchHalvesTheLogoAndNeitherALiftedFingerNorOneTapMisfires() {
        openProduct();
        // A 200 by 120 logo is large enough to pinch.
        LogoRectView logo = pickLogo(200, 120);
        type(R.id.info_text, "Solar");
        activity.findViewById(R.id.add_tex).performClick();
        ViewGroup container = activity.findViewById(R.id.mfl_container);
        TextView text = find(container, TextView.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The logo's centre in container coordinates; getX and getY include any translation.
        float cx = logo.getX() + logo.getWidth() / 2f, cy = logo.getY() + logo.getHeight() / 2f;
        // Moves the text from (330,190) to (255,145), which is 75 left and 45 up, onto the logo's
        // corner.
        touch(container, MotionEvent.ACTION_DOWN, 330, 190); // a one-finger drag moves the text onto the logo's corner
        touch(container, MotionEvent.ACTION_MOVE, 330, 190);
        touch(container, MotionEvent.ACTION_MOVE, 255, 145);
        touch(container, MotionEvent.ACTION_UP, 255, 145);

        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // First finger 150 px left of the logo's centre.
        touch(container, MotionEvent.ACTION_DOWN, cx - 150, cy);
        // Second finger 150 px right of it, so the fingers start 300 px apart.
        touch(container, MotionEvent.ACTION_POINTER_DOWN | second, cx - 150, cy, cx + 150, cy);
        for (int i = 0; i < 9; i++) {
            // The first four moves keep the fingers 300 px apart, and the last five bring them to
            // 100 px apart.
            float d = i < 4 ? 150 : 50;
            touch(container, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
        }
        // After the pinch, the logo's scale is expected to be 0.5.
        assertEquals(0.5f, logo.getScaleX(), 0.01f);
        // Records the text's position before the second finger lifts.
        float x = text.getX();
        // Lifts the second finger, leaving the first at cx - 50.
        touch(container, MotionEvent.ACTION_POINTER_UP | second, cx - 50, cy, cx + 50, cy);
        // The remaining finger moves by only 1 px; the text, which was not touched, must stay
        // where it is.
        touch(container, MotionEvent.ACTION_MOVE, cx - 51, cy);
        touch(container, MotionEvent.ACTION_UP, cx - 51, cy);
        assertEquals(x, text.getX(), 0.01f);

        // The centre of the text, used below as the tap point.
        float tx = text.getX() + text.getWidth() / 2f, ty = text.getY() + text.getHeight() / 2f;
        // The halved logo reaches 50 px left and 30 px up from its centre, while the full-size one
        // reached 100 and 60, so this point lies where only the old logo was.
        assertTrue(tx < cx - 50 && tx > cx - 100 && ty < cy - 30 && ty > cy - 60); // off the halved logo, on its old area
        // One tap there must neither hit the logo nor open the delete dialog.
        drag(container, tx, ty, tx, ty);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void designRepliesThatArriveAfterTheDesignTabIsLeftAreDropped() {
        // Lets replies from setUp finish first, so that they cannot be counted as late ones.
        Stands.settle(); // no reply of an earlier test still on its way
        int crashes = Stands.crashLogs();
        CountDownLatch held = new CountDownLatch(1);
        // Holds the battery design reply and the controller model list on the same latch.
        cloud.holds.put("app/getBatteryDesign", held);
        cloud.holds.put("app/controllerModelList", held);
        type(R.id.et_single_power, "100");
        pickVmp(0);
        type(R.id.et_load_power, "50");
        // Sends a battery design whose reply is held.
        activity.findViewById(R.id.start_design).performClick();
        ((Spinner) activity.findViewById(R.id.spinner_design)).setSelection(1);
        Stands.waitFor("the controller design", () -> activity.findViewById(R.id.spinner_system_voltage) != null);
        activity.findViewById(R.id.text_design).performClick();
        Stands.waitFor("the product design", () -> activity.findViewById(R.id.sbZoom) != null);
        // Leaves the design tab for the device tab while both replies are still held.
        activity.findViewById(R.id.navigation_index).performClick();
        Stands.waitFor("the device tab", () -> activity.findViewById(R.id.lv_device) != null);
        // Lets both held replies go after their screens are gone.
        held.countDown();
        Stands.settle();
        // Runs any UI work the replies posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The late replies must be dropped without writing a crash log.
        assertEquals(crashes, Stands.crashLogs());
    }

    @Test
    public void productDesignerStylesATextClearsAndSavesThePicture() throws Exception {
        openProduct();
        // With no text typed, adding a text only shows a toast.
        activity.findViewById(R.id.add_tex).performClick();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        type(R.id.info_text, "Solar");
        activity.findViewById(R.id.add_tex).performClick();
        ViewGroup container = activity.findViewById(R.id.mfl_container);
        // The added text becomes the container's first child.
        TextView text = (TextView) container.getChildAt(0);
        assertEquals("Solar", text.getText().toString());
        // Bold is applied as fake bold on the paint, not through the typeface.
        activity.findViewById(R.id.tvBold).performClick();
        assertTrue(text.getPaint().isFakeBoldText());
        ((Spinner) activity.findViewById(R.id.sp_font_size)).setSelection(8);
        ((Spinner) activity.findViewById(R.id.sp_typeface)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // 12 * 160 / 72 uses integer arithmetic: 1920 / 72 is 26, so the size must lie between
        // 25.5 and 26.5 px.
        assertEquals(12 * 160 / 72, text.getTextSize(), 0.5);
        // Typeface position 1 is expected to set a typeface other than the default.
        assertNotSame(Typeface.DEFAULT, text.getTypeface());
        // The colour selector opens a list dialog, and its third row is tapped.
        activity.findViewById(R.id.llTextColorSelector).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView colours = ShadowAlertDialog.getLatestAlertDialog().getListView();
        colours.getChildAt(2).performClick();
        assertEquals(0xffe53935, text.getCurrentTextColor());

        shadowOf(Looper.getMainLooper()).idle();
        // Double-taps the centre of the text, which is expected to ask to delete it.
        tapTwice(container, text.getX() + text.getWidth() / 2f, text.getY() + text.getHeight() / 2f);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the text?", shadowOf(delete).getTitle().toString());
        // The positive button removes the text, leaving one child in the container.
        press(delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, container.getChildCount());

        // Grants the storage permission that saving is expected to need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first insert gets id 1, so the image URI it creates is the one whose output is
        // captured below.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(1);
        // The PNG the app writes to that URI lands in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        activity.findViewById(R.id.save_design).performClick();
        // Confirms the save dialog.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        View area = activity.findViewById(R.id.rv_design);
        Bitmap picture = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved picture is expected to be as wide as the design area it was drawn from.
        assertEquals(area.getWidth(), picture.getWidth());
        // The MediaStore insert is expected to name the image with a "Design_" prefix.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("Design_"));

        // Clear asks first, and confirming removes every child from the container.
        activity.findViewById(R.id.clear_design).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void pdfActivityDownloadsThePdfAndShowsItsPages() {
        Intent intent = new Intent(activity, PdfActivity.class)
                .putExtra("url", cloud.baseUrl() + "battery/file/manual.pdf").putExtra("title", "Manual");
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        assertEquals("Manual", text(pdf, R.id.toolbar_title));
        // The PDF view's first child is expected to hold one ImageView per rendered page.
        ViewGroup pages = (ViewGroup) ((ViewGroup) pdf.findViewById(R.id.pdfView)).getChildAt(0);
        Stands.waitFor("the pages", () -> pages.getChildCount() == 2);
        // Reads the bitmap of the second page.
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        int dark = 0;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                // Counts the pixels whose red channel is below 128 as dark.
                if (Color.red(page.getPixel(x, y)) < 128) dark++;
            }
        }
        // A white corner shows a white page background.
        assertEquals(Color.WHITE, page.getPixel(0, 0));
        // More than 100 dark pixels shows that text was drawn; the message prints the count.
        assertTrue("text drawn: " + dark, dark > 100);
        // The download is expected to be kept in the app's documents directory under its file
        // name.
        assertTrue(new File(pdf.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "manual.pdf").length() > 0);
    }

    @Test
    public void pdfActivityClosesWithTheNetErrorWhenThePdfCannotBeHad() {
        Intent intent = new Intent(activity, PdfActivity.class)
                .putExtra("url", cloud.baseUrl() + "battery/file/missing.pdf").putExtra("title", "Manual");
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        // Polls until the screen finishes itself after the failed download.
        Stands.waitFor("the screen to close", pdf::isFinishing);
        assertEquals(pdf.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until the activity has started something, then checks that it is the expected class.
     */
    private Intent waitForStarted(Class<?> type) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the assignment keeps the first
        // one that is not null.
        Stands.waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Reads a TextView's text by id from an activity's whole window.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
