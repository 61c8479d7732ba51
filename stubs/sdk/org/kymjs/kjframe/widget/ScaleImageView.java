/* Stand-in for the KJFrame library's ScaleImageView (not available from any registry): an
 * ImageView that, when switched on, zooms to 2x around a double tap (a second double tap goes back)
 * and turns the image with two fingers. The first gesture takes over the image's current placement
 * as its 1x matrix; a new image brings back the layout's scale type. */
package org.kymjs.kjframe.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
	private boolean canDoubleClick;
	private boolean canRotate;
	private GestureDetector detector;
	private ScaleType layoutScaleType;
	private Matrix baseMatrix;
	private boolean zoomed;
	private float lastAngle;
	private boolean turning;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (!canDoubleClick || getDrawable() == null) {
					return false;
				}
				takeMatrix();
				Matrix m = new Matrix(baseMatrix);
				if (!zoomed) {
					m.postScale(2f, 2f, e.getX(), e.getY());
				}
				zoomed = !zoomed;
				setImageMatrix(m);
				return true;
			}
		});
	}

	public void setCanDoubleClick(boolean canDoubleClick) {
		this.canDoubleClick = canDoubleClick;
	}

	public void setCanRotate(boolean canRotate) {
		this.canRotate = canRotate;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		restore();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		restore();
		super.setImageResource(resId);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canDoubleClick && !canRotate) {
			return super.onTouchEvent(event);
		}
		detector.onTouchEvent(event);
		if (canRotate && getDrawable() != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2) {
					takeMatrix();
					lastAngle = angle(event);
					turning = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (turning && event.getPointerCount() >= 2) {
					float a = angle(event);
					Matrix m = new Matrix(getImageMatrix());
					m.postRotate(a - lastAngle, (event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
					setImageMatrix(m);
					lastAngle = a;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				turning = false;
				break;
			default:
				break;
			}
		}
		return true;
	}

	/** Switches to matrix placement, keeping where the image is now shown as the 1x matrix. */
	private void takeMatrix() {
		if (baseMatrix == null) {
			baseMatrix = new Matrix(getImageMatrix());
			layoutScaleType = getScaleType();
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(new Matrix(baseMatrix));
		}
	}

	/** Puts back the layout's placement (called when the image changes). */
	private void restore() {
		if (baseMatrix != null) {
			baseMatrix = null;
			zoomed = false;
			turning = false;
			setScaleType(layoutScaleType);
		}
	}

	private static float angle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}
}
