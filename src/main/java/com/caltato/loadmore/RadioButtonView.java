/*
 * Draws a segmented choice control on a canvas: labels sit in equal-width cells across the view,
 * and the two outer ends are rounded with cubic bezier quarter arcs. Cell width, arc radius and
 * text size are computed lazily in onDraw from the current size and options, and recomputed after
 * onSizeChanged or setOptions clears initialized. Touch handling maps x to a cell index. A press
 * marks a cell that is drawn as a filled indicator. A release on that same cell selects it, and
 * the listener fires only when the selection actually changes. With no options set, two default
 * labels are used.
 */
package com.caltato.loadmore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caltato.cozyou.R;

import java.util.ArrayList;

public class RadioButtonView extends View {
	public static final int BLUE = 0xFF2196F3;

	// control point ratio for approximating a quarter circle with a cubic bezier
	final float bezierRatio = 0.5522848f;

	// view width and height
	int width, height;

	int length = 0; // counts of labels
	int current = 0; // index of current label
	/**
	 * Last index reported to the listener; compared on release so tapping the already selected
	 * cell fires nothing.
	 */
	int lastSelected = 0;
	int pressedIndex = -1; // index of pressed label

	// radius of left and right arc, and half the height of select field
	float radius = -1.0f;
	float itemWidth = 0.0f; // length of select field of each label
	float margin = 4; // padding around the frame
	int frameColor = BLUE; // color of frame, indicator and unselected text
	int textColor = Color.WHITE; // color of text when selected or pressed
	float textSize; // the size of label text
	float strokeWidth = 2; // width of frame line
	ArrayList<String> options = null; // Labels list
	OnOptionChangedListener listener = null;

	Paint mPaint;

	public RadioButtonView(Context context) {
		super(context);
	}

	public RadioButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	/**
	 * Cleared by onSizeChanged and setOptions; setMargin does not clear it, so itemWidth and
	 * radius keep values from the old margin until the next size or options change.
	 */
	boolean initialized = false;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.width = MeasureSpec.getSize(widthMeasureSpec);
		this.height = MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width = w;
		this.height = h;
		this.initialized = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Geometry is computed here rather than in a constructor because width and height are only
		// known after layout.
		if (!initialized) {
			initVariable();
			initialized = true;
		}

		// Frames first, then the pressed indicator over them, then text last so labels stay
		// visible on top of filled shapes.
		drawFrames(canvas);
		drawSelectedIndicator(canvas);
		drawTexts(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float x = event.getX();
			float y = event.getY();
			// Only touches inside the vertical band of the cells (centre ± radius) and between the
			// side margins count. Example: width 400, margin 4, four options gives itemWidth 98,
			// so x = 200 maps to (200 − 4) / 98 = 2, the third cell.
			if (y > height / 2.0f - radius && y < height / 2.0f + radius) {
				if (x > margin && x < width - margin) {
					pressedIndex = (int) ((x - margin) / itemWidth);
					this.postInvalidate(); // update view, then show pressed
											// item as indicator
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			float x1 = event.getX();
			float y1 = event.getY();
			if (y1 > height / 2.0f - radius && y1 < height / 2.0f + radius) {
				if (x1 > margin && x1 < width - margin) {
					int clickIndex = (int) ((x1 - margin) / itemWidth);
					// The selection is committed only when the release lands on the cell that was
					// pressed; sliding to another cell cancels it.
					if (clickIndex == pressedIndex) { // if pressed item is
														// equals to updated
														// item, update current
														// item to it
						current = clickIndex;
						if (current != lastSelected) {
							lastSelected = current;
							if (listener != null)
								listener.onOptionChanged(options.get(current), current);
						}
					}
				}
			}
			// Reset on every release, even outside the band, so the pressed indicator always
			// disappears.
			pressedIndex = -1;
			this.postInvalidate(); // update view, then hide indicator
		}
		// Every event is consumed and super is never called, so touch or click listeners set on
		// this view are never invoked.
		return true;
	}

	private void drawFrames(Canvas canvas) {
		mPaint = new Paint();
		mPaint.setColor(frameColor);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(this.strokeWidth);

		// Each cell is its own closed path: filled and stroked for the current cell, outline only
		// for the others.
		for (int i = 0; i < options.size(); i++) {
			// set select field to select or unselect state
			if (i == current)
			{
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else
			{
				mPaint.setStyle(Paint.Style.STROKE);
			}

			Path path = new Path();
			// The first cell runs from the left middle up a quarter arc, across to its right edge,
			// down, back, and down a quarter arc to the start. With a single option only this
			// branch runs, so the right end stays square.
			if (i == 0) { // draw left margin and start of rectangle
				path.moveTo(this.margin, this.height / 2.0f);
				// Control points placed bezierRatio × radius along each tangent make the cubic
				// approximate a quarter circle of that radius.
				path.cubicTo(this.margin, this.height / 2.0f - 1.0f * bezierRatio * this.radius,
						this.margin + (1.0f - bezierRatio) * this.radius, this.height / 2.0f - this.radius, this.margin
								+ this.radius, this.height / 2.0f - this.radius);
				path.lineTo(this.margin + this.itemWidth, this.height / 2.0f - this.radius);
				path.lineTo(this.margin + this.itemWidth, this.height / 2.0f + this.radius);
				path.lineTo(this.margin + this.radius, this.height / 2.0f + this.radius);
				path.cubicTo(this.margin + (1.0f - bezierRatio) * this.radius,
						this.height / 2.0f + 1.0f * radius, this.margin, this.height / 2.0f + this.radius * bezierRatio,
						this.margin, this.height / 2.0f);
				path.close();
			} else if (i == this.options.size() - 1) { // draw end of
														// rectangle and right
														// margin
				path.moveTo(this.width - this.margin, this.height / 2.0f);
				// Mirror of the first cell, measured leftward from width − margin.
				path.cubicTo(this.width - this.margin, this.height / 2.0f - 1.0f * bezierRatio * this.radius, this.width
						- this.margin - (1.0f - bezierRatio) * this.radius, this.height / 2.0f - this.radius,
						this.width - this.margin - this.radius, this.height / 2.0f - this.radius);
				path.lineTo(this.width - this.margin - this.itemWidth, this.height / 2.0f - this.radius);
				path.lineTo(this.width - this.margin - this.itemWidth, this.height / 2.0f + this.radius);
				path.lineTo(this.width - this.margin - this.radius, this.height / 2.0f + this.radius);
				path.cubicTo(this.width - this.margin - (1.0f - bezierRatio) * this.radius, this.height / 2.0f
						+ 1.0f * radius, this.width - this.margin, this.height / 2.0f + this.radius * bezierRatio,
						this.width - this.margin, this.height / 2.0f);
				path.close();
			} else { // draw rectangle between left margin to end of rectangle
				// Middle cells are plain rectangles from margin + i·itemWidth to margin +
				// (i+1)·itemWidth, spanning centre ± radius vertically.
				path.moveTo(this.margin + i * this.itemWidth, this.height / 2.0f - this.radius);
				path.lineTo(this.margin + (i + 1) * this.itemWidth, this.height / 2.0f - this.radius);
				path.lineTo(this.margin + (i + 1) * this.itemWidth, this.height / 2.0f + this.radius);
				path.lineTo(this.margin + i * this.itemWidth, this.height / 2.0f + this.radius);
				path.close();
			}
			canvas.drawPath(path, mPaint);
		}
	}

	private void drawSelectedIndicator(Canvas canvas) {
		// -1 means nothing is pressed, so no indicator is drawn.
		if (this.pressedIndex == -1)
			return;
		mPaint = new Paint();
		mPaint.setColor(frameColor);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(this.strokeWidth);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		Path path = new Path();
		// Uses the same shapes as drawFrames, so the indicator covers exactly the pressed cell.
		if (this.pressedIndex == 0) { // draw left margin and start of rectangle
			path.moveTo(this.margin, this.height / 2.0f);
			path.cubicTo(this.margin, this.height / 2.0f - 1.0f * bezierRatio * this.radius, this.margin
					+ (1.0f - bezierRatio) * this.radius, this.height / 2.0f - this.radius, this.margin + this.radius,
					this.height / 2.0f - this.radius);
			path.lineTo(this.margin + this.itemWidth, this.height / 2.0f - this.radius);
			path.lineTo(this.margin + this.itemWidth, this.height / 2.0f + this.radius);
			path.lineTo(this.margin + this.radius, this.height / 2.0f + this.radius);
			path.cubicTo(this.margin + (1.0f - bezierRatio) * this.radius, this.height / 2.0f + 1.0f * radius,
					this.margin, this.height / 2.0f + this.radius * bezierRatio, this.margin, this.height / 2.0f);
			path.close();
		} else if (this.pressedIndex == this.options.size() - 1) { // draw end
																	// of
																	// rectangle
																	// and right
																	// margin
			path.moveTo(this.width - this.margin, this.height / 2.0f);
			path.cubicTo(this.width - this.margin, this.height / 2.0f - 1.0f * bezierRatio * this.radius, this.width
					- this.margin - (1.0f - bezierRatio) * this.radius, this.height / 2.0f - this.radius, this.width
					- this.margin - this.radius, this.height / 2.0f - this.radius);
			path.lineTo(this.width - this.margin - this.itemWidth, this.height / 2.0f - this.radius);
			path.lineTo(this.width - this.margin - this.itemWidth, this.height / 2.0f + this.radius);
			path.lineTo(this.width - this.margin - this.radius, this.height / 2.0f + this.radius);
			path.cubicTo(this.width - this.margin - (1.0f - bezierRatio) * this.radius, this.height / 2.0f + 1.0f
					* radius, this.width - this.margin, this.height / 2.0f + this.radius * bezierRatio, this.width
					- this.margin, this.height / 2.0f);
			path.close();
		} else { // draw rectangle between left margin to end of rectangle
			path.moveTo(this.margin + this.pressedIndex * this.itemWidth, this.height / 2.0f - this.radius);
			path.lineTo(this.margin + (this.pressedIndex + 1) * this.itemWidth, this.height / 2.0f - this.radius);
			path.lineTo(this.margin + (this.pressedIndex + 1) * this.itemWidth, this.height / 2.0f + this.radius);
			path.lineTo(this.margin + this.pressedIndex * this.itemWidth, this.height / 2.0f + this.radius);
			path.close();
		}
		canvas.drawPath(path, mPaint);
	}

	private void drawTexts(Canvas canvas) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(this.textSize);

		for (int i = 0; i < this.options.size(); i++) {
			// Filled cells (current or pressed) get textColor and outlined cells get frameColor,
			// so the text contrasts with what is under it.
			if (i == current || i == pressedIndex) {
				mPaint.setColor(textColor);
			} else {
				mPaint.setColor(frameColor);
			}

			String text = options.get(i);
			Rect rect = new Rect();
			mPaint.getTextBounds(text, 0, text.length(), rect);

			// Text is centred on the cell middle margin + (i + 0.5)·itemWidth. Example: margin 4,
			// itemWidth 98, i = 1 gives x = 151 minus half the text width. Adding bounds height /
			// 2.5 puts the baseline a little below the vertical centre.
			canvas.drawText(text, margin + (i + 0.5f) * itemWidth - rect.width() / 2.0f, height / 2.0f
					+ rect.height() / 2.5f, mPaint);
		}
	}

	private void readAttributes(AttributeSet attrs) {
		// Values are read by index within R.styleable.RadioButtonView: 0 frame colour, 1 margin, 2
		// stroke width, 3 text colour; the second argument applies when an attribute is absent.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RadioButtonView);
		this.margin = a.getDimension(1, 4);
		this.strokeWidth = a.getDimension(2, 2);
		this.frameColor = a.getColor(0, Color.WHITE);
		this.textColor = a.getColor(3, BLUE);
		a.recycle();
	}

	private void initVariable() {
		// A null or empty list is replaced by the defaults, which also keeps the division below
		// from using zero.
		if (this.options == null || this.options.isEmpty()) {
			this.options = getDefaultOptions();
		}
		this.length = this.options.size();
		// Example: width 400, height 60, margin 4, two options gives itemWidth 196, radius
		// min(196, 26) = 26 and textSize 18.2.
		this.itemWidth = ((float) this.width - 2.0f * this.margin) / this.length;
		this.radius = Math.min(((float) this.width - 2.0f * this.margin) / this.length, ((float) this.height - 2.0f
				* this.margin) / 2.0f);
		this.textSize = this.radius * 0.7f;
	}

	public void setMargin(float margin) {
		this.margin = margin;
	}

	public void setFrameColor(int color) {
		this.frameColor = color;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setOptions(ArrayList<String> options) {
		// There is no invalidate here, so new labels appear at the view's next redraw; current is
		// left unchanged.
		this.options = options;
		this.initialized = false;
	}

	public void setOnRadioButtonChangedListener(OnOptionChangedListener listener) {
		this.listener = listener;
	}

	private ArrayList<String> getDefaultOptions() {
		ArrayList<String> defaultOptions = new ArrayList<String>();
		defaultOptions.add("ON");
		defaultOptions.add("OFF");
		return defaultOptions;
	}

	public interface OnOptionChangedListener {
		void onOptionChanged(String text, int index);
	}

}
