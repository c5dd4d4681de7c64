package com.prirevik.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.prirevik.base.Image;
import com.prirevik.base.Size;

import java.nio.ByteBuffer;

public class Wheel extends Widget
{
	private static final String TAG = "Wheel";
	
	/**
	 * Default span in radians, symmetric about zero, about 120 degrees in total.
	 */
	private static final double DEFAULT_MIN_ANGLE = -1.0466667;
	private static final double DEFAULT_MAX_ANGLE = 1.0466667;

	public interface WheelCallback
	{
		public Image getImage();
	}

	private Point mCenter = new Point();
	private int mRadiusX, mRadiusY;
	private float mRimW = 25;
	private float mRimH = 25;

	private RectF mRectF;
	
	private float mIndicTouchR2;
	
	private PaintConfig mPaintCfg;
	private PaintConfig mIndicatorPaintCfg;
	
	// layout params relative to the wheel bitmap:
	private float mRelR;
	private float mRelRimW;
	private float mRelIndicatorY, mRelIndicatorExtraY;
	
	private PointF mRelCenter = new PointF();
	
	private Rect mRect;
	private Rect mBmpRect = new Rect();
	Matrix mMatrix = new Matrix();
	

	private Bitmap mWheelBmp;
	private Bitmap mMagBmp, mMagBmp2;	// magnifier bitmaps
	private Bitmap mIndicatorBmp;
	private PointF mIndicScale = new PointF();
	
	private int mPivot;
	/**
	 * -1 means no marked position; draw only handles indices >= 0.
	 */
	private int mMarkedIndex = -1;

	private Paint mPaint;
	
	private WheelCallback mCallback;

	private int mElemCount;
	private int mCurIndex;
	private int mPrevIndex;
	
	private double mThetaIvl;
	private double mThetaOffset; // offset added to each angle, modulo 2*pi
	private double mThetaMin, mThetaMax;
	private float mCurAngle;

	private boolean mDrawMarked = false; // true --> draw translucent arrow
	private static final int ONE_REVOLUTION = 0, RESTRICT_TO_IVL = 1;
	private static final int MULTIPLE_REVOLUTIONS = 2;
	
	private int mAngleMode = RESTRICT_TO_IVL;
	private int mNumRevolutions = 3;
	
	public float getIndicatorExtraY()
	{
		return mRelIndicatorExtraY;
	}
	
	public Wheel(UiManager uiMgr)
	{
		super(uiMgr);

		mPaintCfg = new PaintConfig();
		mPaintCfg.mColor = 0xFFFFFFFF;
		mPaintCfg.mAlpha = 255;
		mPaintCfg.setShadowLayer(5, -2, 2, 0xFF000000);

		mPaintCfg.mAntiAlias = true;
		mPaintCfg.mStyle = Paint.Style.FILL;
		
		mIndicatorPaintCfg = new PaintConfig();
		mIndicatorPaintCfg.mColor = 0xFFFFFFFF;
		mIndicatorPaintCfg.mAlpha = 128;
		mIndicatorPaintCfg.mAntiAlias = true;
		mIndicatorPaintCfg.mStyle = Paint.Style.FILL;

		mPaint = new Paint();
		
		// thetaMin/Max in rad
		mThetaMin = DEFAULT_MIN_ANGLE;
		mThetaMax = DEFAULT_MAX_ANGLE;
	}

	public void setLayoutParams(Bitmap wheelBmp, Bitmap indicatorBmp,
			PointF relCenter, float relR, float relRimW, float relIndicatorY,
			float relIndicatorExtraY)
	{
		mWheelBmp = wheelBmp;
		mIndicatorBmp = indicatorBmp;
		mRelCenter.set(relCenter);
		mRelR = relR;
		mRelRimW = relRimW;
		mRelIndicatorY = relIndicatorY;
		mRelIndicatorExtraY = relIndicatorExtraY;
	}

	public void setSize(int size)
	{
		mElemCount = size;
	}

	public void setPivot(int pivot)
	{
		mPivot = pivot;
	}

	public void setCallback(WheelCallback callback)
	{
		mCallback = callback;
	}

	public void select(int index)
	{
		mCurIndex = index;
	}

	public void markPosition(int index)
	{
		mMarkedIndex = index;
	}
	
	// set position from a bounding rect:
	public void setPosition(Rect rct)
	{
		setPosition(rct.centerX(), rct.centerY(), rct.width()/2, rct.height()/2);
	}
	
	// set position: center and halfs of bounding rect axes:
	private void setPosition(int x, int y, int dx, int dy)
	{
		Size si = mUiMgr.dims();
		
		// Builds the bounding rect and shifts it back inside the screen. Each side that sticks out
		// adds an offset toward the inside; for example, left = -10 gives an x offset of +10. If
		// the rect is larger than the screen on an axis, both offsets apply and their sum can
		// leave it partly outside.
		int x0 = x-dx, y0=y-dy, x1=x+dx, y1=y+dy;
		Rect r = new Rect(x0, y0, x1, y1);
		
		int Wmin = 0, Hmin = 0, Wa = si.getWidth(), Ha = si.getHeight();
		int dr0=0, dt0=0, dr1=0, db0=0;
		
		if (r.left < Wmin)
			dr0 = (Wmin - r.left);
		if (r.top < Hmin)
			dt0 = (Hmin - r.top); 
		if (r.right > Wa)
			dr1 = -(r.right - Wa);
		if (r.bottom > Ha)
			db0 = -(r.bottom - Ha);
		
		r.offset(dr0+dr1, dt0+db0);
		
		mCenter.x = Math.round(r.exactCenterX());
		mCenter.y = Math.round(r.exactCenterY());
		// Provisional; both radii are recomputed from the bitmap rect further down.
		mRadiusX = Math.round(dx);
		mRadiusY = Math.round(dy);
		
		mRect = new Rect(r);

		// bmp geometry:
		
		mRectF = new RectF(mRect);
		
		dx = mRect.width()/2;
		dy = mRect.height()/2;
		// Sizes the wheel bitmap so that its mRelR fraction equals the half-size of the rect.
		// Example: half-width 100 and mRelR 0.4 give a bitmap width of 250. With mRelCenter.x 0.5
		// the bitmap spans center ± 125, and the radius below comes back as 100.
		float wbs = dx / mRelR;
		float hbs = dy / mRelR;
		float xcbs = wbs*mRelCenter.x;
		float ycbs = hbs*mRelCenter.y;
		
		mBmpRect.left = Math.round(mCenter.x - xcbs);
		mBmpRect.top = Math.round(mCenter.y - ycbs);
		mBmpRect.right = Math.round(mCenter.x + wbs - xcbs);
		mBmpRect.bottom = Math.round(mCenter.y + hbs - ycbs);

		mRadiusX = Math.round(mBmpRect.width() * mRelR);
		mRadiusY = Math.round(mBmpRect.height() * mRelR);

		mRimW = mRelRimW * wbs;
		mRimH = mRelRimW * hbs;
		
		// Insets the clip oval by half the rim, so the image is clipped at the middle of the rim.
		mRectF.inset(mRimW * 0.5f, mRimH * 0.5f);
		
		if (mIndicatorBmp != null)
			mIndicScale.x = (float) mBmpRect.width() / mIndicatorBmp.getWidth();
		mIndicScale.y = mIndicScale.x;
		
		// Stored squared so contains() can compare it with a squared distance and skip the square
		// root.
		mIndicTouchR2 = mBmpRect.height() * mRelIndicatorExtraY * 2f;
		mIndicTouchR2 *= mIndicTouchR2;
		
		Log.d(TAG, String.format("mRect = (%d,%d) %dx%d", mRect.left, mRect.top, mRect.width(), mRect.height()));
		Log.d(TAG, "mRect AR = " + ((float)mRect.width()/mRect.height()));

	}

	
	public void setAngleInterval(double thetaMin, double thetaMax) {
		
		mThetaMin = thetaMin;
		mThetaMax = thetaMax;
		
		updateAngleParams();
	}

	public void getRect(Rect rctTo)
	{
		rctTo.set(mRect);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		if (!mVisible)
			return false;

		int x = Math.round(evt.getX()), y = Math.round(evt.getY());
		
		int s = -1;

		if (evt.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (!this.contains(x, y))
			{
			}
			
			mDown = true;
			// -1 matches no index, so the first event of each press always reports focus and
			// fetches an image.
			mPrevIndex = -1;
		}
		else
		{
			if (!mDown)
				return false;
		}

		
		// Cleared so that draw falls back to mMagBmp.
		mMagBmp2 = null;
		
		double angle;
		
		angle = getAngleRestricted(x, y);
		
		
		s = angleToIndex(angle);
		s = wrapIndex(s, mElemCount);
		
		// Reverses the index; getIndex reverses it back, so drawing uses the unreversed position.
		s = (mElemCount - 1) - s;
		
		// Touches outside both the wheel and the indicator keep the current selection instead of
		// the angle's index.
		if (!this.contains(x, y))
		{
			s = mCurIndex;
		}
		
		// Focus is reported and a new image fetched only when the index changes. A cancelled
		// gesture still fetches but does not report focus.
		if (s != mPrevIndex)
		{
			if (evt.getAction() != MotionEvent.ACTION_CANCEL)
			{
				mUiMgr.onIndexFocused(this, s);
			}

			getImage();
			mPrevIndex = s;
		}
		if (evt.getAction() == MotionEvent.ACTION_UP)
		{
			mDown = false;
			
			mUiMgr.onIndexSelected(this, s);
		}

		mCurIndex = s;
		return true;
	}

	private ByteBuffer mIntBuffer;

	// TODO: why keep this interface? why transform it into Bitmap?
	public void setImage(Bitmap bmp)
	{
		if (bmp != null)
		{
			createBitmap(bmp.getWidth(), bmp.getHeight());

			// Two bytes per pixel, matching the RGB_565 mMagBmp. The buffer is reused and
			// reallocated only when too small.
			int size = bmp.getWidth() * bmp.getHeight() * 2;
			if (mIntBuffer == null || mIntBuffer.capacity() < size)
			{
				mIntBuffer = ByteBuffer.allocateDirect(size);
			}
			mIntBuffer.rewind();
			bmp.copyPixelsToBuffer(mIntBuffer);
			// copyPixelsToBuffer advances the position; rewinding lets copyPixelsFromBuffer read
			// from the start.
			mIntBuffer.rewind();

			mMagBmp.copyPixelsFromBuffer(mIntBuffer);
		}
	}

	public void setImage(Image img)
	{
		Size si = img.getDimensions();
		createBitmap(si.getWidth(), si.getHeight());
		// The image buffer must hold width*height RGB_565 pixels for this copy.
		mMagBmp.copyPixelsFromBuffer(img.asBuffer());
	}

	// get image from callback
	private void getImage()
	{
		// mCallback must be set before any touch reaches onTouchEvent.
		Image img = mCallback.getImage();
		createBitmap(img.getDimensions().getWidth(), img.getDimensions().getHeight());
		mMagBmp.copyPixelsFromBuffer(img.asBuffer());
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (mVisible)
		{
			canvas.save();

			// Clips the magnified image to the inner oval. The restore before the wheel bitmap is
			// drawn keeps the wheel itself unclipped.
			Path path = new Path();
			path.reset();
			path.addOval(mRectF, Path.Direction.CW);
			canvas.clipPath(path);

			if (mMagBmp2 == null)
				canvas.drawBitmap(mMagBmp, null, mRect, null);
			else
				canvas.drawBitmap(mMagBmp2, null, mRect, null);
			
			path.reset();

			canvas.restore();

			canvas.drawBitmap(mWheelBmp, null, mBmpRect, null);

			int index = getIndex();

			// Adding pi/2 makes angle 0 point straight down in screen coordinates, the same
			// measure getAngleRestricted uses.
			float ang = (float)(index * mThetaIvl + mThetaOffset + Math.PI / 2);

			if (mMarkedIndex >= 0 && mDrawMarked)
			{
				mIndicatorPaintCfg.apply(mPaint);
				// indicator:
				ang = (float)(mMarkedIndex * mThetaIvl + mThetaOffset + Math.PI / 2);
				drawPointer(canvas, ang);
				mPaint.setColor(0xFFFFFFFF);
			}

			if (mIndicatorBmp != null)
				drawIndicator(canvas, ang);
			else
			{
				mPaint.setColor(0xFFFFFFFF);
				mPaintCfg.apply(mPaint);
			
				// hand (solid arrow):
				ang = getIndicatorAngle(index); 
			
				drawPointer(canvas, ang);
			}
		}
	}
	

	private void drawIndicator(Canvas canvas, float angRad)
	{
		mMatrix.reset();
		// Order matters: scale, move to the bitmap rect, then rotate about the rect's center.
		mMatrix.setScale(mIndicScale.x, mIndicScale.y);
		mMatrix.postTranslate(mBmpRect.left, mBmpRect.top);
		// Converts to degrees and subtracts 90, undoing the added pi/2; angRad = pi/2 leaves the
		// bitmap unrotated.
		float ang = (float)(360.0f*angRad / (2*Math.PI) - 90);
		mMatrix.postRotate(ang, mBmpRect.exactCenterX(), mBmpRect.exactCenterY());
		canvas.drawBitmap(mIndicatorBmp, mMatrix, null);
	}

	private void drawPointer(Canvas canvas, float angRad)
	{
		float halfStep = (float)Math.PI/50; // magic number, may need to be adapted for different sizes of the wheel
		drawPointer(canvas, angRad, halfStep);
	}
	
	// Draws the pointer as a line from the inner rim outwards past the wheel.
	private void drawPointer(Canvas canvas, float angRad, float halfStep)
	{
	
		canvas.save();
		
		float x0, y0, x1, y1, cx = mBmpRect.exactCenterX(), cy = mBmpRect.exactCenterY();
		Path crc = new Path();
		
		float rxi = mRadiusX - mRimW, ryi = mRadiusY - mRimH;
		float rxo = mRadiusX+10, ryo = mRadiusY+10;

		x0 = cx + (float) Math.cos(angRad - halfStep) * rxi; // inner radius
		y0 = cy + (float) Math.sin(angRad - halfStep) * ryi;
		crc.moveTo(x0, y0);
		
		x0 = cx + (float) Math.cos(angRad) * rxo; // outer radius
		y0 = cy + (float) Math.sin(angRad) * ryo;
		
		x1 = cx + (float) Math.cos(angRad) * rxi; // inner radius
		y1 = cy + (float) Math.sin(angRad) * ryi;
		
		//////////////////////
		// draw line extension:
		//////////////////////
		
		float extCenterOff = 20f;
		
		// rxi + mRimW equals mRadiusX, so the line runs from the inner rim edge to 20 px past the
		// outer radius.
		x0 = cx + (float) Math.cos(angRad) * (rxi + mRimW + extCenterOff); // outer
		y0 = cy + (float) Math.sin(angRad) * (ryi + mRimH + extCenterOff);
		canvas.drawLine(x1, y1, x0, y0, mPaint);
		canvas.restore();
		
	}
	
	@Override
	public void show()
	{
		// Recomputes the step here, so a setSize call made before show takes effect.
		updateAngleParams();
		super.show();
	}
	
	private void createBitmap(int width, int height)
	{
		// The bitmap is reallocated only when the size changes, and the old one is recycled first.
		if (mMagBmp != null)
		{
			if (mMagBmp.getWidth() != width || mMagBmp.getHeight() != height)
			{
				mMagBmp.recycle();
				mMagBmp = null;
			}
		}
		if (mMagBmp == null)
		{
			Log.d(TAG, "creating bitmap");
			mMagBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Log.d(TAG, String.format("%dx%d", mMagBmp.getWidth(), mMagBmp.getHeight()));
		}
	}

	private void updateAngleParams() {
		
		// Step between elements. The default span of about 2.093 rad with 5 elements gives about
		// 0.523. mElemCount must be at least 2, otherwise the divisor is zero or negative.
		mThetaIvl = (mThetaMax - mThetaMin) / (mElemCount - 1);
		mThetaOffset = mThetaMin;
		mThetaOffset = wrapAngle(mThetaOffset); // not sure this is necessary
	}

	private boolean contains(int x, int y)
	{
		float dx = (x - mCenter.x), dy = (y - mCenter.y);
		float rx2 = mRadiusX*mRadiusX, ry2 = mRadiusY*mRadiusY;
		// This is the ellipse test multiplied through by rx2*ry2. It accepts dx²/rx² + dy²/ry² <=
		// 2, which reaches about 1.41 times the radius. For a circle of radius 100 it accepts
		// touches up to about 141 px from the center.
		float d = dx*dx*ry2 + dy*dy*rx2;
		
		if (d <= 2*rx2*ry2)
			return true;
		
		// Check if the indicator was touched.
		int index = getIndex();
		float ang = getIndicatorAngle(index);
		
		// The indicator's touch circle sits half the extra height beyond the radius, along the
		// current indicator angle.
		float indicRadiusX = mRadiusX + mBmpRect.height() * mRelIndicatorExtraY * 0.5f;
		float indicRadiusY = mRadiusY + mBmpRect.height() * mRelIndicatorExtraY * 0.5f;
		
		float indicCenterX = mCenter.x + (float)Math.cos(ang)*indicRadiusX,
			  indicCenterY = mCenter.y + (float)Math.sin(ang)*indicRadiusY;
		
		dx = (x - indicCenterX);
		dy = (y - indicCenterY);
		
		d = dx*dx + dy*dy;


		return (d <= mIndicTouchR2); // check if the point lies inside the indicator

	}

	private boolean mDown = false;
	
	@SuppressWarnings("unused")
	private double turnToCenter(double angle)
	{
		angle = (float) wrapAngle(angle);

		// unit vector in the direction of argument angle:
		float x = (float) Math.cos(angle), y = (float) Math.sin(angle);

		// unit vector in the direction of the mCenter:
		float ux = -x, uy = -y;

		// reference unit vector:
		float vx = 0, vy = -1;

		float uv = ux * vx + uy * vy; // dot

		double theta = (Math.acos(uv) * Math.signum(ux));
		
		return wrapAngle(theta);
	}
	
	private final int angleToIndex(double angle) {
		
		// Angles below mThetaMin give 0. Others round to the nearest step and are capped at
		// mElemCount - 1. With the default span and 5 elements, angle 0 gives 1.0467 / 0.5233 =
		// index 2.
		int index = angle < mThetaMin ? 0 : (int) Math.round((angle - mThetaMin) / mThetaIvl);
		
		if (index >= mElemCount)
			index = mElemCount - 1;
		
		return index;
	}
	
	private final double wrapAngle(double angle){
		
		// Steps by 2*pi until the angle is in [0, 2*pi). Large inputs take many passes. NaN is
		// returned unchanged because both comparisons are false.
		while (angle < 0 || angle >= 2*Math.PI) {
			if (angle < 0)
				angle += 2 * Math.PI;
			else if (angle >= 2*Math.PI)
				angle -= 2 * Math.PI;
		}
		return angle;
	}
	
	// wrap index in case of user exceeding the angle limits
	private final int wrapIndex(int index, int elemCount) {
		
		if (index < 0)
			index = 0;
		else if (index >= elemCount)
			index = elemCount - 1;
		
		return index;
	}
	
		
	private final int getIndex()
	{
		// We reverse the index so that the 0 will become the last index and vice versa.
		// This goes with the coordinate-system of the wheel (which is different from 
		// that of this implementation (left --> negative for mThetaIvl)). 
		// This revised definition of dir of mThetaIvl is a somewhat better definition.
		return (mElemCount-1) - mCurIndex;
	}
	
	// Return the angle of an indicator that moves around with mouse:
	private final float getIndicatorAngle(int index)
	{
		float ang = (float)(index * mThetaIvl + mThetaOffset + Math.PI / 2);
		// IMO this should not wrap; alternatively one could wrap via an argument to this method:
		return ang;
	}
	
	
	private final double getAngle(double x, double y) // x,y in screen coordinates
	{
		// Uses the same measure as getAngleRestricted, but maps the result into [0, 2*pi).
		double angle = -Math.atan2(x - mCenter.x, y - mCenter.y);
		
		// translate to unit circle starting from origin keeping the orig. nonneg. sense of positive rotation:
		if (angle < 0)
		{
			angle += 2*Math.PI;
		}
		
		// wrap to [0, 2pi]
		angle = wrapAngle(angle);
		
		return angle;
	}
	

	private final double getAngleRestricted(double x, double y) // x,y in screen coordinates
	{
		// The angle is measured from straight down (+y on screen): down gives 0, right gives -pi/2
		// and left gives pi/2. The result lies in (-pi, pi]; only exactly -pi is moved to pi.
		double angle = -Math.atan2(x - mCenter.x, y - mCenter.y);
		
		// translate to unit circle starting from origin keeping the orig. nonneg. sense of positive rotation:
		if (angle <= -Math.PI)
			angle += 2*Math.PI;
		
		return angle;
	}
	
	
}
