package com.calvatec.dslrcamerablurbackground.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.calvatec.dslrcamerablurbackground.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picked photo in a TouchImageView, blurred but for the shape area. The statics are the
 * state that TouchImageView reads.
 */
public class ShapeBlurActivity extends Activity {

    /** One row of mask variants; TouchImageView starts at variant 6. */
    public static int[][] shapeResources = {{R.drawable.mask0, R.drawable.mask1, R.drawable.mask2,
            R.drawable.mask3, R.drawable.mask4, R.drawable.mask5, R.drawable.mask6}};
    /**
     * Null until the posted runnable sets it, together with blurredBitmap.
     */
    public static Bitmap sourceBitmap;
    public static Bitmap blurredBitmap;
    /**
     * The decoded photo's size in pixels; the blurred copy has the same size.
     */
    public static int imageWidth;
    public static int imageHeight;
    /**
     * The display's width, not the view's.
     */
    public static int screenWidth;
    public static FrameLayout imageLayout;
    public static CompoundButton shapeToggle;

    /** The photo is scaled down by this factor and back up, which blurs it. */
    private static final int BLUR_FACTOR = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shape_blur);

        // TouchImageView only draws the shape once sourceBitmap is set, after reloadShapes below.
        sourceBitmap = null;
        imageLayout = findViewById(R.id.imageLayout);
        shapeToggle = findViewById(R.id.shapeToggle);
        final TouchImageView imageView = findViewById(R.id.touchImageView);

        final Bitmap photo;
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // finish() does not end onCreate, so the return keeps the code below from running
            // without a photo.
            finish();
            return;
        }
        imageWidth = photo.getWidth();
        imageHeight = photo.getHeight();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // A 400x300 photo gives a 25x18 copy, since integer division drops 18.75 to 18, scaled
        // back to 400x300. max(1, ...) stops a side under 16 pixels from becoming 0, which
        // createScaledBitmap rejects.
        Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, imageWidth / BLUR_FACTOR),
                Math.max(1, imageHeight / BLUR_FACTOR), true);
        // Scaled back to the photo's full size, so blurred and sharp pixels share one grid.
        final Bitmap blurred = Bitmap.createScaledBitmap(small, imageWidth, imageHeight, true);
        imageView.setImageBitmap(photo);

        // reloadShapes reads imageLayout's height and resetPosition the centre that onMeasure
        // finds, so both wait until the layout has its size.
        imageLayout.post(new Runnable() {
            @Override
            public void run() {
                sourceBitmap = photo;
                blurredBitmap = blurred;
                imageView.reloadShapes();
                imageView.resetPosition();
                imageView.invalidate();
            }
        });

        // TouchImageView reads the static shapeToggle when it draws, so a change only needs a
        // redraw.
        shapeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                imageView.invalidate();
            }
        });
    }
}
