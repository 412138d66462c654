/*
 * Turns any bitmap into a SIZE×SIZE circular avatar: the source is scaled to cover the square,
 * centered, and painted through a shader into a circle.
 */
package net.brarerio.ghostworld.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class AvatarProcessor implements BitmapProcessor
{
	private final int SIZE;

	public AvatarProcessor(int size)
	{
		this.SIZE = size;
	}

	@Override
	public Bitmap process(Bitmap bitmap)
	{
		final int SIZE = this.SIZE;

		Matrix matrix = new Matrix();

		float dx = 0, dy = 0;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		float scale;
		// Wider images scale to the height and shift left to center; e.g. 200×100 into 50 gives
		// scale 0.5 and dx −25, translated by (int)(−24.5) = −24.
		if (w * SIZE > h * SIZE)
		{
			scale = (float) SIZE / h;
			dx = (SIZE - w * scale) * 0.5f;
		}
		else
		{
			scale = (float) SIZE / w;
			dy = (SIZE - h * scale) * 0.5f;
		}

		matrix.setScale(scale, scale);
		matrix.postTranslate((int) (0.5f + dx), (int) (0.5f + dy));

		Bitmap dst = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);

		paint.setShader(shader);
		float r = SIZE / 2f;
		// Pixels outside the circle stay transparent in the ARGB_8888 output.
		canvas.drawCircle(r, r, r, paint);
		return dst;
	}
}
