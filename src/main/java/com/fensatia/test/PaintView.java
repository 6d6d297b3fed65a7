/*
 * Records finger strokes and fixed text labels on a pinch-zoomable drawing surface. init has to
 * run before the first touch, because it creates the scale detector that onTouchEvent calls.
 * onTouchEvent sends each touch one of two ways. While isScaleDetectorAvail is true, pinches go to
 * ScaleListener, which updates scaleFactor, and taps may place labels. Otherwise touches build the
 * current stroke through touchStart, touchMove and touchUp. Each stroke is kept as a FingerPath in
 * paths and each label as a LinearLayout in textFields. onDraw replays both lists scaled by
 * scaleFactor, and normal, emboss, blur and text choose the mode that later strokes and taps use.
 */
package com.fensatia.test;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PaintView extends View {

	public static final int DEFAULT_BG_COLOR = Color.WHITE;
	/**
	 * Minimum movement in pixels along x or y before touchMove extends the stroke; smaller jitter
	 * is skipped.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Last accepted point of the current stroke, in pixels; touchMove measures from it and touchUp
	 * ends the path there.
	 */
	private float mX, mY;
	/**
	 * Read only in init, so a change after init does not alter the stroke width.
	 */
	public static int BRUSH_SIZE = 20;// pixels
	public static final int DEFAULT_COLOR = Color.RED;
	/**
	 * Limits that ScaleListener clamps scaleFactor to; at 1.0 the drawing is never shown smaller
	 * than its natural size.
	 */
	private static float MAX_ZOOM = 5.0f;
	private static float MIN_ZOOM = 1.0f;
	private Path mPath;
	Context ctx;

	private int currentColor;
	private int strokeWidth;
	private int backgroundColor = DEFAULT_BG_COLOR;
	private Bitmap mBitmap;
	private Canvas mCanvas;

	private ScaleGestureDetector scaleDetector;
	private boolean emboss;
	private boolean blur;
	private boolean text;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	/**
	 * While true, touches drive zoom and text placement instead of drawing strokes.
	 */
	public boolean isScaleDetectorAvail = true;

	private Paint mPaint;

	Matrix drawMatrix = new Matrix();
	Path transformedPath = new Path();
	/**
	 * Strokes in the order they were drawn; the last entry is the newest, which clearLast removes.
	 */
	private ArrayList<FingerPath> paths = new ArrayList<FingerPath>();

	private ArrayList<LinearLayout> textFields = new ArrayList<LinearLayout>();
	private Rect clipbounds;
	/**
	 * Raw points of the current stroke, including moves under TOUCH_TOLERANCE; emptied at each
	 * touchStart.
	 */
	private ArrayList<MyPath> pathList = new ArrayList<MyPath>();
	private Mode mode = Mode.NONE;

	public PaintView(Context context) {
		this(context, null);

	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(DEFAULT_COLOR);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xff);

		// Shared filters that onDraw attaches per stroke according to the flags that stroke was
		// created with.
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
		mBlur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
	}

	/**
	 * Divides by densityDpi/160: at 480 dpi, 300 px becomes 100 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * applyDimension multiplies by the display density, so 100 dp at density 3.0 gives 300 px;
	 * touchStart and touchMove use this to undo the dp conversion in onTouchEvent.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}

	public void init(int heightPixels, int widthPixels, Context context) {

		ctx = context;
		// The arguments arrive height first, but the bitmap is created width by height.
		mBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(mBitmap);
		// onTouchEvent calls this detector whenever isScaleDetectorAvail is true, which is the
		// default.
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		currentColor = DEFAULT_COLOR;
		strokeWidth = BRUSH_SIZE;

		setFocusable(true);
		setFocusableInTouchMode(true);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// mCanvas now refers to the view's canvas, whose size drawText reads when it lays out a
		// label.
		mCanvas = canvas;
		clipbounds = canvas.getClipBounds();

		mCanvas.drawColor(Color.TRANSPARENT);

		// Scaling about the origin: with scaleFactor 2, a stroke point at (100, 50) appears at
		// (200, 100), which matches the division in onTouchEvent.
		canvas.scale(scaleFactor, scaleFactor, 0, 0);
		for (FingerPath fp : paths) {
			// mPaint is shared, so color, width and filter are set again for every stroke.
			// Clearing the filter first stops the previous stroke's filter from carrying over, and
			// emboss wins if both flags are set.
			mPaint.setColor(fp.color);
			mPaint.setStrokeWidth(fp.strokeWidth);
			mPaint.setMaskFilter(null);
			if (fp.emboss) {
				mPaint.setMaskFilter(mEmboss);
			} else if (fp.blur) {
				mPaint.setMaskFilter(mBlur);
			}
			transformedPath.transform(drawMatrix, null);

			canvas.drawPath(fp.path, mPaint);
		}
		// Labels are drawn after the strokes, so they sit on top and use the same scale.
		for (LinearLayout fp : textFields) {
			fp.draw(mCanvas);
		}

		mCanvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

		canvas.save();
		canvas.restore();
	}

	private void touchStart(float x, float y) {
		// A new Path goes into the FingerPath, and the FingerPath is added to paths at once, so
		// the stroke shows while it is still being drawn.
		mPath = new Path();
		FingerPath fp = new FingerPath(currentColor, emboss, blur, strokeWidth, mPath);
		paths.add(fp);
		mPath.reset();
		// x and y arrive in dp and are turned back into pixels, the unit of mX, mY and
		// TOUCH_TOLERANCE.
		mPath.moveTo(convertDpToPixel(x, getContext()), convertDpToPixel(y, getContext()));
		pathList.clear();
		pathList.add(new MyPath(convertDpToPixel(x, getContext()), (convertDpToPixel(y, getContext()))));
		mX = convertDpToPixel(x, getContext());
		mY = convertDpToPixel(y, getContext());

	}

	/**
	 * Needs touchStart to have run first, because mPath is null until then.
	 */
	private void touchMove(float x, float y) {
		float dx = Math.abs(convertDpToPixel(x, getContext()) - mX);
		float dy = Math.abs((convertDpToPixel(y, getContext())) - mY);
		pathList.add(new MyPath(convertDpToPixel(x, getContext()), (convertDpToPixel(y, getContext()))));

		// The previous point becomes the control point and the midpoint becomes the end, which
		// smooths the curve. From (100, 100), a move to (110, 104) has dx 10, so quadTo ends at
		// (105, 102). A move to (102, 103) changes neither the path nor mX and mY.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (convertDpToPixel(x, getContext()) + mX) / 2,
					((convertDpToPixel(y, getContext())) + mY) / 2);
			mX = convertDpToPixel(x, getContext());
			mY = convertDpToPixel(y, getContext());

		}
	}

	private void touchUp() {
		// Closes the gap between the last midpoint and the last accepted point.
		mPath.lineTo(mX, mY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// for Zooming and panning; the canvas is drawn scaled, so touches are scaled back
		float x = event.getX() / scaleFactor;
		float y = event.getY() / scaleFactor;
		// In zoom mode every event reaches the detector before the switch runs, so a pinch and the
		// closing tap are both seen.
		if (isScaleDetectorAvail)
			scaleDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isScaleDetectorAvail) {
				Log.i("Niral", "DOWN");
			} else {
				touchStart(convertPixelsToDp(x, getContext()), convertPixelsToDp(y, getContext()));
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isScaleDetectorAvail) {
				Log.i("Niral", "ACTION_MOVE");
			} else {
				touchMove(convertPixelsToDp(x, getContext()), convertPixelsToDp(y, getContext()));
			}
			invalidate();

			break;
		case MotionEvent.ACTION_UP:
			if (isScaleDetectorAvail) {
				Log.i("Niral", "ACTION_UP");
				// In zoom mode a tap adds a label only when text mode is on; x and y are already
				// corrected for scale.
				if (text) {
					drawText(x, y);
				}
			} else {
				touchUp();
			}
			invalidate();
			break;
		}
		// Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * The mode setters keep the three flags mutually exclusive. emboss and blur are copied into
	 * each FingerPath at touchStart, so switching mode changes only strokes begun afterwards. text
	 * is read on each tap and in clearLast.
	 */
	public void normal() {
		emboss = false;
		blur = false;
		text = false;

	}

	public void emboss() {
		emboss = true;
		blur = false;
		text = false;
	}

	public void blur() {
		emboss = false;
		blur = true;
		text = false;
	}

	public void text() {
		emboss = false;
		blur = false;
		text = true;
	}

	/**
	 * Removes every stroke and label but leaves scaleFactor and the mode as they are.
	 */
	public void clear() {
		paths.clear();
		pathList.clear();
		textFields.clear();
		invalidate();

	}

	// Draws a fixed sample stroke
	public void drawLine() {
		// Coordinates are in dp, as touchStart and touchMove expect. No touchUp follows, so the
		// final lineTo is not added. The stroke takes the current color, width and filter flags.
		touchStart(130, 163);
		touchMove(186, 118.5f);
		touchMove(184.5f, 122.5f);
		touchMove(181.5f, 125f);
		touchMove(176, 131.5f);
		touchMove(175, 133);
		touchMove(173.5f, 135.5f);
		touchMove(172.5f, 137.5f);
		touchMove(172, 139);
		touchMove(171.5f, 141);
		touchMove(171.5f, 141.5f);
		touchMove(171.5f, 142);
		touchMove(171, 144);
		touchMove(170, 145.5f);
		touchMove(170, 146.5f);
		touchMove(169, 147.5f);
		touchMove(169, 148);
		touchMove(169, 148.5f);
		touchMove(169, 150);
		touchMove(169, 151);
		touchMove(169, 152.5f);
		touchMove(169, 153);
		touchMove(169, 154);
		touchMove(169, 154.5f);
		touchMove(170, 155);
		touchMove(170.5f, 155.5f);
		touchMove(170.5f, 156);
		touchMove(171, 156);
		touchMove(172.5f, 156f);
		touchMove(172, 156);
		touchMove(133, 163.5f);
		touchMove(169, 157.5f);

		invalidate();

	}

	/**
	 * The label is a detached layout holding one TextView, offset by the tap point as margins. It
	 * is measured and laid out by hand against mCanvas's size and drawn only by onDraw.
	 */
	public void drawText(float x, float y) {
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView tView = new TextView(getContext());
		tView.setVisibility(View.VISIBLE);
		tView.setText("Hello world");
		layout.addView(tView);
	
		// Margins are rounded, so a tap at (120.6, 80.4) puts the label's top left at (121, 80).
		tvParams.setMargins(Math.round( x), Math.round(y), 0, 0);
		tView.setLayoutParams(tvParams);
		layout.measure(mCanvas.getWidth(), mCanvas.getHeight());
		layout.layout(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
		textFields.add(layout);

	}

	private enum Mode {
		NONE, DRAG, ZOOM
	}

	void setOffset(float x, float y) {
		// Moves only the anchor that touchMove and touchUp use next; strokes already in paths stay
		// where they are.
		this.mX +=x;
		this.mY +=y;
		invalidate();
	}

	private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	private float scaleFactor = 1.f; //scale factor

	/**
	 * Sets the scale factor to use when drawing.
	 * 
	 * @param scale
	 *            - the new scaling factor.
	 */
	void setScaleFactor(float scale) {
		// Not clamped to MIN_ZOOM and MAX_ZOOM, and no redraw is requested; the new value shows at
		// the next draw.
		scaleFactor=scale;
	}

	/**
	 * Enables or disables pinch-zoom handling; while disabled, touches draw.
	 *
	 * @param context
	 *            - the calling context.
	 */
	void setScaleDetector(Context context, boolean isAvail) {
		// postInvalidate can be called from a thread other than the UI thread.
		isScaleDetectorAvail = isAvail;

		this.postInvalidate();
	}

	public void clearLast() {
		// In text mode the newest label is removed, otherwise the newest stroke; an empty list is
		// left unchanged.
		if(text){
			if(textFields.size() > 0)
				textFields.remove(textFields.size() - 1);
		}else{
			if(paths.size() > 0)
				paths.remove(paths.size() - 1);
		}
		invalidate();
		
		
	}

	/**
	 * Turns off pinch-zoom handling so that touches draw again.
	 */
	public void deleteScaleFactor() {
		isScaleDetectorAvail = false;
		invalidate();
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	    	Log.e("Niral","Scale : "+detector.getScaleFactor());

	        // getScaleFactor is the change since the last handled event, so the product builds up.
	        // 4.0 times 1.5 gives 6.0, which is clamped to 5.0, and 0.8 times 1.0 is raised to
	        // 1.0.
	        scaleFactor *= detector.getScaleFactor();
	        scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));

	        invalidate();
	        // Returning true marks the event as handled, so the detector measures the next change
	        // from this point.
	        return true;
	    }
	}

}
