package ru.dranotra.agroslalom.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ThemeHelper;
import unnamed.ColorRole;
import unnamed.DeviationColor;

/**
 * Smooth-looking deviation indicator widget.
 */
public class DeviationIndicatorWidget extends View {

  /**
   * How many bars are shown on each half of view.
   */
  int halfBarCount = 9;

  /**
   * Total bar count.
   */
  int barCount = halfBarCount * 2 + 1;

  /**
   * Default bar width in pixels, used when size is not constrained.
   */
  final int unitSize = 32;

  final float minBarWidth = 2.0f;

  /**
   * Deviation value represented by one bar.
   */
  float deviationScale = 1.0f;

  /**
   * Whether indicator direction is inverted or not.
   */
  boolean inverted = false;

  /**
   * Current deviation value.
   */
  float deviation = 0.0f;

  /**
   * Horizontal padding.
   */
  final float cornerPadding = 4.0f;

  /**
   * Vertical padding.
   */
  final float edgePadding = 5.0f;

  final float strokeBase = 2.0f;

  /**
   * Scale factor for the pointer height.
   */
  final float heightScale = 1.2f;

  /**
   * Rectangle, within which all indicators draw.
   */
  final Rect barBounds = new Rect();

  /**
   * Rectangle, inside which an indicator draw.
   */
  final Rect indicatorBounds = new Rect();

  /**
   * Context passed to the constructor.
   */
  final Context context;

  /**
   * Color for indicator bars line.
   */
  int foregroundColor;

  /**
   * Construct deviation indicator widget.
   *
   * @param context Context for resource lookup.
   */
  public DeviationIndicatorWidget(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * Construct deviation indicator widget.
   *
   * @param context Context for resource lookup.
   * @param attrs XML attributes for this widget.
   */
  public DeviationIndicatorWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  /**
   * Construct deviation indicator widget.
   *
   * @param context Context for resource lookup.
   * @param attrs XML attributes for this widget.
   * @param defStyle Default style, used for inflation.
   */
  public DeviationIndicatorWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  /**
   * Loads indicator settings from default preferences.
   */
  protected void loadPreferences() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    deviationScale = prefs.getFloat("deviation_scale", 1.0f);
    // Mode 0 draws normally, 1 mirrors the deviation and 2 hides the view. A non-numeric string
    // throws NumberFormatException.
    int mode  = Integer.valueOf(prefs.getString("deviation_indicator", "0"));

    if (mode == 2) {
      setVisibility(INVISIBLE);
    } else {
      setVisibility(VISIBLE);
      // Inversion affects only values passed to setDeviation afterwards. The stored deviation
      // keeps its sign until the next update.
      inverted = (mode == 1);
    }

    foregroundColor = ThemeHelper.getColor(context, ColorRole.FOREGROUND);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Preferences are re-read on attach, so settings edited elsewhere apply without recreating the
    // view.
    loadPreferences();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Also re-read on every visibility change, so the scale, mode and color follow the settings
    // each time the view is shown again.
    loadPreferences();
  }

  /**
   * Updates deviation indicator value.
   *
   * @param dev New deviation value.
   */
  public void setDeviation(float dev) {
    // Inversion comes before the clamp. The result stays within ±deviationScale × halfBarCount (±9
    // at scale 1), so the pointer saturates on the outermost bar.
    deviation = inverted ? -dev : dev;
    deviation = Math.max(-deviationScale * halfBarCount, deviation);
    deviation = Math.min( deviationScale * halfBarCount, deviation);
    invalidate();
  }

  /**
   * Measures expected view bounds depending on measure mode for width and height both specified.
   *
   * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
   * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int chosenWidth, chosenHeight;

    if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
      if (widthMode == MeasureSpec.EXACTLY) {
        // Width is specified, height is not.
        chosenWidth  = widthSize;
        chosenHeight = measureHeight(chosenWidth);

        // Parent is limited to specific height.
        // Indicator cannot be larger than it.
        if (heightMode == MeasureSpec.AT_MOST) {
          chosenHeight = Math.min(chosenHeight, heightSize);
        }
      } else if (heightMode == MeasureSpec.EXACTLY) {
        // Height is specified, width is not.
        chosenHeight = heightSize;
        chosenWidth  = measureWidth(chosenHeight);

        // Parent is limited to specific width.
        // Indicator cannot be larger than it.
        if (widthMode == MeasureSpec.AT_MOST) {
          chosenWidth = Math.min(chosenWidth, widthSize);
        }
      } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
        // Neither width nor height are specified,
        // but both of them are limited by parent.
        chosenWidth  = measureWidth(heightSize);
        // Both sizes are first derived from the opposite limit, so the aspect ratio of
        // measureHeight/measureWidth is kept.
        chosenHeight = measureHeight(widthSize);

        // If the width fitted to the full height is too wide, the width is capped and the height
        // follows it. Otherwise the full height is used.
        if (chosenWidth > widthSize) {
          chosenWidth = widthSize;
        } else {
          chosenHeight = heightSize;
        }
      } else if (widthMode == MeasureSpec.AT_MOST) {
        // Only width is limited.
        chosenWidth  = widthSize;
        chosenHeight = measureHeight(chosenWidth);
      } else if (heightMode == MeasureSpec.AT_MOST) {
        // Only height is limited.
        chosenHeight = heightSize;
        chosenWidth  = measureWidth(chosenHeight);
      } else {
        // All conditions failed, so decide freely.
        chosenWidth  = barCount * unitSize;
        chosenHeight = measureHeight(chosenWidth);
      }
    } else {

      // Both width and height are explicitly specified.
      // No way to decide anything.
      chosenWidth  = widthSize;
      chosenHeight = heightSize;

    }

    setMeasuredDimension(chosenWidth, chosenHeight);

  }

  /**
   * Recalculates bar and indicator bounds for the new view size.
   *
   * @param w New width of this view.
   * @param h New height of this view.
   * @param oldw Old width of this view.
   * @param oldh Old height of this view.
   */
  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // This is the same fitting as the AT_MOST case of onMeasure, applied to the final size,
    // because the parent may assign a size other than the measured one.
    int chosenWidth  = measureWidth(h);
    int chosenHeight = measureHeight(w);

    if (chosenWidth > w) {
      chosenWidth = w;
    } else {
      chosenHeight = h;
    }

    // Integer division happens before the float conversion, so each bar is a whole number of
    // pixels. For example, 380 px gives 20, and the remainder becomes margin.
    float singleWidth = chosenWidth / barCount;

    // center the bounds inside the view.
    barBounds.set(0, 0, chosenWidth, chosenHeight);
    // The bar strip is two bar widths tall, matching the singleWidth × 2 term of measureHeight.
    // The remaining height is left for the pointer.
    indicatorBounds.set(0, 0, chosenWidth / barCount, (int) (singleWidth * 2));
    // Centers the fitted area. For example, w = 400 with chosenWidth = 380 shifts everything by 10
    // px.
    barBounds.offset((w - chosenWidth) / 2, (h - chosenHeight) / 2);
    indicatorBounds.offset((w - chosenWidth) / 2, (h - chosenHeight) / 2);

  }

  /**
   * Draws indicator onto canvas.
   *
   * @param canvas Canvas, on which indicator is drawn.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // d is the deviation in bar units and lies within ±halfBarCount, because setDeviation clamps
    // it.
    final float d    = deviation / deviationScale;
    final RectF rect = new RectF();

    float center       = barLength(d);
    final Paint paint  = new Paint();
    paint.setAntiAlias(true);
    // Shift that puts bar index halfBarCount in the middle of barBounds.
    final float offset = (barBounds.width() - indicatorBounds.width()) / 2.0f;

    // fill background strip behind the bars.
    rect.set(barBounds.left, indicatorBounds.top, barBounds.right, indicatorBounds.bottom);
    paint.setColor(ThemeHelper.getColor(getContext(), ColorRole.BACKGROUND));
    canvas.drawRect(rect, paint);

    // draw all bars
    for (int i = 0; i < barCount; ++i) {
      // draw normal square bar
      float g       = barLength((float) (i - halfBarCount));
      // Brightness halves per bar of distance from d: the bar under the pointer gets 1, its
      // neighbours 0.5, the next ones 0.25.
      float w       = falloff(d, i - halfBarCount);
      float lb      = 0.5f + 0.5f * smoothStep(0.0f, 1.0f, 1.5f * w);
      // st is 1 for bars within 3 of the middle and 0 from 7 on. It fades the stroke, and its
      // complement reduces l by up to 0.4.
      float st      = 1.0f - smoothStep(3.0f, 7.0f, Math.abs(i - halfBarCount));
      double sat    = 0.4 * (1.0f - st);
      float l       = (float) (smoothStep(0.0f, 1.0f, 2.0f * w) * (1.0 - sat));
      // The hue in degrees mixes the pointer position (85%) with the bar's own position (15%).
      // Both lie in 10..120, so the hue stays between red and green, reaching green when centered.
      int col       = hsvToColor(0.85f * center + 0.15f * g, w, lb).toArgb(l);

      // clean and draw the rectangle
      rect.set(indicatorBounds);
      rect.offset((i - halfBarCount) * indicatorBounds.width() + offset, 0);
      // Narrows each bar by cornerPadding in total, 2 px per side, leaving gaps between bars.
      rect.inset(cornerPadding / 2.0f, 0f);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(col);
      canvas.drawRoundRect(rect, 5f, 5f, paint);

      // draw a bar stroke
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(foregroundColor);
      paint.setAlpha((int) (255.0f * st));
      // The stroke is 2.6 px on the middle bar and falls to 1 px at three bars out. The reversed
      // smoothStep edges make it decrease with distance.
      paint.setStrokeWidth(smoothStep(3.0f, 0.0f, Math.abs(i - halfBarCount)) * 1.6f + 1.0f);
      canvas.drawRoundRect(rect, 5f, 5f, paint);
    }

    // Draw pointer below the center bar.
    float scaledHeight = scaleHeight((float) indicatorBounds.width());
    rect.set(indicatorBounds);
    rect.offset(offset, 0);
    rect.inset(4.5f, 0);

    // draw the pointer triangle
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(foregroundColor);
    Path path = new Path();
    path.moveTo(rect.left, rect.bottom);
    path.lineTo(rect.right, rect.bottom);
    // The apex sits at the horizontal center of the bar strip, below the bars.
    path.lineTo(barBounds.exactCenterX(), rect.bottom + scaledHeight);
    path.close();
    canvas.drawPath(path, paint);

  }

  /**
   * Scaled height of the pointer below the bars. Field width is scaled by its ratio.
   *
   * @param visualWidth Indicator visual width in pixels (with insets).
   * @return Indicator height, used for rendering.
   */
  protected float scaleHeight(float visualWidth) {
    float realWidth = visualWidth - cornerPadding - edgePadding;
    // Example: a width of 20 gives (20 − 9) × 1.2 = 13.2 px.
    return realWidth * heightScale;
  }

  /**
   * Calculates widget visual height (maximum) to fit screen.
   *
   * @param parentWidth Parent container (layout) width.
   * @return Height for this widget.
   */
  protected int measureHeight(int parentWidth) {
    // Height is the pointer allowance (singleWidth − 9) × 2.4 plus two bar widths. For example,
    // 380 px gives 20 per bar and ceil(26.4 + 40) = 67.
    final float singleWidth         = (float) parentWidth / barCount;

    // never loose even pixel, ceil() result.
    return (int) Math.ceil((singleWidth - cornerPadding - edgePadding) * 2.0f * heightScale + singleWidth * 2.0f);
  }

  /**
   * Calculates widget visual width (maximum) to fit screen.
   *
   * @param parentHeight Parent container (layout) height.
   * @return Width for this widget.
   */
  protected int measureWidth(int parentHeight) {
    // inverse of measureHeight()
    final float chosen = (parentHeight + 21.6f) / 4.4f * barCount;
    // Solves measureHeight for width: h = 4.4·s − 21.6, so s = (h + 21.6) / 4.4, times barCount.
    // For example, 67 gives about 20.14 per bar, ceil 383. The constants hold only while the
    // paddings and heightScale keep their values.
    return (int) Math.ceil(chosen);
  }

  /**
   * Returns relative bar length for the specified deviation.
   *
   * @param x Deviation (0: centered, -1: left, +1: right).
   * @return Relative bar length (10: min, 120: max).
   */
  protected float barLength(float x) {
    float softness = 4.0f;
    // Edges 4 and 0 give 1 − |x| / 4, clamped to 0..1. So x = 0 gives 120, 2 gives 65, and 4 or
    // more gives 10.
    float deviationSlope = normalize(softness, 0.0f, Math.abs(x));
    float r = 110 * deviationSlope;
    return 10 + r;
  }

  /**
   * Converts HSV color to DeviationColor class.
   *
   * @param h Hue in degrees, <b>not</b> normalized.
   * @param s Saturation.
   * @param v Value.
   * @return Calculated color in RGB notation.
   */
  protected DeviationColor hsvToColor(float h, float s, float v) {
    float hue  = h / 360.0f;
    // Sector 6 occurs only at exactly 360° and shares the default branch with sector 5.
    int sector = (int) (hue * 6);
    float f    = hue * 6 - sector;
    float p    = (1.0f - s) * v;
    float q    = (1.0f - f * s) * v;
    float t    = (1.0f - (1.0f - f) * s) * v;

    switch (sector) {
      case 0: return new DeviationColor(this, v, t, p);
      case 1: return new DeviationColor(this, q, v, p);
      case 2: return new DeviationColor(this, p, v, t);
      case 3: return new DeviationColor(this, p, q, v);
      case 4: return new DeviationColor(this, t, p, v);
      default:
        // Hues of 420° or more end up here and throw.
        if (sector > 6) {
          throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " +
                                     hue + ", " + s + ", " + v);
        }
        return new DeviationColor(this, v, p, q);
    }
  }

  /**
   * Falloff function for set of equally-spaced data points.
   *
   * @param x Indicator position (0: center, -1: left, +1: right, other continuous).
   * @param n Array index.
   * @return Scale factor constrained to interval <tt>[0; 1]</tt> where:
   *           <ul>
   *             <li><tt>0.0f</tt>: bar is not shown at all,</li>
   *             <li><tt>1.0f</tt>: bar is shown in its own color at 100%</i>
   *           </ul>
   */
  protected float falloff(float x, int n) {
    return (float) Math.pow(0.5, Math.abs(x - n));
  }

  /**
   * <i>GLSL</i>-like <tt>smoothstep</tt> function.
   *
   * @param edge0 Minimum parameter limit.
   * @param edge1 Maximum parameter limit.
   * @param x Point to classify.
   * @return <tt>0.0f</tt> for points <i>left</i> of minimum limit, <tt>1.0f</tt> for points <i>right</i> of maximum limit,
   *         and smooth transitional value in in-between.
   */
  protected float smoothStep(float edge0, float edge1, float x) {
    // edge0 may be larger than edge1 to get a falling curve, as the stroke width uses.
    float t = clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
    return t * t * (3 - 2 * t);
  }

  /**
   * <i>GLSL</i>-like <tt>normalize</tt> function.
   *
   * @param edge0 Minimum parameter limit.
   * @param edge1 Maximum parameter limit.
   * @param x Point to classify.
   * @return <tt>0.0f</tt> for points <i>left</i> of minimum limit, <tt>1.0f</tt> for points <i>right</i> of maximum limit,
   *         and linear transformed value of <i>x</i> in between.
   */
  protected float normalize(float edge0, float edge1, float x) {
    return clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
  }

  /**
   * Simple <tt>clamp</tt> for floating points.
   *
   * @param x Value to clamp.
   * @param left Minimum allowed value.
   * @param right Maximum allowed value.
   * @return Limited value.
   */
  protected float clamp(float x, float left, float right) {
    float result = x;
    result = Math.min(right, result);
    result = Math.max(left, result);
    return result;
  }

}
