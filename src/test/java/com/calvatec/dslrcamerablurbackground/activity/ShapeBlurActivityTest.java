/*
 * Drives the landing screen under Robolectric to pick a generated checkerboard photo, then starts
 * ShapeBlurActivity from the intent the landing screen sends. The tests check what TouchImageView
 * draws by mapping view points back to photo pixels. Every test starts from the state pickPhoto
 * leaves. touch and twoFingers build multi-pointer MotionEvents with rising timestamps, and the
 * pinch and rotation tests read the view's scaledSize and rotation fields.
 */
package com.calvatec.dslrcamerablurbackground.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.calvatec.dslrcamerablurbackground.LandingActivity;
import com.calvatec.dslrcamerablurbackground.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeBlurActivityTest {

    /**
     * Gives the PNG a real file, so the landing screen can be answered with a file URI; the folder
     * is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LandingActivity landing;
    private Bitmap photo;
    private TouchImageView view;
    /**
     * Event time in milliseconds for touch, raised by 20 before each event so that every event is
     * later than the one before.
     */
    private long time;

    @Before
    public void pickPhoto() throws Exception {
        // a one-pixel checkerboard: any blur changes every pixel of it
        photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                photo.setPixel(x, y, (x + y) % 2 == 0 ? Color.WHITE : Color.BLACK);
        File file = folder.newFile("photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the decoded photo has the same pixels that sharp
            // compares against.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.button_open_photo).performClick();
        Intent pick = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The returned intent is the one LandingActivity starts, carrying the file URI as its
        // data.
        Intent editor = answer(pick, Activity.RESULT_OK, Uri.fromFile(file));
        ShapeBlurActivity activity = Robolectric.buildActivity(ShapeBlurActivity.class, editor).setup().get();
        // Runs the main-looper tasks posted during setup, including ShapeBlurActivity's post that
        // hands the bitmaps to the view; the view has no shape to show before it runs.
        shadowOf(Looper.getMainLooper()).idle();
        view = activity.findViewById(R.id.touchImageView);
        draw();
    }

    /** The picker's answer; returns the screen that the landing screen opens, if any. */
    private Intent answer(Intent pick, int result, Uri photo) {
        shadowOf(landing).receiveResult(pick, result, new Intent().setData(photo));
        return shadowOf(landing).getNextStartedActivity();
    }

    private void draw() {
        // The bitmap behind the canvas is thrown away; the draw is made only for its effect on the
        // view, whose displayBitmap the tests then read.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The photo's point under a point of the view. */
    private int[] inImage(float x, float y) {
        float[] point = {x, y};
        Matrix toImage = new Matrix();
        // The image matrix maps photo coordinates to view coordinates, so its inverse maps a view
        // point back; with a scale of 2 and a shift of (10, 0), view point (110, 40) maps to (50,
        // 20).
        view.getImageMatrix().invert(toImage);
        toImage.mapPoints(point);
        // The casts truncate, and getPixel rejects coordinates outside the bitmap, so callers must
        // pass points that lie over the photo.
        return new int[]{(int) point[0], (int) point[1]};
    }

    private int shown(float x, float y) {
        int[] point = inImage(x, y);
        return view.displayBitmap.getPixel(point[0], point[1]);
    }

    private boolean sharp(float x, float y) {
        int[] point = inImage(x, y);
        // Because neighbouring checkerboard pixels alternate, any blurred pixel differs from the
        // photo's, so equality here means the point shows the sharp photo.
        return view.displayBitmap.getPixel(point[0], point[1]) == photo.getPixel(point[0], point[1]);
    }

    private void touch(int action, float... xy) {
        // xy holds x, y pairs, one pair per pointer; an odd last value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so the second pair is always pointer index 1, which
            // the pointer-down and pointer-up actions name.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        // Down time 0 and one event time per event; precisions are 1, and meta state, buttons,
        // device, edge flags, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers go down at from, move in steps to to, and lift: x0, y0, x1, y1 each. */
    private void twoFingers(float[] from, float[] to) {
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The pointer index 1 shifted into the action's index bits says the second finger has just
        // gone down, while both coordinates are sent.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        float[] at = new float[4];
        for (int step = 1; step <= 10; step++) {
            // Linear steps from from to to, reaching to exactly at step 10; from 100 to 300 the
            // first step gives 120.
            for (int i = 0; i < 4; i++) at[i] = from[i] + (to[i] - from[i]) * step / 10;
            touch(MotionEvent.ACTION_MOVE, at);
        }
        // The second finger lifts first, then ACTION_UP ends the gesture with the first finger
        // alone.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
        touch(MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private void pinch(float fromSpan, float toSpan) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Both fingers lie on the horizontal line through the view's centre, placed symmetrically,
        // so only their distance changes, from fromSpan to toSpan.
        twoFingers(new float[]{x - fromSpan / 2, y, x + fromSpan / 2, y}, new float[]{x - toSpan / 2, y, x + toSpan / 2, y});
    }

    @Test
    public void pickedPhotoIsShownBlurredButForTheShapeAtTheCentre() {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        assertTrue(sharp(x, y));
        assertFalse(sharp(x + 100, y));
        assertFalse(sharp(x - 100, y));
    }

    @Test
    public void aDrawAsksForNoFurtherFrame() {
        draw();
        assertFalse(view.isDirty());
    }

    @Test
    public void oneFingerDragsTheShape() {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 50, y);
        touch(MotionEvent.ACTION_MOVE, x + 100, y);
        touch(MotionEvent.ACTION_UP, x + 100, y);
        draw();
        assertTrue(sharp(x + 100, y));
        assertFalse(sharp(x, y));
    }

    @Test
    public void pinchScalesTheShapeWithin100To1200() {
        int size = view.scaledSize;
        // A span growing from 200 to 6000 would scale 30 times, so reaching exactly 1200 checks
        // the upper clamp; shrinking from 6000 to 200 checks the lower clamp of 100.
        pinch(200, 300);
        assertTrue(view.scaledSize > size);
        pinch(200, 6000);
        assertEquals(1200, view.scaledSize);
        pinch(6000, 200);
        assertEquals(100, view.scaledSize);
    }

    @Test
    public void twoFingersTurningClockwiseRotateTheShapeClockwise() {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        double turn = Math.toRadians(30);
        // The first finger stays at the centre while the second moves from straight right to 30
        // degrees below it; with screen y growing downwards this turns clockwise, and the view's
        // rotation is expected to be 30 within half a degree.
        twoFingers(new float[]{x, y, x + 100, y},
                new float[]{x, y, x + 100 * (float) Math.cos(turn), y + 100 * (float) Math.sin(turn)});
        assertEquals(30, view.rotation, 0.5);
    }

    @Test
    public void toggleDrawsTheOutlineAtTheShape() {
        float x = view.getWidth() / 2f;
        // the outline ring lies just inside the shape's edge
        float y = view.getHeight() / 2f - view.scaledSize / 2f + 3;
        // Checking the toggle runs the listener that invalidates the view, and draw then makes the
        // new state visible to shown.
        ShapeBlurActivity.shapeToggle.setChecked(true);
        draw();
        assertEquals(Color.MAGENTA, shown(x, y));
        ShapeBlurActivity.shapeToggle.setChecked(false);
        draw();
        assertFalse(Color.MAGENTA == shown(x, y));
    }

    @Test
    public void cancelledPickOpensNothing() {
        landing.findViewById(R.id.button_open_photo).performClick();
        // A cancelled result with no data makes LandingActivity start nothing, so answer returns
        // null.
        assertNull(answer(shadowOf(landing).getNextStartedActivity(), Activity.RESULT_CANCELED, null));
    }
}
