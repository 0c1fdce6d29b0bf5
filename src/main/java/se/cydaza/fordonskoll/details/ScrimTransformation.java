/*
 * Darkens an image at its top and bottom edges with semi-transparent black gradients that fade
 * toward the middle. For a height of 1000, the top band covers 0 to 400 and the bottom band covers
 * 600 to 1000, so the middle 200 stay untouched.
 */
package se.cydaza.fordonskoll.details;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class ScrimTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // A Canvas can only draw on a mutable bitmap, so the work is done on a mutable copy.
        // Picasso expects the source to be recycled when a new bitmap is returned.
        Bitmap toTransform = source.copy(source.getConfig(), true);
        Canvas canvas = new Canvas(toTransform);
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        Paint topPaint = new Paint();
        topPaint.setShader(new LinearGradient(0, 0, 0, height * 0.4f, 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height * 0.4f, topPaint);

        Paint bottomPaint = new Paint();
        bottomPaint.setShader(new LinearGradient(0, height * 0.6f, 0, height, 0x00000000, 0x66000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, height * 0.6f, width, height, bottomPaint);

        source.recycle();
        return toTransform;
    }

    @Override
    public String key() {
        // The key is a fixed string because the transformation has no parameters that change its
        // output.
        return "ScrimTransformation";
    }
}
