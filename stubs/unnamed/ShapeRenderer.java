// Outside code, replaced here by a small working one written from its caller, TouchImageView:
// draws a shape resource's drawable into a 370-unit square.
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ShapeRenderer {
    private static final int SIZE = 370;
    private final Drawable drawable;

    private ShapeRenderer(Drawable drawable) {
        this.drawable = drawable;
    }

    public static ShapeRenderer fromResource(Resources resources, int resId) {
        return new ShapeRenderer(resources.getDrawable(resId, null));
    }

    public void draw(Canvas canvas) {
        drawable.setBounds(0, 0, SIZE, SIZE);
        drawable.draw(canvas);
    }
}
