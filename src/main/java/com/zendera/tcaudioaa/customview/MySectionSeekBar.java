/*
 * Draws a horizontal seek bar with a highlighted section, a vertical cursor at the progress point
 * and a circular thumb under it, and lets the user set progress by touch. The constructors read
 * XML attributes, convert dp sizes to px and build the paints once. Each onDraw lays out the track
 * from the current size and padding and rebuilds the track and thumb hit rectangles that
 * onTouchEvent then tests, so touches are handled against the most recent draw. Setters store a
 * value and redraw through updatePaints, while a listener hears a drag start on a thumb press and
 * the stop plus final progress on every lift.
 */
package com.zendera.tcaudioaa.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.util.ImageLoader;

/**
 * Custom view for seek bar.
 * Supports the ability to define a section of the track to highlight.
 *
 */
public class MySectionSeekBar extends View {

  private final String TAG = MySectionSeekBar.class.getSimpleName();

  /**
   * Field initializers run after the View superclass constructor, so getResources() is usable
   * here; these must stay above the color fields below, which copy them as defaults in textual
   * order.
   */
  public final int lightGreyColor = getResources().getColor(R.color.LightGrey);
  public final int lawnGreenColor = getResources().getColor(R.color.LawnGreen);
  public final int transparentBlack9Color = getResources().getColor(R.color.transparent_black_hex_9);
  public final int transparentBlack12Color = getResources().getColor(R.color.transparent_black_hex_12);

  //dimen type : dp
  private int defaultPaddingDp = 20;
  /**
   * Sizes in dp, converted to the px fields below by initAttributes; the cursor is thumbHeightDp
   * tall and the thumb circle hangs beneath it.
   */
  private int barHeightDp = 5;
  private int cursorWidthDp = 1;
  private int thumbHeightDp = 22;
  private int thumbRadiusDp = 7;
  private int strokeWidthDp = 2;

  //dimen type : px
  private int barHeight;
  private int cursorWidth;
  private int thumbHeight;
  private int thumbRadius;
  private int strokeWidth;

  /**
   * max, progress and the section bounds share one unit; onDraw scales each against max to get a
   * pixel offset.
   */
  private int max = 0;
  private int progress = 0;
  private int sectionStart = 0;
  private int sectionEnd = 0;
  private long maxL = 0;
  private long progressL = 0;
  private long sectionStartL = 0;
  private long sectionEndL = 0;

  private int sectionColor = lawnGreenColor;
  private int thumbCursorColor = transparentBlack9Color;
  private int thumbCircleColor = transparentBlack12Color;

  private Drawable seekBarBackground;
  private Paint trackPaint;
  private Paint sectionPaint;
  private Paint cursorPaint;
  private Paint thumbPaint;
  /**
   * Both are rebuilt on every onDraw and are the hit areas that onTouchEvent tests.
   */
  private Rect thumbRect;
  private Rect trackRect;
  private int barColor = lightGreyColor;

  /**
   * Track length in px (content width minus the thumb diameter), set in onDraw and reused by the
   * touch mapping.
   */
  private int drawWidth;

  /**
   * True from a press inside thumbRect until the finger lifts; only while it is set do move events
   * change progress.
   */
  private boolean dragging = false;

  private OnMySectionSeekBarChangeListener changeListener = null;

  /**
   * onStartTrackingTouch fires only for a press on the thumb, while every lift calls
   * onStopTrackingTouch and then onProgressChanged with fromUser true; setProgress notifies no
   * one.
   */
  public interface OnMySectionSeekBarChangeListener {
    void onStartTrackingTouch(MySectionSeekBar seekBar);
    void onProgressChanged(MySectionSeekBar seekBar, int progress, boolean fromUser);
    void onStopTrackingTouch(MySectionSeekBar seekBar);
  }

  private Context context;

  public MySectionSeekBar(Context context) {
    super(context);
    initAttributes(context, null, 0);
  }

  public MySectionSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public MySectionSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(context, attrs, defStyleAttr);
  }

  /**
   * Maps value from 0..range onto 0..newMax, truncating, e.g. value 250, range 1000, newMax 300
   * gives 75; a value at or below 0, a range at or below 0, or a value above range all give 0.
   */
  private int scaleValue(float value, float range, float newMax) {
    Float n = 0.0f;
    if (value <= 0f) return n.intValue();
    if (range <= 0f) return n.intValue();
    if (value > range) return n.intValue();

    try {
      n = (value / range) * newMax;
    }
    catch(Exception ex) {
      Log.e(TAG, "getPxBy() -> " + ex.toString());
    }
    return n.intValue();
  }

  /**
   * Copies the color fields into the paints and requests a redraw; every setter ends here so any
   * change shows on the next draw.
   */
  private void updatePaints() {
    trackPaint.setColor(barColor);
    sectionPaint.setColor(sectionColor);
    cursorPaint.setColor(thumbCursorColor);
    thumbPaint.setColor(thumbCircleColor);
    invalidate();
  }

  /**
   * Reads XML attributes using the current field values as defaults, so an unset attribute keeps
   * the coded default; the paints are created before updatePaints because it dereferences all
   * four.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    this.context = context;

    // Attribute initialization (indices into the MySectionSeekBar styleable)
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MySectionSeekBar,
        defStyleAttr, 0);

    max = a.getInt(R.styleable.MySectionSeekBar_max, max);
    progress = a.getInt(R.styleable.MySectionSeekBar_progress, progress);
    sectionStart = a.getInt(R.styleable.MySectionSeekBar_sectionStart, sectionStart);
    sectionEnd = a.getInt(R.styleable.MySectionSeekBar_sectionEnd, sectionEnd);

    Drawable drawable = null;
    if (a.hasValue(R.styleable.MySectionSeekBar_seekBarBackground)) {
      drawable = a.getDrawable(R.styleable.MySectionSeekBar_seekBarBackground);
      // Registering the view as callback lets the drawable ask this view to redraw when its state
      // changes.
      drawable.setCallback(this);
    }
    seekBarBackground = drawable;
    sectionColor = a.getColor(R.styleable.MySectionSeekBar_sectionColor, sectionColor);
    thumbCursorColor = a.getColor(R.styleable.MySectionSeekBar_thumbCursorColor, thumbCursorColor);
    thumbCircleColor = a.getColor(R.styleable.MySectionSeekBar_thumbCircleColor, thumbCircleColor);
    a.recycle();

    barHeight = ImageLoader.dpToPx(this.context, barHeightDp);
    thumbHeight = ImageLoader.dpToPx(this.context, thumbHeightDp);
    cursorWidth = ImageLoader.dpToPx(this.context, cursorWidthDp);
    thumbRadius = ImageLoader.dpToPx(this.context, thumbRadiusDp);
    strokeWidth = ImageLoader.dpToPx(this.context, strokeWidthDp);

    trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    trackPaint.setStyle(Paint.Style.FILL);
    sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    sectionPaint.setStyle(Paint.Style.FILL);
    cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    cursorPaint.setStyle(Paint.Style.FILL);
    thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    thumbPaint.setStyle(Paint.Style.FILL);

    updatePaints();
  }

  /**
   * Edges count as inside.
   */
  private boolean containsPoint(float x, float y, Rect targetRect) {
    return x >= targetRect.left && x <= targetRect.right && y >= targetRect.top && y <= targetRect.bottom;
  }

  /**
   * Maps a touch x onto 0..maxValue, clamped at the track ends, e.g. left 34, width 332, max
   * 1000, x 200 gives 500.
   */
  private int valueFromPosition(float touchX, float trackWidth, float maxValue) {
    Float n = 0.0f;
    try {
      // trackWidth is passed as drawWidth, which equals trackRect's width, so the right end maps
      // exactly to maxValue.
      if (touchX <= trackRect.left) {
        n = 0.0f;
      }
      else if (touchX >= trackRect.right) {
        n = maxValue;
      }
      else if (touchX > trackRect.left && touchX < trackRect.right) {
        n = ((touchX - trackRect.left) / trackWidth) * maxValue;
      }
    }
    catch(Exception ex) {
      Log.e(TAG, "getProgressBy() -> " + ex.toString());
    }
    return n.intValue();
  }

  public int getMax() {
    return max;
  }

  public long getMaxL() {
    return maxL;
  }

  @Override
  public int getMinimumHeight() {
    return super.getMinimumHeight();
  }

  @Override
  public int getMinimumWidth() {
    return super.getMinimumWidth();
  }

  public int getProgress() {
    return progress;
  }

  public long getProgressL() {
    return progressL;
  }

  public int getSectionColor() {
    return sectionColor;
  }

  public int getSectionEnd() {
    return sectionEnd;
  }

  public long getSectionEndL() {
    return sectionEndL;
  }

  public int getSectionStart() {
    return sectionStart;
  }

  public long getSectionStartL() {
    return sectionStartL;
  }

  public Drawable getSeekBarBackground() {
    return seekBarBackground;
  }

  @Override
  protected int getSuggestedMinimumHeight() {
    // Room for the cursor plus the thumb circle drawn below it; with the dp defaults, 22 + 2 * 7 =
    // 36 dp.
    return thumbHeight + (thumbRadius*2);
  }

  @Override
  protected int getSuggestedMinimumWidth() {
    // Two cursor heights, 44 dp with the defaults.
    return thumbHeight * 2;
  }

  public int getThumbCircleColor() {
    return thumbCircleColor;
  }

  public int getThumbCursorColor() {
    return thumbCursorColor;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();


    int width = getWidth();
    int height = getHeight();
    width = getWidth() - paddingLeft - paddingRight;
    height = getHeight() - paddingTop - paddingBottom;
    // Subtracting the thumb diameter keeps the circle inside the content area when progress sits
    // at either end.
    drawWidth = width - (thumbRadius*2);

    //draw seekbar background
    int startY = paddingTop + (thumbHeight/2) - barHeight;
    // The bar's bottom edge sits at the cursor's vertical middle: with thumbHeight 22 and
    // barHeight 5, startY is paddingTop + 6 and stopY paddingTop + 11.
    int stopY = startY + barHeight;
    // Starting one thumb radius in from the padding centres the thumb on the track's left end at
    // progress 0.
    int startX = paddingLeft + thumbRadius;
    int stopX = startX + drawWidth;
    Rect bgRect = new Rect(startX, startY, stopX, stopY);
    if (seekBarBackground != null) {
      seekBarBackground.setBounds(bgRect);
      seekBarBackground.draw(canvas);
    }
    else {
      canvas.drawRect(bgRect, trackPaint);
    }
    // Track taps are accepted over the bar's width but the full cursor height, so a tap need not
    // land on the thin bar itself.
    trackRect = new Rect(bgRect.left, paddingTop, bgRect.right, paddingTop + thumbHeight);

    //draw section
    if (max > 0 && sectionStart < sectionEnd) {
      // Drawn only when max > 0 and start < end; e.g. start 200, end 600, max 1000 and drawWidth
      // 300 spans 60 to 180 px right of startX.
      int sectStartX = startX + scaleValue(sectionStart, max, drawWidth);
      int sectStopX = startX + scaleValue(sectionEnd, max, drawWidth);
      canvas.drawRect(new Rect(sectStartX, startY, sectStopX, stopY), sectionPaint);
    }

    //draw cursor & tumb
    int progX = startX + scaleValue(progress, max, drawWidth);
    // The cursor runs thumbHeight px down from paddingTop; a progress of 0 or beyond max lands it
    // at startX through scaleValue.
    int progY = paddingTop + thumbHeight;
    int progX2 = progX + cursorWidth;
    canvas.drawRect(new Rect(progX, paddingTop, progX2, progY), cursorPaint);
    // Centred one radius below the cursor's bottom, less 1 px, so the circle's top overlaps the
    // cursor end.
    int thumbY = progY + thumbRadius - 1;
    canvas.drawCircle(progX, thumbY, thumbRadius, thumbPaint);
    // The hit area reaches four radii to either side and below the cursor, far wider than the
    // drawn circle; a 7 px radius gives a 56 px wide target.
    thumbRect = new Rect(progX - (thumbRadius * 4), paddingTop, progX + (thumbRadius * 4), progY + (thumbRadius * 4));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width takes the larger of the offered size and the minimum; height ignores heightMeasureSpec
    // and always wraps just the cursor and thumb.
    int w = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
        MeasureSpec.getSize(widthMeasureSpec));
    int h = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
    setMeasuredDimension(w, h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true for every press keeps the rest of the gesture coming to this view.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      float x = event.getX();
      float y = event.getY();
      // The thumb is tested first, so a press where the wide thumb area overlaps the track starts
      // a drag rather than a jump.
      if (containsPoint(x, y, thumbRect)) {
        dragging = true;
        if (changeListener != null) {changeListener.onStartTrackingTouch(this);}
      }
      else if (containsPoint(x, y, trackRect)) {
        // A tap elsewhere on the track moves progress at once; the listener hears of it only on
        // lift.
        progress = valueFromPosition(x, drawWidth, max);
        invalidate();
      }
      return true;
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      if (dragging) {
        progress = valueFromPosition(event.getX(), drawWidth, max);
        invalidate();
        return false;
      }
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      // Every lift ends any drag and reports the current progress, including after a plain track
      // tap or a press outside both areas.
      dragging = false;
      if (changeListener != null) {
        changeListener.onStopTrackingTouch(this);
        changeListener.onProgressChanged(this, progress, true);
      }
    }

    return (false);
  }

  /**
   * Setters store the value as given and redraw through updatePaints; the listener is not called.
   */
  public void setMax(int max) {
    this.max = max;
    updatePaints();
  }

  public void setMaxL(long maxL) {
    this.maxL = maxL;
    updatePaints();
  }

  public void setOnMySectionSeekBarChangeListener(OnMySectionSeekBarChangeListener changeListener) {
    this.changeListener = changeListener;
  }

  public void setProgress(int progress) {
    this.progress = progress;
    updatePaints();
  }

  public void setProgressL(long progressL) {
    this.progressL = progressL;
    updatePaints();
  }

  public void setSectionColor(int sectionColor) {
    this.sectionColor = sectionColor;
    updatePaints();
  }

  public void setSectionEnd(int sectionEnd) {
    this.sectionEnd = sectionEnd;
    updatePaints();
  }

  public void setSectionEndL(long sectionEndL) {
    this.sectionEndL = sectionEndL;
    updatePaints();
  }

  public void setSectionStart(int sectionStart) {
    this.sectionStart = sectionStart;
    updatePaints();
  }

  public void setSectionStartL(long sectionStartL) {
    this.sectionStartL = sectionStartL;
    updatePaints();
  }

  /**
   * When non-null, onDraw paints this drawable over the track bounds instead of filling them with
   * barColor.
   */
  public void setSeekBarBackground(Drawable seekBarBackground) {
    this.seekBarBackground = seekBarBackground;
    updatePaints();
  }

  public void setThumbCircleColor(int thumbCircleColor) {
    this.thumbCircleColor = thumbCircleColor;
    updatePaints();
  }

  public void setThumbCursorColor(int thumbCursorColor) {
    this.thumbCursorColor = thumbCursorColor;
    updatePaints();
  }
}
