/*
 * Paints a bitmap as a circle: a shader fills a circle drawn in the bitmap's own pixel
 * coordinates, and draw scales that space onto the drawable's bounds. toBitmap renders the same
 * drawing into a new bitmap of the photo's size.
 */
package polis.app.callrecorder.storage2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a contact's photo as a circle.
 */
public class PhotoDrawable extends Drawable {

    private final Bitmap bitmap;
    /**
     * Anti-aliasing smooths the circle's edge.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PhotoDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats the edge pixels outside the bitmap, though the circle never reaches past
        // it.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // Half the shorter side, so a 200x100 photo gives radius 50 around (100, 50) and shows
        // only its middle part.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Bounds of another aspect ratio stretch the circle into an ellipse.
        canvas.scale(getBounds().width() / (float) bitmap.getWidth(),
                getBounds().height() / (float) bitmap.getHeight());
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    /**
     * The photo cut to a circle, at its own size.
     */
    public Bitmap toBitmap() {
        Bitmap circle = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        // Sets the drawable's own bounds to the photo size and leaves them so, which makes the
        // scale in draw 1.
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw(canvas);
        return circle;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
