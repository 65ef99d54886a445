/*
 * Tests the launcher screen and two app-wide pieces under Robolectric against a fresh stub cloud
 * server per test. Launcher tests open EntryActivity through start(), which keeps the controller
 * for tear-down, and check the advert image and its stored reply, the banner carousel with one dot
 * per photo, the two home tiles, and the language saved on first launch for English and Chinese
 * locales. One test opens the web screen with its own intent, and another lets an uncaught
 * exception end a thread and reads the crash log written under the app's external Pictures
 * directory.
 */
package com.welvetra.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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

import java.io.File;

import stubs.CloudServer;

/** The launcher screen, its adverts and tiles, the language, web pages and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    private CloudServer cloud;
    private ActivityController<EntryActivity> controller;

    @Before
    public void setUp() {
        cloud = Stands.cloud();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        cloud.stop();
    }

    private EntryActivity start() {
        controller = Robolectric.buildActivity(EntryActivity.class).setup();
        return controller.get();
    }

    @Test
    public void showsTheAdvertAndKeepsTheReply() {
        EntryActivity activity = start();
        ImageView image = activity.findViewById(R.id.image);
        Stands.waitFor("the ad image", () -> image.getDrawable() != null);
        String kept = activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("advertise", "");
        // The stored reply must contain the stub server's ad image; the reply itself is the
        // failure message.
        assertTrue(kept, kept.contains(cloud.adImage));
    }

    @Test
    public void carouselHasAPageAndADotPerPhotoAndATapOpensTheLink() {
        EntryActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LinearLayout dots = activity.findViewById(R.id.ll_bottom);
        Stands.waitFor("the banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        assertEquals(cloud.bannerPhotos.size(), pager.getAdapter().getCount());
        assertEquals(cloud.bannerPhotos.size(), dots.getChildCount());

        int shown = pager.getCurrentItem(); // a tap that catches a sliding carousel may settle it on another page
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and instant make a tap with no movement, which starts
        // the web screen for the banner shown.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // Banner links are indexed like the pages, so the link expected is the one for the page
        // shown before the tap.
        assertTrue(url, url.startsWith(cloud.bannerDetails.get(shown) + "&cen=1&t="));

        controller.pause(); // the carousel (a page every 6 s) rests while the screen is away, and goes on when it is back
        int page = pager.getCurrentItem();
        // Waits 6.5 s of real time, just over one 6 s period, so a carousel that kept running
        // would have moved at least once.
        long until = System.currentTimeMillis() + 6500;
        Stands.waitFor("a carousel period", () -> System.currentTimeMillis() > until);
        assertEquals(page, pager.getCurrentItem());
        controller.resume();
        // After resuming, some page change must follow.
        Stands.waitFor("the next page", () -> pager.getCurrentItem() != page);
    }

    @Test
    public void tilesOpenTheLocalAndTheCloudHomes() {
        EntryActivity activity = start();
        activity.findViewById(R.id.rl_bluetooth).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.rl_cloud).performClick();
        assertEquals(CloudActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLaunchOnAnEnglishPhoneSavesEnglish() {
        start();
        // The default English locale stores 2 under lang on first launch; the Chinese test below
        // stores 1.
        assertEquals(2, AppUtils.getInt(RuntimeEnvironment.getApplication(), "lang"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstLaunchOnAChinesePhoneSavesChineseAndShowsIt() {
        // The zh-rCN qualifier runs this test in a Chinese locale, so the title comes from the
        // Chinese resources.
        EntryActivity activity = start();
        assertEquals(1, AppUtils.getInt(activity, "lang"));
        assertEquals("太阳能控制器", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void webActivityShowsThePageAndBackCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", cloud.page("about", "About") + "&cen=1").putExtra("title", "About");
        // The WebView's shadow records the last URL it was asked to load, which must equal the URL
        // passed in, &cen=1 included.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("About", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(cloud.page("about", "About") + "&cen=1", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        ((androidx.appcompat.widget.Toolbar) web.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        // The toolbar child at index 1 acts as back: clicking it finishes the screen.
        assertTrue(web.isFinishing());
    }

    @Test
    public void aCrashIsWrittenUnderPicturesError() throws Exception {
        // The uncaught exception is handed to the handler on the dying thread itself, so join
        // returns only after any crash log has been written.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "error");
        // listFiles returns null when the error folder does not exist, so the not-null check shows
        // that a log folder was created.
        File[] logs = dir.listFiles();
        assertNotNull(logs);
        boolean written = false;
        for (File log : logs) {
            // Passes when any log holds the message; every file name is also checked.
            written |= new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("boom");
            assertFalse(log.getName(), log.getName().contains(":")); // external storage takes no colons
        }
        assertTrue(written);
    }
}
