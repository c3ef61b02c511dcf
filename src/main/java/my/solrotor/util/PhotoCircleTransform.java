/*
 * Picasso calls transform on each loaded bitmap. It cuts a centred square and paints it through a
 * shader as an anti-aliased circle onto a new transparent bitmap, which it returns.
 */
package my.solrotor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/** Crops a photo to the largest centred circle, for avatars and ring icons. */
public class PhotoCircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		// Example: 400×300 gives size 300, x 50 and y 0, cutting 50 pixels from each side.
		int size = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
		// createBitmap can return the source itself when nothing is cut, and then only the recycle
		// below frees it.
		if (square != source) {
			source.recycle();
		}
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		paint.setAntiAlias(true);
		float radius = size / 2f;
		new Canvas(circle).drawCircle(radius, radius, radius, paint);
		square.recycle();
		return circle;
	}

	@Override
	public String key() {
		// Picasso adds this key to its cache key, so circled and plain copies of one image are
		// cached apart.
		return "circle";
	}
}
