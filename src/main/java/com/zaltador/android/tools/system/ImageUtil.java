package com.zaltador.android.tools.system;

import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;


/**
 * [图片工具]
 */
public class ImageUtil {

	private static ImageUtil sInstance;

	/** Bitmaps made by createSelectBitmap, mapped to the image they show when selected. */
	private static final Map<Bitmap, Bitmap> SELECTED = new WeakHashMap<Bitmap, Bitmap>();

	public static synchronized ImageUtil getInstance() {
		if (sInstance == null) {
			sInstance = new ImageUtil();
		}
		return sInstance;
	}

	/**
	 * Decodes an image of the assets; null for an empty path or an image that can't be read.
	 */
	public static Bitmap getAssetsBitmap(Context context, String assetPath) {
		if (assetPath == null || assetPath.equals("")) {
			return null;
		}
		byte[] data = SystemUtil.readAssetsFile(assetPath);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Draws a line of text (a tab's label) into a bitmap just big enough for it.
	 * 
	 * @param colorHex e.g. "#000000"
	 * @param textSize in sp
	 */
	public static Bitmap transTextToBitmap(Context context, String text, String colorHex, int textSize) {
		if (text == null) {
			text = "";
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		try {
			paint.setColor(Color.parseColor(colorHex));
		} catch (Exception e) {
			paint.setColor(Color.BLACK);
		}
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
				context.getResources().getDisplayMetrics()));
		Paint.FontMetrics fm = paint.getFontMetrics();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
		return bitmap;
	}

	/**
	 * A tab image with a normal and a selected look: the normal image is returned and remembered
	 * with its selected one, which getSelectedBitmap gives back. Either may be null.
	 */
	public static Bitmap createSelectBitmap(Context context, Bitmap normal, Bitmap selected) {
		if (normal == null) {
			return selected;
		}
		if (selected != null) {
			synchronized (SELECTED) {
				SELECTED.put(normal, selected);
			}
		}
		return normal;
	}

	/**
	 * The selected look of a bitmap made by createSelectBitmap, or null.
	 */
	public static Bitmap getSelectedBitmap(Bitmap bitmap) {
		synchronized (SELECTED) {
			return bitmap == null ? null : SELECTED.get(bitmap);
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A round crop of the bitmap's centre square, ringed by a border.
	 * 
	 * @param borderWidth in px
	 * @param borderColor ARGB, e.g. -1 for white
	 */
	public Bitmap getCroppedBitmap(Bitmap bitmap, int borderWidth, int borderColor) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = size / 2f;
		canvas.drawCircle(r, r, r - borderWidth, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, -left, -top, paint);
		if (borderWidth > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(borderColor);
			canvas.drawCircle(r, r, r - borderWidth / 2f, border);
		}
		return out;
	}

	/**
	 * Decodes an image file; null when it can't be read.
	 */
	public Bitmap getImageByPathFromLocal(String filePath) {
		if (filePath == null) {
			return null;
		}
		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * Saves the bitmap as a JPEG named by the current time into the folder.
	 */
	public boolean saveImage(Bitmap bitmap, String dirPath) {
		FileHandler.createDirs(dirPath);
		return SystemUtil.saveBitmap(bitmap, dirPath + "/" + System.currentTimeMillis() + ".jpg", 100);
	}

}
