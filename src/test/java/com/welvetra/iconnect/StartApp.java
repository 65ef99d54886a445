/*
 * Starts the cloud and device servers, opens EntryActivity on a 360 by 640 dp xhdpi screen with
 * native graphics, and waits until its advert image and banner dots are in. It then prints every
 * visible text in the window and saves a PNG of the whole window. It is run on its own, not as a
 * test.
 */
package com.welvetra.iconnect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.CloudServer;

/**
 * The start: the cloud stand-in, then the launcher activity under Robolectric (the host).
 * Not a test (no Test suffix): `mvn -q test -Dtest=StartApp`. Prints the screen's texts and
 * writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer cloud = Stands.cloud();
        // Starting the device server also points the app's device setting at it and wires its
        // online callback to the cloud.
        Stands.device(cloud);
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ImageView ad = activity.findViewById(R.id.image);
        LinearLayout dots = activity.findViewById(R.id.ll_bottom);
        // Waits until the advert has an image and the banner has at least one dot.
        Stands.waitFor("the adverts", () -> ad.getDrawable() != null && dots.getChildCount() > 0);
        // Real time passes so that image work on other threads can finish and post its results.
        Thread.sleep(500);
        // The condition is always true, so this idles the main looper once and runs what was
        // posted during the sleep.
        Stands.waitFor("the banner images", () -> true);

        View root = activity.getWindow().getDecorView();
        System.out.println("started " + activity.getLocalClassName() + " against " + cloud.baseUrl());
        printTexts(root);
        // The bitmap is sized to the laid-out decor view, so the whole window fits.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot " + out.getAbsolutePath());
        cloud.stop();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out of the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
