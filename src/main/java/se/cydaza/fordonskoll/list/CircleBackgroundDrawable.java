/*
 * Draws an anti-aliased filled oval across the drawable's bounds, with an optional icon centered
 * on it at the icon's intrinsic size. Both `setIcon` and bounds changes recompute the icon
 * rectangle, so the icon stays centered whichever is called first.
 */
package se.cydaza.fordonskoll.list;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircleBackgroundDrawable extends Drawable {
    private Drawable icon;
    private final RectF circleBounds = new RectF();
    private final Paint paint = new Paint();
    private final Rect iconBounds = new Rect();

    public CircleBackgroundDrawable() {
        paint.setColor(0xffb2b2b2);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    /**
     * Caches where the icon goes so `draw` only has to apply it. An icon without an intrinsic size
     * gets an empty rectangle, and then `draw` skips it.
     */
    private void updateIconBounds() {
        if (icon == null) {
            iconBounds.setEmpty();
            return;
        }

        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            iconBounds.setEmpty();
            return;
        }

        // `w / 2` is integer division before the float subtraction. For example, bounds 0..48 give
        // centerX 24, and a 24-wide icon gets left 12 and right 36.
        iconBounds.left = (int) (circleBounds.centerX() - w / 2);
        iconBounds.right = iconBounds.left + w;
        iconBounds.top = (int) (circleBounds.centerY() - h / 2);
        iconBounds.bottom = iconBounds.top + h;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        updateIconBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(circleBounds, paint);
        if (icon != null && !iconBounds.isEmpty()) {
            icon.setBounds(iconBounds);
            icon.draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the oval is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The oval fills the whole bounds, so bounds that are not square give an ellipse rather
        // than a circle.
        circleBounds.set(bounds);
        updateIconBounds();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
