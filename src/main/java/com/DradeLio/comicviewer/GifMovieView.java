/*
 * Shows a comic page as an android.graphics.Movie, scaled to fit the view and centred, on a black
 * background with an optional caption near the bottom. For a movie with a positive duration, each
 * onDraw derives the frame time from the uptime clock and posts another redraw while the view is
 * visible, so the animation loops. Taps on the left or right fifth of the view page through the
 * PageNavigator given to setController, a middle tap toggles the activity's buttons, a fling goes
 * to the navigator, and a long press opens a go-to-page dialog. While the activity's overlayState
 * is above zero, side taps and flings clear the overlay instead of paging. bounds is assigned only
 * in onSizeChanged, and onDraw and the tap zones read it.
 */
package com.DradeLio.comicviewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.DradeLio.R;

import java.io.IOException;
import java.io.InputStream;

import app.comic.page.PageNavigator;

public class GifMovieView extends View {
	private GestureDetector gestureDetector = null;
	private PageNavigator pageController = null;
	private CommicActivity activity = null;
	private Rect bounds;
	private Movie movie;

	/**
	 * Pixel offsets that centre the scaled movie, set by onMeasure; drawMovie divides them by
	 * scale because they are applied after the canvas is scaled.
	 */
	private float offsetX, offsetY;
	private int movieResource;
	/**
	 * Uptime in ms that frame time zero maps to; 0 means not started yet, and updateMovieTime
	 * anchors it on the next draw.
	 */
	private long movieStartTime;
	/**
	 * Current frame position in ms, passed to Movie.setTime.
	 */
	private int movieTime = 0;
	private String pageInfo = null;
	private Paint textPaint = new Paint();
	private Paint fillPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	private Rect textBounds = new Rect();
	private Rect textRect = new Rect();

	/**
	 * Fit factor from onMeasure; it stays 1 when there is no movie or the view has no size.
	 */
	private float scale;
	/**
	 * Gates postRedraw, so the animation loop stops while the view, its window or the screen is
	 * off, and restarts when it becomes visible again.
	 */
	private boolean visible = true;
	
	/**
	 * Dialog that reads a page number typed by the user and jumps there through the outer view's
	 * pageController.
	 */
	public class GotoPageDialog extends Dialog {
		TextView pageInfoView = null;
		EditText pageNumberInput = null;

		public GotoPageDialog(Context context, GifMovieView imageView) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.comic_page_move);

			pageInfoView = ((TextView) this.findViewById(R.id.comic_gotopage_pageinfostring));
			pageInfoView.setText("현재 페이지 (" + pageController.getPageInfo(1) + ")");
			pageNumberInput = ((EditText) this.findViewById(R.id.edittext_page_goto_number));
			pageNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String num = pageNumberInput.getText().toString();

						// Empty input only dismisses the dialog without navigating.
						if (num.length() > 0) {
							int number = -1;
							boolean isFloat = false;
							// An integer parse is tried first; if it throws, as for "12.7", the
							// float parse truncates toward zero and gives 12. If both fail, number
							// keeps -1.
							try {
								number = Integer.parseInt(num);
								isFloat = false;
							} catch (Exception e) {
								isFloat = true;
							}
							try {
								if (isFloat) {
									number = (int) Float.parseFloat(num);
								}
							} catch (Exception e) {
							}
							// Users count pages from 1 and showPage takes a zero-based index, so
							// typing 5 requests index 4; showCurrent then displays it.
							pageController.showPage(number - 1, true);
							pageController.showCurrent();
						}
						GotoPageDialog.this.dismiss();

					}
					// Returning false reports the editor action as not consumed.
					return false;
				}
			});

			// Copying the current attributes first means only the width and height change; the
			// soft input mode opens the keyboard when the dialog appears.
			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			p.copyFrom(getWindow().getAttributes());

			// 대화상자 크기 조정
			p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			getWindow().setAttributes(p);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			// The dialog opens only when a navigator is set and has pages.
			if (pageController != null && pageController.getPageCount() > 0) {
				new GotoPageDialog(getContext(), GifMovieView.this).show();
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (pageController.getPageCount() > 0) {
				// The screen-relative raw X is compared with zones taken from the view width: for
				// a width of 1000, getPointWidth is 200, so x ≤ 200 goes back, 200 < x < 800
				// toggles buttons and x ≥ 800 goes forward.
				if ((int) e.getRawX() <= getPointWidth()) {
					// While an overlay is showing, a side tap marks it dismissed and resets its
					// state instead of turning the page.
					if (activity.overlayState <= 0) {
						pageController.goPrevious();
					} else {
						activity.overlayDismissed = true;
						activity.overlayState = 0;
					}

				} else if ((int) e.getRawX() < bounds.width() - getPointWidth()) {
					if (activity.toggleButtonsVisible) {
						activity.hideToggleButtons();
					} else {
						activity.showToggleButtons();
					}
				} else {
					if (activity.overlayState <= 0) {
						pageController.goNext();
					} else {
						activity.overlayDismissed = true;
						activity.overlayState = 0;
					}
				}
			}
			// The tap is always reported as consumed.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			if (pageController != null && pageController.getPageCount() > 0) {
				// A fling also only clears a showing overlay; otherwise the navigator's result
				// decides whether it is consumed.
				if (activity.overlayState > 0) {
					activity.overlayDismissed = true;
					activity.overlayState = 0;
				} else
					result = pageController.onFling(e1, e2, velocityX, velocityY);
			}
			return result;
		}
	};

	/**
	 * Inflation constructor; it delegates with defStyle 0, which reads the attributes and sets up
	 * the paints.
	 */
	public GifMovieView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		gestureDetector = new GestureDetector(context, gestureListener);
		initPaints(context);
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
		initPaints(context);
	}
	
	private void initPaints(Context context) {
		gestureDetector = new GestureDetector(context, gestureListener);
		// 15 dp converted to pixels and rounded: at density 2.0 this is 30.5, cast to 30.
		int fontsize = (int) (getResources().getDisplayMetrics().density * 15 + 0.5f);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(fontsize);
		textPaint.setStyle(Style.STROKE);
		textPaint.setColor(Color.GRAY);
		
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Align.LEFT);
		fillPaint.setTextSize(fontsize);
		
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setTextAlign(Align.LEFT);
		backgroundPaint.setTextSize(fontsize);
		// Fills the whole view black at the start of each onDraw.
		backgroundPaint.setColor(Color.BLACK);
	}

	private void drawMovie(Canvas canvas) {
		movie.setTime(movieTime);

		// An animated movie is drawn through an offscreen layer the size of the view; a static one
		// only saves the matrix. restore pops either one.
		if ((movie.duration() > 0)) {
			canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		} else {
			canvas.save();
		}

		canvas.scale(scale, scale);
		// Offsets are in view pixels but the canvas is already scaled, so at scale 2 an offset of
		// 100 becomes 50.
		movie.draw(canvas, offsetX / scale, offsetY / scale);
		canvas.restore();
	}

	@SuppressLint("NewApi")
	private void postRedraw() {
		if (visible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	@SuppressLint("NewApi")
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Forces software rendering for this view on API 11 and later.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		// A missing gif attribute gives -1, and then no movie is decoded.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifMovieView, defStyle, R.style.Widget_GifMoviewView);

		// index 0: movie resource, index 1: paused flag
		movieResource = a.getResourceId(R.styleable.GifMovieView_gif, -1);
		a.getBoolean(R.styleable.GifMovieView_paused, false);

		a.recycle();

		if (movieResource != -1) {
			// try-with-resources closes the raw stream after decoding.
			try (InputStream in = getResources().openRawResource(movieResource)) {
				movie = Movie.decodeStream(in);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The first call anchors the start time. Frame time is elapsed time modulo the duration, and a
	 * zero duration is treated as 1000 ms so the modulo never divides by zero. For example,
	 * duration 800 and 2000 ms elapsed give frame 400.
	 */
	private void updateMovieTime() {
		long curTime = SystemClock.uptimeMillis();
		if (movieStartTime == 0)
			movieStartTime = curTime;
		int duration = movie.duration();
		if (duration == 0) {
			duration = 1000;
		}
		movieTime = (int) ((curTime - movieStartTime) % duration);
	}

	/**
	 * Must be called before touches arrive, since the tap handler reads activity and
	 * pageController.
	 */
	public void setController(CommicActivity activity, PageNavigator controller) {
		this.pageController = controller;
		this.activity = activity;
	}

	public Movie getMovie() {
		return movie;
	}

	/**
	 * Width of each side tap zone: a fifth of the view width, or the whole width when it is 10 or
	 * less, in which case every tap falls in the left zone.
	 */
	public int getPointWidth() {
		int width = bounds.width();
		return width > 10 ? width / 5 : width;
	}

	/**
	 * requestLayout makes onMeasure recompute scale and offsets for the new movie; movieStartTime
	 * is kept, so timing continues from the old anchor.
	 */
	public void setMovie(Movie movie, String info) {
		this.movie = movie;
		this.pageInfo = info;
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(bounds, backgroundPaint);
		if (movie != null) {
			// A static movie is drawn once at movieTime and schedules no further redraws.
			if (movie.duration() > 0) {
				updateMovieTime();
				drawMovie(canvas);
				postRedraw();
			} else
				drawMovie(canvas);
		}
		if (pageInfo != null) {
			textPaint.getTextBounds(pageInfo, 0, pageInfo.length(), textBounds);
			// getFontMetrics(null) returns the line spacing, used as the text height. For a view
			// height of 1000 and a line height of 40, the baseline lands at 980, half a line above
			// the bottom edge.
			int height = (int) textPaint.getFontMetrics(null);
			int width = (int) textPaint.measureText(pageInfo) + 1;

			textRect.left = (bounds.width() / 2) - (width / 2);
			textRect.right = textRect.left + width;
			textRect.top = bounds.height() - height - (height / 2);
			textRect.bottom = textRect.top + height;

			// A 4 px white stroke is drawn first, then the gray fill over it, which gives the
			// caption a white outline.
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setColor(Color.WHITE);
			textPaint.setStrokeWidth(4);
			canvas.drawText(pageInfo, textRect.left, textRect.bottom, textPaint);

			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.GRAY);
			canvas.drawText(pageInfo, textRect.left, textRect.bottom, textPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The view has no children, so layout only refreshes the visibility flag.
		visible = getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are taken as they are, whatever the mode, and are always reported as the
		// measured size.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		offsetX = 0;
		offsetY = 0;
		scale = 1;

		if (movie != null && w > 0 && h > 0 && (movie.width() > 0 || movie.height() > 0)) {
			int availW = w;
			int availH = h;

			// scaleW fits the width and scaleH fits the height. With both movie sides positive,
			// exactly one flag is true, so the smaller fit wins. For a 1080x1920 view and an
			// 800x1200 movie, scaleW is 1.35 and imageH is 1620 < 1920, so scale is 1.35, offsetX
			// is 0 and offsetY is 150.
			float scaleW = (float) availW / (float) movie.width();
			float scaleH = (float) availH / (float) movie.height();

			float imageW = movie.width() * scaleH;
			float imageH = movie.height() * scaleW;
			boolean availWBigger = availW >= imageW;
			boolean availHBigger = availH > imageH;

			if (availWBigger && availHBigger)
				scale = (scaleW > scaleH) ? scaleW : scaleH;
			else if (availWBigger)
				scale = scaleH;
			else if (availHBigger)
				scale = scaleW;

			offsetX = (availW - movie.width() * scale) / 2f;
			offsetY = (availH - movie.height() * scale) / 2f;
		}
		setMeasuredDimension(w, h);
	}

	@Override
	@SuppressLint("NewApi")
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		// Screen off stops the redraw loop; screen on restarts it through postRedraw.
		visible = screenState == View.SCREEN_STATE_ON;
		postRedraw();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bounds = new Rect(0, 0, w, h);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed, even with no navigator, so the view keeps receiving the rest of
		// each gesture.
		if (pageController != null && pageController.getPageCount() > 0)
			gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visible = (visibility == View.VISIBLE);
		postRedraw();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = (visibility == View.VISIBLE);
		postRedraw();
	}

	/**
	 * Decodes the raw resource and relayouts so the new movie is refitted.
	 */
	public void setMovieResource(int movieResource) {
		this.movieResource = movieResource;
		try (InputStream in = getResources().openRawResource(this.movieResource)) {
			movie = Movie.decodeStream(in);
		} catch (IOException e) {
		}
		requestLayout();
	}

	/**
	 * For an animated movie the next onDraw recomputes movieTime from the clock, so a sought frame
	 * holds only after setPaused(false) re-anchors the start to it.
	 */
	public void setMovieTime(int time) {
		movieTime = time;
		invalidate();
	}

	public void setPaused(boolean paused) {
		if (!paused) {
			// Moves the anchor back by the current frame so playback resumes there: movieTime 300
			// at uptime 10000 gives a start of 9700.
			movieStartTime = SystemClock.uptimeMillis() - movieTime;
		}
		invalidate();
	}
}
