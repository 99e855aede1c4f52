package com.calvatec.dslrcamerablurbackground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: plays the device's part for the app under Robolectric. It launches the manifest's
 * launcher activity, runs the main looper for the splash's time, and opens each screen that the
 * app starts, printing it and saving a picture of it under target/screens. Given a photo file, it
 * presses the landing screen's button and answers the picker with the photo, as the gallery would.
 * <p>
 * mvn -q test-compile exec:java [-Dexec.args=PHOTO]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    /**
     * Relative to the working directory the JVM starts in.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Numbers the pictures from 1 in the order the screens open.
     */
    private int screens;

    public static void main(String[] args) {
        // Passed as a property because JUnitCore builds the test itself and gives it no arguments.
        // The path is made absolute so that Uri.fromFile yields a full file Uri.
        if (args.length > 0) System.setProperty("device.photo", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's main thread would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no native ad served, which is the stubs' default, the splash opens the landing
        // screen at five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Activity landing = open(shadowOf(splash).getNextStartedActivity());

        String photo = System.getProperty("device.photo");
        if (photo != null) {
            landing.findViewById(R.id.button_open_photo).performClick();
            Intent pick = shadowOf(landing).getNextStartedActivity();
            // RESULT_OK with the photo's file Uri as data.
            shadowOf(landing).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
            open(shadowOf(landing).getNextStartedActivity());
        }
    }

    /**
     * Runs the activity named by the intent up to resumed and visible, lets posted work finish,
     * and saves a picture of its window.
     */
    private Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Runs posted tasks such as ShapeBlurActivity's layout runnable, so the picture shows the
        // finished screen.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out,
        // which setup() does.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        SCREENS.mkdirs();
        File file = new File(SCREENS, ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screens + ": " + activity.getClass().getSimpleName() + " (" + file + ")");
        return activity;
    }
}
