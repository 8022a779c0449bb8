/*
 * Opens the app as the launcher would: it resolves the package's launch intent, loads the activity
 * class named in it and sets the activity up at the 360×640 dp size given in Config. printTexts
 * then walks the content view and writes each TextView's text to standard output. The same view is
 * drawn with native graphics into a bitmap and written out as a PNG.
 */
package com.norvolin.delivery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the app, its settings pointed at the backend stand-in, opened from its
 * launcher activity; prints what the first screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Depth first, parents before their children. A TextView with empty text prints its hint in
     * brackets, or "[null]" when it has no hint either.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // The two checks are separate, so a view that is both a TextView and a ViewGroup would be
        // printed and also walked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast is unchecked; a launch component that is not an Activity would fail only when
        // the activity is built.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start and resume, and the activity is laid out before this returns.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Backend stand-in: " + TestApplication.backend.getBaseUrl());
        System.out.println("Screen " + launcher.getSimpleName() + " (" + activity.getTitle() + "):");
        View content = activity.findViewById(android.R.id.content);
        printTexts(content);

        // The size comes from that layout; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent, so it is filled white before drawing.
        bitmap.eraseColor(0xFFFFFFFF);
        content.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
