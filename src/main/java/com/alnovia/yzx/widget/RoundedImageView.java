/*
 * Paints the drawable through a bitmap shader inside a rounded rectangle or oval path and strokes
 * the same path as a border. onDraw takes the drawable's bitmap, or renders other drawables once
 * into a cached one, and builds the shader matrix from the drawable's bounds, the image matrix and
 * the padding; draw can also clip the whole view, background included, to the shape. Each setter
 * invalidates to redraw.
 */
package com.alnovia.yzx.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture inside a rounded rectangle (or an oval) and strokes a
 * border around it. The picture keeps the placement that the scale type gives it; the tile modes
 * say what fills the shape where the picture does not reach.
 */
public class RoundedImageView extends ImageView {

	/**
	 * In pixels, used as both the x and the y radius.
	 */
	private float cornerRadius;
	private float borderWidth;
	private int borderColor = Color.BLACK;
	private boolean oval, mutateBackground;
	private Shader.TileMode tileModeX = Shader.TileMode.CLAMP;
	private Shader.TileMode tileModeY = Shader.TileMode.CLAMP;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final Matrix shaderMatrix = new Matrix();
	/**
	 * The bitmap drawn for a drawable that is not a BitmapDrawable, kept until the drawable
	 * changes.
	 */
	private Drawable cachedDrawable;
	private Bitmap cachedBitmap;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float radius) {
		cornerRadius = radius;
		invalidate();
	}

	public void setBorderWidth(float width) {
		borderWidth = width;
		invalidate();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public void setOval(boolean oval) {
		this.oval = oval;
		invalidate();
	}

	/**
	 * With true, the background is cut to the same shape as the picture.
	 */
	public void mutateBackground(boolean mutate) {
		mutateBackground = mutate;
		invalidate();
	}

	public void setTileModeX(Shader.TileMode mode) {
		tileModeX = mode;
		invalidate();
	}

	public void setTileModeY(Shader.TileMode mode) {
		tileModeY = mode;
		invalidate();
	}

	/**
	 * The shape over the content area, inset on every side by the given amount. The picture and
	 * the border use half the border width, so that the stroke stays inside the view.
	 */
	private Path shapePath(float inset) {
		// With width 100, no padding and a border of 4, the inset is 2 and the rect runs from 2 to
		// 98; the stroke, 2 on each side of the path, reaches 0 and 100.
		rect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		Path path = new Path();
		if (oval) {
			path.addOval(rect, Path.Direction.CW);
		} else {
			path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		}
		return path;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mutateBackground) {
			int save = canvas.save();
			// Clipping before super.draw cuts the background and everything drawn after it, onDraw
			// included; restoring the save count removes the clip again.
			canvas.clipPath(shapePath(0));
			super.draw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is never called, so the drawable is painted only through the shader below.
		Drawable d = getDrawable();
		Bitmap bmp = toBitmap(d);
		Path shape = shapePath(borderWidth / 2);
		if (bmp != null) {
			// The drawable's bounds and the image matrix place the picture as ImageView would;
			// the shader maps the bitmap's own pixels onto those bounds.
			Rect b = d.getBounds();
			// Maps bitmap pixels to the drawable's bounds first: a 50x50 bitmap in bounds
			// 0,0,100,100 scales by 2. The image matrix then applies the scale type, and the
			// padding shift comes last because the canvas here is not offset by padding.
			shaderMatrix.setScale(b.width() / (float) bmp.getWidth(), b.height() / (float) bmp.getHeight());
			shaderMatrix.postTranslate(b.left, b.top);
			shaderMatrix.postConcat(getImageMatrix());
			shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
			BitmapShader shader = new BitmapShader(bmp, tileModeX, tileModeY);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			// Filling the path with the shader paint is what keeps the picture inside the shape.
			canvas.drawPath(shape, bitmapPaint);
		}
		if (borderWidth > 0) {
			// The stroke is centred on the path, hence the path inset of half the width.
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			canvas.drawPath(shape, borderPaint);
		}
	}

	private Bitmap toBitmap(Drawable d) {
		if (d == null) {
			return null;
		}
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// The cache is keyed on the drawable object, so redrawing the same object reuses its first
		// rendering even if that drawable's content has changed.
		if (d != cachedDrawable) {
			Rect b = d.getBounds();
			// Bitmap.createBitmap rejects a zero size, so empty bounds give a 1x1 bitmap.
			int w = Math.max(b.width(), 1);
			int h = Math.max(b.height(), 1);
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			c.translate(-b.left, -b.top);
			d.draw(c);
			cachedDrawable = d;
			cachedBitmap = bmp;
		}
		return cachedBitmap;
	}
}
