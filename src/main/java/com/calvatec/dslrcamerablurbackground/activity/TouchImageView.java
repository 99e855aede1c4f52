/*
 * An ImageView that composites the images held in ShapeBlurActivity's static fields through a
 * movable, resizable and rotatable shape mask. reloadShapes must run once those statics are set:
 * it builds the shaders, decodes the shape and computes bitmapScale. onMeasure fits the drawable
 * into the view, and the matrix values it stores let onDraw convert the touch position into image
 * pixels. On touch, one finger drags position, a pinch resizes scaledShape through ScaleListener
 * and a twist changes rotation through RotationListener, and every event redraws. Each frame,
 * onDraw copies the blurred or source image, draws the shape into a fresh alpha mask, paints the
 * source through it and can overlay the SVG outline.
 */
package com.calvatec.dslrcamerablurbackground.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.calvatec.dslrcamerablurbackground.R;
import com.caverock.androidsvg.SVG;

import unnamed.RotationGestureDetector;

public class TouchImageView extends ImageView {

    public Bitmap originalBitmap = null;
    public Bitmap scaledShape = null;
    public Bitmap maskBitmap = null;
    public Bitmap displayBitmap = null;

    public Shader bgShader;
    public Shader fgShader;

    public Canvas sourceCanvas = null;
    public Canvas displayCanvas = null;
    public Canvas maskCanvas = null;
    /**
     * Pixel side length of scaledShape. Pinching keeps it between 100 and 1200.
     */
    public int scaledSize = 0;

    public Paint maskPaint = null;
    public Bitmap renderedBitmap = null;
    public boolean useDefaultShape = true;
    public boolean shapeLoaded = false;
    /**
     * The -5000 coordinates keep the shape far outside the view until onMeasure sets
     * defaultPosition and resetPosition copies it into position.
     */
    public PointF defaultPosition = new PointF(-5000, -5000);
    public PointF position = new PointF(-5000, -5000);
    public int shapeIndex = 0;
    /**
     * The value -1 makes reloadShapes use column 0 of the shape table.
     */
    public int shapeVariantIndex = 6;
    public int drawState = 0;
    public float rotation = 0;
    public int shapeResId = R.drawable.shape0;
    RotationGestureDetector rotateDetector;
    protected float displayWidth;
    protected float displayHeight;
    float density;
    ScaleGestureDetector scaleDetector;
    Context context;
    int viewWidth, viewHeight, lastHeight, lastWidth;
    /**
     * Snapshot of imageMatrix taken in onMeasure. onDraw reads its translation and scale entries
     * to map view points onto the image.
     */
    float[] matrixValues;
    Matrix imageMatrix;
    float zoomLevel = 1;
    PointF lastTouch;
    /**
     * Image pixels per view pixel along the image's longer side. For example, a 3000x2000 image on
     * a 1080-pixel-wide screen gives 3000/1080 ≈ 2.78.
     */
    float bitmapScale;
    Rect imageBounds;
    Matrix drawMatrix;

    public TouchImageView(Context context) {
        super(context);
        initialize(context);
        this.setDrawingCacheEnabled(true);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        this.setDrawingCacheEnabled(true);
    }

    private void initialize(Context context) {
        super.setClickable(true);
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotateDetector = new RotationGestureDetector(context, new RotationListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);


        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int pointerCount = event.getPointerCount();
                scaleDetector.onTouchEvent(event);
                rotateDetector.onTouchEvent(event);
                // Both gesture detectors see every event before the drag logic runs. Returning
                // true consumes the whole touch sequence.
                PointF touch = new PointF(event.getX(), event.getY());

                // a single finger drags the shape
                if (pointerCount == 1) {
                    // lastTouch is null on the first point after a down or a multi-touch, so that
                    // point only sets the anchor and the shape does not jump. A move from
                    // (100,100) to (110,95) shifts position by (+10,-5).
                    if (lastTouch != null) {
                        position.x += (touch.x - lastTouch.x);
                        position.y += (touch.y - lastTouch.y);
                    }
                    lastTouch = new PointF(touch.x, touch.y);
                } else {
                    // Dropping the anchor while two fingers are down makes dragging resume from
                    // the next single-finger point.
                    lastTouch = null;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) lastTouch = null;
                invalidate();

                return true;
            }
        });
    }

    /**
     * Returns the correction to add to the translation, not the clamped value. When the content is
     * smaller than the view, the allowed range is [0, view - display], otherwise [view - display,
     * 0]. Example: view 1000, display 800 and current -20 give +20, while display 1200 and current
     * 50 give -50.
     */
    float clampTranslation(float current, float viewSize, float displaySize) {
        float before = 0;
        float after = 0;

        if (displaySize <= viewSize) {
            after = viewSize - displaySize;
        } else {
            before = viewSize - displaySize;
        }

        if (current < before) return before - current;
        else if (current > after) return after - current;
        else return 0;
    }

    /**
     * 根据傳進去的resource id render出他的圖形出來
     *
     * @param res   資源
     * @param resId 要render的shape resource id
     * @param size  設定 shape render出來後的大小
     * @return render出來的圖形, 失敗時為null
     */
    public Bitmap renderShape(Resources res, int resId, int size) {

        // Parse or render exceptions and out-of-memory errors all give null, and onDraw then ends
        // the frame before drawing.
        Bitmap bitmap = null;
        try {
            int width = (int) (size * density);
            int height = (int) (size * density);
            SVG shape = SVG.getFromResource(res, resId);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            canvas.rotate(rotation, (float) width / 2 / density, (float) height / 2 / density);
            // The shape is scaled as if it were drawn on a 370-unit square. With size 185,
            // the bitmap is filled at a factor of 0.5 per density unit.
            canvas.scale(width / (370 * density), height / (370 * density));
            shape.renderToCanvas(canvas);
            canvas.restore();
            return bitmap;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Reads ShapeBlurActivity's sourceBitmap, blurredBitmap, shapeResources, image sizes,
     * screenWidth and imageLayout, so these must be ready first. The shape is decoded twice:
     * originalBitmap stays unscaled as the pinch source, so repeated resizing does not degrade
     * scaledShape. The ALPHA_8 copies keep only the alpha the mask needs.
     */
    public void reloadShapes() {

        bgShader = new BitmapShader(ShapeBlurActivity.sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        fgShader = new BitmapShader(ShapeBlurActivity.blurredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setShader(bgShader);
        if (shapeVariantIndex != -1) {

            scaledShape = BitmapFactory.decodeResource(getResources(), ShapeBlurActivity.shapeResources[shapeIndex][shapeVariantIndex]).copy(Bitmap.Config.ALPHA_8, true);
            originalBitmap = BitmapFactory.decodeResource(getResources(), ShapeBlurActivity.shapeResources[shapeIndex][shapeVariantIndex]).copy(Bitmap.Config.ALPHA_8, true);
        } else {
            scaledShape = BitmapFactory.decodeResource(getResources(), ShapeBlurActivity.shapeResources[shapeIndex][0]).copy(Bitmap.Config.ALPHA_8, true);
            originalBitmap = BitmapFactory.decodeResource(getResources(), ShapeBlurActivity.shapeResources[shapeIndex][0]).copy(Bitmap.Config.ALPHA_8, true);
        }

        // The shape is treated as square, since pinching rescales it to scaledSize by scaledSize.
        scaledSize = scaledShape.getWidth();
        // maskBitmap is still null on the first call, so this canvas then has no backing bitmap
        // until onDraw creates one.
        sourceCanvas = maskBitmap == null ? new Canvas() : new Canvas(maskBitmap);
        rotation = 0;
        useDefaultShape = true;
        displayCanvas = new Canvas();
        maskCanvas = new Canvas();
        drawMatrix = new Matrix();

        // In portrait or square images the height is compared against imageLayout's current
        // height, so that layout must already be measured.
        if (ShapeBlurActivity.imageWidth > ShapeBlurActivity.imageHeight) {
            bitmapScale = (float) ShapeBlurActivity.imageWidth / ShapeBlurActivity.screenWidth;
        } else {
            bitmapScale = (float) ShapeBlurActivity.imageHeight / ShapeBlurActivity.imageLayout.getHeight();
        }
    }

    /**
     * Moves imageMatrix back by the corrections from clampTranslation so the fitted image keeps
     * its edges within the view.
     */
    void keepInBounds() {

        imageMatrix.getValues(matrixValues);
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = clampTranslation(translateX, viewWidth, displayWidth * zoomLevel);
        float fixTransY = clampTranslation(translateY, viewHeight, displayHeight * zoomLevel);

        if (fixTransX != 0 || fixTransY != 0) imageMatrix.postTranslate(fixTransX, fixTransY);
    }

    public void resetPosition() {
        position.set(defaultPosition);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing beyond the plain ImageView drawing happens until the source image is set.
        if (ShapeBlurActivity.sourceBitmap != null) {

            try {

                if (useDefaultShape) {

                    // A fresh mutable copy each frame, together with the new transparent mask,
                    // leaves no trace of the previous frame's shape. If a copy fails, the previous
                    // bitmaps stay bound.
                    displayBitmap = ShapeBlurActivity.blurredBitmap.copy(Bitmap.Config.ARGB_8888, true);
                } else {

                    displayBitmap = ShapeBlurActivity.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                displayCanvas.setBitmap(displayBitmap);
                maskBitmap = Bitmap.createBitmap(ShapeBlurActivity.imageWidth, ShapeBlurActivity.imageHeight, Bitmap.Config.ALPHA_8);
                maskCanvas.setBitmap(maskBitmap);

            } catch (Exception ignored) {

            }
            // place the shape mask at the touch position, then paint the shader through it
            drawMatrix = new Matrix();
            // The shape is scaled into image pixels, rotated about its own centre and moved so its
            // centre lands on position mapped through the image matrix. Example: position.x 540,
            // translate 0 and scale 0.5 give 1080, and with bitmapScale 2 and scaledSize 300 the
            // half-size is 300, so the left edge is at 780.
            drawMatrix.setScale(bitmapScale, bitmapScale);
            drawMatrix.postRotate(rotation, (bitmapScale * scaledSize / 2), (bitmapScale * scaledSize / 2));
            drawMatrix.postTranslate((position.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X] - (bitmapScale * scaledSize / 2), (position.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y] - (bitmapScale * scaledSize / 2));

            maskCanvas.drawBitmap(scaledShape, drawMatrix, null);
            // An alpha-only bitmap drawn with a shader paint takes the shader's colours wherever
            // the mask is opaque. This puts the sharp source inside the shape over the blurred
            // copy.
            displayCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            if (ShapeBlurActivity.shapeToggle.isChecked()) {
                try {
                    // The rendered shape is drawn over the masked picture, on the bitmap about
                    // to be shown.
                    renderedBitmap = renderShape(context.getResources(), shapeResId, (int) (scaledSize * bitmapScale));
                    if (renderedBitmap == null)
                        return;

                    drawMatrix = new Matrix();
                    // Only a translation is needed here, because renderShape already sized and
                    // rotated the outline.
                    drawMatrix.postTranslate((position.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X] - (bitmapScale * scaledSize / 2), (position.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y] - (bitmapScale * scaledSize / 2));
                    displayCanvas.drawBitmap(renderedBitmap, drawMatrix, null);
                } catch (OutOfMemoryError error) {
                    return;
                }

            }
            // Drawn through the same image matrix as the drawable, so the composite lines up with
            // the fitted image.
            if (displayBitmap != null)
                canvas.drawBitmap(displayBitmap, getImageMatrix(), null);

        }
    }

    /**
     * Refits the drawable only while zoomLevel is 1. Example: a 1080x1500 view and a 2000x1000
     * drawable give scale min(0.54, 1.5) = 0.54, displayed height 540, a vertical margin of (1500
     * - 540)/2 = 480 on each side and defaultPosition (540, 750).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if ((lastHeight != viewWidth || lastHeight != viewHeight) && (viewWidth != 0 && viewHeight != 0)) {
            lastHeight = viewHeight;
            lastWidth = viewWidth;
            if (zoomLevel == 1) {
                Drawable drawable = getDrawable();
                // A missing or zero-sized drawable returns before matrixValues is refreshed.
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                    return;

                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                // fit the image into the view and center it
                float scale = Math.min(viewWidth / (float) bmWidth, viewHeight / (float) bmHeight);
                imageMatrix.setScale(scale, scale);
                float redundantYSpace = viewHeight - (scale * bmHeight);
                float redundantXSpace = viewWidth - (scale * bmWidth);
                redundantYSpace /= 2;
                redundantXSpace /= 2;
                imageMatrix.postTranslate(redundantXSpace, redundantYSpace);
                displayWidth = viewWidth - 2 * redundantXSpace;
                displayHeight = viewHeight - 2 * redundantYSpace;
                defaultPosition = new PointF(viewWidth / 2, viewHeight / 2);
                imageBounds = new Rect((int) redundantXSpace, (int) redundantYSpace, (int) redundantXSpace + (int) displayWidth, (int) redundantYSpace + (int) displayHeight);
                setImageMatrix(imageMatrix);
            }
            keepInBounds();
            // Refreshes the snapshot that onDraw and the touch mapping rely on.
            imageMatrix.getValues(matrixValues);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // scaledSize is an int, so the product is truncated, for example 300 × 1.05 gives 315.
            // It is clamped and the shape is then rescaled from the original, never from the
            // previous scaled copy.
            scaledSize *= detector.getScaleFactor();
            if (scaledSize < 100) scaledSize = 100;
            if (scaledSize > 1200) scaledSize = 1200;
            scaledShape = Bitmap.createScaledBitmap(originalBitmap, scaledSize, scaledSize, true);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    class RotationListener extends RotationGestureDetector.OnRotationListener {
        @Override
        public boolean onRotate(RotationGestureDetector rotateDetector) {
            // Accumulates the delta with the opposite sign. onDraw and renderShape read the new
            // angle on the next frame, which the touch listener's invalidate() triggers.
            TouchImageView.this.rotation -= rotateDetector.getRotationDelta();
            return true;
        }
    }

}
