/*
 * Displays one comic page bitmap scaled to fit the view, and lets the user zoom, pan and change
 * page by touch. The position is kept as baseScale (the fit factor from resetZoom), zoomScale (1
 * to 16) and offset (bitmap pixels from the image centre). updateMatrix combines these on each
 * onDraw, and clampOffset keeps them inside the image. Touches reach the detectors only after
 * attach supplies a PageNavigator with pages. Edge taps and flings turn pages, centre taps toggle
 * the activity's buttons, and a long press opens GotoPageDialog.
 */
package com.DradeLio.comicviewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.comic.page.PageNavigator;
import com.DradeLio.R;

@TargetApi(8) 
public class BitmapView extends View {
	CommicActivity activity = null;
	private PageNavigator navigator;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	
	/**
	 * True while the page is at fit size. handleDoubleTap uses it, with zoomScale, to choose
	 * between zooming in and resetting.
	 */
	boolean fitToView = true;
	private Rect viewRect;
	/**
	 * The drawn scale is baseScale * zoomScale, so zoomScale 1 means fit to view.
	 */
	private float baseScale = 1;
	private float zoomScale = 1;
	private Matrix matrix = new Matrix();
	
	/**
	 * Pan position in bitmap pixels relative to the image centre, so (0,0) centres the page.
	 * clampOffset bounds it after each change.
	 */
	private PointF offset = new PointF(0,0);
	private PointF savedOffset = new PointF(0, 0);
	
	private Paint textPaint;
	private Paint fillPaint;
	private String message = null;
	
	private Rect textBounds;
	private Rect textBox;
	private Bitmap bitmap;
	
	

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent motionEvent) {
			if (navigator != null && navigator.getPageCount() > 0) {
				handleDoubleTap(motionEvent);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {

			// Page flings are ignored while zoomed in, which leaves the scroll gesture free to
			// pan.
			if (navigator != null && zoomScale == 1 && navigator.getPageCount() > 0) {
				// While activity.overlayState is positive, the gesture clears it and sets
				// activity.overlayDismissed instead of turning the page.
				if (activity.overlayState > 0) {
					activity.overlayDismissed = true;
					activity.overlayState = 0;
					return false;
				}
				return navigator.onFling(e1, e2, vx, vy);
			}
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			if (navigator != null && navigator.getPageCount() > 0)
				new GotoPageDialog(getContext(), BitmapView.this).show();
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (navigator.getPageCount() > 0)
				scrollBy(distanceX, distanceY);
			return true;
		}
		@Override
		 public boolean onSingleTapUp(MotionEvent e) {
			// Tap zones: with a 1080 px view, getPointWidth is 216. Raw X up to 216 flips back,
			// below 864 runs activity.hideToggleButtons or showToggleButtons depending on
			// activity.toggleButtonsVisible, and the rest flips forward. Raw screen X is compared
			// with the view width.
			if (navigator.getPageCount() > 0) {
				if ((int) e.getRawX() <= getPointWidth()) {
					if (activity.overlayState > 0) {
						activity.overlayDismissed = true;
						activity.overlayState = 0;
						return true;
					} else if (!navigator.flipBackward())
							return true;
					
	            } else if ((int) e.getRawX() < viewRect.width() - getPointWidth()) {
					if (activity.toggleButtonsVisible) {
						activity.hideToggleButtons();
					} else {
						activity.showToggleButtons();
					}
					return true;
				} else {
					if (activity.overlayState > 0) {
						activity.overlayDismissed = true;
						activity.overlayState = 0;
						return true;
					} else if (!navigator.flipForward()) 
					return true;
				}
				// Reached only after a successful flip; a failed flip has already returned above
				// without calling showCurrent.
				navigator.showCurrent();
			}
			return true;
		
		}
	};
	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override 
		public boolean onScale(ScaleGestureDetector detector) {
			// getScaleFactor is relative to the previous scale event, so multiplying into
			// zoomScale accumulates the pinch.
			scaleBy(detector.getScaleFactor());
			return true;
		}
	};

	@SuppressLint("ShowToast")
	@TargetApi(8) 
	public BitmapView(Context context, AttributeSet attrSet) { 
		super(context, attrSet);
		Toast.makeText(getContext(), "null", Toast.LENGTH_SHORT);
		gestureDetector = new GestureDetector(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		
		// Converts 15 dp to pixels with rounding. At density 3.0 this gives 45.5, which becomes
		// 45.
		int fontPixel = (int)(15 * getResources().getDisplayMetrics().density + 0.5f);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(fontPixel);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.GRAY);
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
        fillPaint.setTextSize(fontPixel);
        textBounds = new Rect();
        textBox = new Rect();
	} 
	/**
	 * When at fit size, zooming in doubles zoomScale and then pans by the tap's distance from the
	 * centre times two, in screen pixels. For example, a tap 100 px right of centre pans 200 px,
	 * which scrollBy divides by the new total scale. Otherwise resetZoom returns the page to fit
	 * size.
	 */
	private void handleDoubleTap(MotionEvent e) {
		
		//	플링에서 처리하는 부분이랑 겹쳐서 
		//	왼쪽 , 오른쪽 부분은 더블탭을 사용하지 않음.
		if (getPointWidth() < e.getX() && viewRect.width() - getPointWidth() > e.getX()){

			
			if (fitToView && zoomScale == 1) {
				savedOffset.set(offset);
				scaleBy(2);
				scrollBy((e.getX() - viewRect.width() / 2) * 2, (e.getY() - viewRect.height() / 2) * 2);
				fitToView = false;
			} else {
				resetZoom();
				invalidate();
				fitToView = true;
			}
		}
		
	}	
	private float ratio(float x, float y) {
		return x / y;
	}
	
	/**
	 * Keeps the visible window inside the bitmap, or centred on it when the bitmap is smaller.
	 * Example: an 800x1200 bitmap in a 1080x1920 view with baseScale 1.35 and zoomScale 2 has
	 * scale 2.7. The visible width is then 1080/2.7 = 400 bitmap px, so maxX = (800-400)/2 = 200.
	 * At zoomScale 1, maxX is 0 because 1080/1.35 = 800.
	 */
	private void clampOffset() {
		if (bitmap == null) return;
		
		float scale = zoomScale * baseScale;
		float scaledWidth = viewRect.width() / scale;
		float scaledHeight = viewRect.height() / scale; 
		float maxX = Math.max(0, (bitmap.getWidth() - scaledWidth) / 2);
		float maxY = Math.max(0, (bitmap.getHeight() - scaledHeight) / 2);
		float minX = -maxX;
		float minY = -maxY;
		
		if (maxX < offset.x) offset.x = maxX;
		if (offset.x < minX) offset.x = minX;
		if (maxY < offset.y) offset.y = maxY;
		if (offset.y < minY) offset.y = minY;
		
		invalidate();
	} 
	/**
	 * Picks the scale that fits the whole bitmap: height-bound when the image is relatively taller
	 * than the view, width-bound otherwise. Example: 800x1200 in 1080x1920 gives ratios 0.667 and
	 * 0.5625, so the scale is 1080/800 = 1.35 and the page height becomes 1620. It needs both
	 * bitmap and viewRect, which is why onSizeChanged and showPage both call it.
	 */
	private void resetZoom() {
		if (bitmap == null || viewRect == null) return;
		
		float imageRatio = ratio(bitmap.getWidth(), bitmap.getHeight());
		float viewRatio = ratio(viewRect.width(), viewRect.height());
		
		float heightBaseScale = (float) viewRect.height() / bitmap.getHeight();
		float widthBaseScale = (float) viewRect.width() / bitmap.getWidth();
		baseScale = imageRatio < viewRatio ? heightBaseScale : widthBaseScale;
		zoomScale = 1;
		
		offset = new PointF(0, 0);
	} 
	/**
	 * The order matters. The bitmap is first centred on the origin, then shifted by the pan in
	 * bitmap pixels, scaled by both factors, and finally moved to the view centre. As a result, a
	 * pan moves the image on screen by offset times the total scale. Requires bitmap and viewRect
	 * to be non-null.
	 */
	private void updateMatrix() { 
		matrix.reset(); 
		matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
		matrix.postTranslate(offset.x, offset.y);
		matrix.postScale(baseScale, baseScale); 
		matrix.postScale(zoomScale, zoomScale); 
		matrix.postTranslate(viewRect.width() / 2, viewRect.height() / 2);
	}
	/**
	 * zoomScale is clamped to the range 1 to 16, so pinching never shrinks the page below fit
	 * size. For example, 12 times 1.5 becomes 16.
	 */
	private void scaleBy(float factor) { 
		zoomScale *= factor;
		zoomScale = Math.max(1, Math.min(zoomScale, 16));
		
		clampOffset();
	} 
	/**
	 * Converts a screen-pixel distance into bitmap pixels with the opposite sign. A distance of
	 * 270 px at total scale 2.7 moves offset by -100.
	 */
	private void scrollBy(float x, float y) { 
		float dx = -1 * x / (zoomScale * baseScale);
		float dy = -1 * y / (zoomScale * baseScale);
		
		offset.offset(dx, dy);
		clampOffset();
	} 
	
	public void showGotoPageDialog() {
		if (navigator != null) {
			new GotoPageDialog(getContext(), BitmapView.this).show();
		}
	} 
	/**
	 * Page numbers typed here are 1-based and are passed to the navigator minus one.
	 */
	public class GotoPageDialog extends Dialog {
		BitmapView owner = null;
		public GotoPageDialog(Context context, BitmapView owner) {
			super(context);
			this.owner = owner;
		}
		TextView pageInfoView = null;
		EditText pageNumberInput = null;
		@Override protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.comic_page_move);
			
			pageInfoView = (TextView)findViewById(R.id.comic_gotopage_pageinfostring);
			pageInfoView.setText("현재 페이지 (" + owner.navigator.getPageInfo(0) + ")");
			
			pageNumberInput = (EditText)findViewById(R.id.edittext_page_goto_number);
			pageNumberInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String str = pageNumberInput.getText().toString();
						// An integer parse is tried first, then a float parse truncated toward
						// zero, so 12.7 goes to page 12. If both fail, pageNumber stays -1 and
						// showPage receives -2.
						if (str.length() > 0) {
							int pageNumber = -1;
							boolean gotofloat = false;
							try {
								pageNumber = Integer.parseInt(str);
							} catch (Exception ex) {
								gotofloat = true;
							}
							try {
								if (gotofloat)
									pageNumber = (int)Float.parseFloat(str);
							} catch (Exception ex) {
								
							}
							BitmapView.this.navigator.showPage(pageNumber - 1, true);
							BitmapView.this.navigator.showCurrent();
						}
						dismiss();
					}
					// Returning false leaves the action unconsumed so default editor handling
					// still runs; the dialog has already been dismissed for IME_ACTION_DONE.
					return false;
				}
			});
			
			// Copies the current window attributes so that only width and height change. The soft
			// keyboard is requested visible so the number can be typed at once.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(params);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		}
	}

	/**
	 * Width of each edge tap zone: a fifth of the view, or the whole width for views 10 px wide or
	 * less. viewRect must already have been set by onSizeChanged.
	 */
	public int getPointWidth() {
		int width = viewRect.width();
		if (width > 10)
			return width / 5;
		else
			return width;
	}

	/**
	 * Drops every reference. Afterwards onDraw draws nothing and onTouchEvent passes nothing on,
	 * because bitmap, message and navigator are null.
	 */
	public void release() {
		bitmap = null;
		gestureDetector = null;
		scaleDetector = null;
		navigator = null;
		activity = null;
		
		viewRect = null;
		
		matrix = null;
		
		offset = null;		
		savedOffset = null;
		
		message = null;
		
		textPaint = null;
		fillPaint = null;
		
		textBounds = null;
		textBox = null;
	}
	 
	/**
	 * The caption is outlined by drawing it twice: first a white 4 px stroke, then gray fill on
	 * top, which also leaves the paint back in gray fill. Its baseline sits half a line above the
	 * bottom. With line spacing 40 and height 1920, top is 1860 and the baseline is 1900. Any
	 * exception is swallowed so that the frame is simply skipped.
	 */
	@Override protected void onDraw(Canvas canvas) {
		try {
			if (bitmap != null) {
				updateMatrix();
				canvas.drawBitmap(bitmap, matrix, null);
				
				if (message != null) {
					textPaint.getTextBounds(message, 0, message.length(), textBounds);
					
					// getFontMetrics(null) returns the recommended line spacing, which is used as
					// the caption box height.
					int textheight = (int)textPaint.getFontMetrics(null);
					int textWidth = (int)textPaint.measureText(message) + 1;
					
					textBox.left = viewRect.width() / 2 - textWidth / 2;
					textBox.right = textBox.left + textWidth;
					textBox.top = viewRect.height() - textheight - textheight / 2;
					textBox.bottom = textBox.top + textheight;
					
					textPaint.setStyle(Style.STROKE);
					textPaint.setColor(Color.WHITE);
					textPaint.setStrokeWidth(4);
					canvas.drawText(message, textBox.left, textBox.bottom, textPaint);
					textPaint.setStyle(Style.FILL);
					textPaint.setColor(Color.GRAY);
					canvas.drawText(message, textBox.left, textBox.bottom, textPaint);
				}
			}
			if (message != null) {
				textPaint.getTextBounds(message, 0, message.length(), textBounds);
				
				int textheight = (int)textPaint.getFontMetrics(null);
				int textWidth = (int)textPaint.measureText(message) + 1;
				
				textBox.left = viewRect.width() / 2 - textWidth / 2;
				textBox.right = textBox.left + textWidth;
				textBox.top = viewRect.height() - textheight - textheight / 2;
				textBox.bottom = textBox.top + textheight;
				
				textPaint.setStyle(Style.STROKE);
				textPaint.setColor(Color.WHITE);
				textPaint.setStrokeWidth(4);
				canvas.drawText(message, textBox.left, textBox.bottom, textPaint);
				textPaint.setStyle(Style.FILL);
				textPaint.setColor(Color.GRAY);
				canvas.drawText(message, textBox.left, textBox.bottom, textPaint);
			}
		} catch(Exception e) {
		}
	}
	/**
	 * Every size change rebuilds viewRect and refits the page, discarding the current zoom and
	 * pan.
	 */
	@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { 
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		viewRect = new Rect(0, 0, width, height);
		resetZoom();
	} 
	
	/**
	 * Both detectors see every event. Returning true keeps the view receiving the rest of the
	 * gesture even when no navigator is attached.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override public boolean onTouchEvent(MotionEvent event) {
		
		if (navigator != null && navigator.getPageCount() > 0)	{	
			gestureDetector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);
		}
		return true;
	} 
	/**
	 * A null bitmap keeps the current page and only replaces the caption. A new bitmap resets the
	 * zoom if the view already has a size; otherwise onSizeChanged does that later.
	 */
	public void showPage(Bitmap bitmap, String message) {
		this.message = message;
		if (bitmap != null) {
			this.bitmap = bitmap;
			if (viewRect != null) {
				resetZoom();
				invalidate();
			}
		}
		invalidate();
	}
	/**
	 * Must be called before touches have any effect, because onTouchEvent forwards events only
	 * when navigator is set and has pages.
	 */
	public void attach(CommicActivity ownerActivity, PageNavigator pageNav) {
		activity = ownerActivity;
		navigator = pageNav;
	}
	
	public void setComicActivity(CommicActivity activity) {
		this.activity = activity;
	}
	
}
