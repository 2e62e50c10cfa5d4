package ru.dranotra.agroslalom.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.R;

import unnamed.ThemeHelper;
import unnamed.ColorRole;
import unnamed.ConnectionState;
import unnamed.GnssStatusReceiver;
import unnamed.LocationState;
import unnamed.StatusIconBitmaps;

/**
 * GPS status indicator widget.
 */
public class StatusGpsWidget extends View {

  /**
   * How many satellites are in use to construct fix.
   */
  int satellites = 0;

  /**
   * Indicates GPS state (communication and other).
   */
  ConnectionState gpsState = ConnectionState.DISABLED;

  /**
   * Satellite count shown as text in the widget.
   */
  int fixedSatellites = 0;

  /**
   * Status flags.
   */
  short flags = 0;

  /**
   * Application context for resource lookup.
   */
  Context context;

  /**
   * Color of the accuracy text.
   */
  int textColor = 0;

  /**
   * Color of the satellite count text.
   */
  int foregroundColor = 0;

  /**
   * Accuracy text.
   */
  String accuracyText = "";

  /**
   * Widget size bounds.
   */
  final Rect bounds = new Rect();

  /**
   * Source rectangle to draw icon bitmaps on.
   */
  final Rect iconSourceRect = new Rect();

  /**
   * Text paint.
   */
  final Paint textPaint = new Paint();

  /**
   * Icon paint.
   */
  final Paint iconPaint = new Paint();

  /**
   * Status icons bitmaps cache.
   */
  private static StatusIconBitmaps iconCache = null;

  // This receiver gets data from service.
  BroadcastReceiver statusReceiver = new GnssStatusReceiver(this);

  /**
   * Widget constructor.
   *
   * @param context Application context.
   */
  public StatusGpsWidget(Context context) {
    super(context);
    init(context);
  }

  /**
   * Widget constructor.
   *
   * @param context Application context.
   * @param attrs XML attributes of a widget.
   */
  public StatusGpsWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * Widget constructor.
   *
   * @param context Application context.
   * @param attrs XML attributes of a widget.
   * @param defStyle Default style, initialized and used during widget creation.
   */
  public StatusGpsWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Call this every time service sends information about GPS status.
   *
   * @param status GPS status to read.
   */
  public void updateFromStatus(LocationState status) {

    float accuracy = status.getAccuracy();
    // String.format uses the default locale, so the decimal separator may be a comma. Zero or
    // negative accuracy leaves no text.
    accuracyText = (accuracy > 0)
            ? String.format("%.1f%s", accuracy, context.getString(R.string.meters))
            : "";

    // accuracy == 0 means, fix wasn't received yet.
    // Too much and too less accuracy is bad for counting, so emphasize colors.
    textColor = context.getResources().getColor(R.color.text_invalid_status);
    // textColor starts as invalid, which covers accuracy of 0 or less. Bands: below 8 or from 32
    // is invalid, 8 to 10 and 29 to 32 warn, 10 to 29 is normal. For example, 9.5 warns, 15 is
    // normal and 35 is invalid.
    if (accuracy > 0) {
      if ((accuracy < 8) || (accuracy >= 32)) {
        textColor = context.getResources().getColor(R.color.text_invalid_status);
      } else {
        if ((accuracy < 10) || (accuracy >= 29)) {
          textColor = context.getResources().getColor(R.color.text_warning_status);
        } else {
          textColor = context.getResources().getColor(R.color.text_normal_status);
        }
      }
    }

    satellites      = status.getFixQuality();
    // The number printed in the widget comes from getSatellites, not getFixQuality.
    fixedSatellites = status.getSatellites();
    flags           = status.getFlags();

    // The cache is static, so this signal state is shared by every instance. Any nonzero flag
    // counts as set.
    iconCache.setSignal(satellites, flags != 0);

    // redraw whole widget content.
    invalidate();

  }

  /**
   * Updates GPS connection state (disabled, etc.).
   *
   * @param state Connection state to set.
   */
  public void setGpsState(ConnectionState state) {
    if (state == null) {
      throw new IllegalArgumentException("Only not null values accepted!");
    }
    gpsState = state;
    // Also shared through the static cache, so every instance shows the latest connection state.
    iconCache.setBluetoothState(gpsState);
    invalidate();
  }

  /**
   * Stores the new view bounds.
   *
   * @param width New width of this view.
   * @param height New height of this view.
   * @param oldWidth Old width of this view.
   * @param oldHeight Old height of this view.
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);

    // It's way too simple: max control bounds.
    bounds.set(0, 0, width, height);

  }

  /**
   * Draws indicator onto canvas.
   *
   * @param canvas Canvas, on which indicator is drawn.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Text is a quarter of the view height. Both texts share one baseline at 3/4 of the height
    // plus half the text size.
    float textSize = bounds.height() / 4.0f;

    Bitmap mainIcon = null;

    // Icons are drawn only while the cache is not unused. The texts are drawn either way.
    if (!iconCache.isUnused()) {

      // Get bitmaps for drawing.
      mainIcon   = iconCache.getMainIcon();
      Bitmap stateIcon = iconCache.getStateIcon();

      // Draw bitmaps.
      if (stateIcon != null) {
        // Drawing order sets the layering: state icon at the bottom, then the main icon, then the
        // markers.
        canvas.drawBitmap(stateIcon, iconSourceRect, bounds, iconPaint);
      }

      // Every bitmap is drawn from the main icon's source rectangle onto the whole bounds, so the
      // other icons are read in that same region.
      canvas.drawBitmap(mainIcon,   iconSourceRect, bounds, iconPaint);

      // Bit 0x0001 adds the marker icon and bit 0x0040 the alternate one. Both can be drawn
      // together.
      if (((flags & 0x0001) != 0) && (iconCache.getMarkerIcon() != null)) {
        canvas.drawBitmap(iconCache.getMarkerIcon(), iconSourceRect, bounds, iconPaint);
      }

      if (((flags & 0x0040) != 0) && (iconCache.getMarkerIconAlt() != null)) {
        canvas.drawBitmap(iconCache.getMarkerIconAlt(), iconSourceRect, bounds, iconPaint);
      }

    }

    float   satX = bounds.left + bounds.width() * 0.75f;
    float accY   = bounds.top  + bounds.height() * 0.75f + (textSize / 2.0f);
    float accX   = bounds.left + bounds.width() * 0.25f;

    // Draw number of satellites or state.
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(textSize);
    textPaint.setColor(foregroundColor);
    canvas.drawText(Integer.toString(fixedSatellites), satX, accY, textPaint);

    // Draw GPS data accuracy.
    if (accuracyText.length() > 0) {
      textPaint.setColor(textColor);
      // Accuracy text is drawn at 75% of the satellite text size, on the same baseline.
      textPaint.setTextSize(textSize * 0.75f);
      canvas.drawText(accuracyText, accX, accY, textPaint);
    }

  }

  /**
   * Called when view is attached to layout.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (statusReceiver == null) {
      // A detach unregistered the receiver of init; a new one follows the service again.
      statusReceiver = new GnssStatusReceiver(this);
      context.registerReceiver(statusReceiver, new IntentFilter("ru.dranotra.agroslalom.AgroslalomService.UPDATE_STATUS"));
      AgroslalomService.queryStatus(context);
    }

    // Paired with release in onDetachedFromWindow, and it must come before getMainIcon.
    iconCache.acquire();

    final Bitmap mainIcon = iconCache.getMainIcon();
    iconSourceRect.set(0, 0, mainIcon.getWidth(), mainIcon.getHeight());
    // Resolved on each attach, so a theme change applies when the view is attached again.
    foregroundColor = ThemeHelper.getColor(getContext(), ColorRole.FOREGROUND);

  }

  /**
   * Called when view is detached from layout.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (statusReceiver != null) {
      // Unregisters the receiver registered in init or on attach. Nulling it afterwards keeps a
      // second detach from unregistering again, which Android rejects with IllegalArgumentException.
      context.unregisterReceiver(statusReceiver);
    }

    statusReceiver = null;

    iconCache.release();

  }

  /**
   * Helper: widget initialization.
   */
  protected void init(Context context) {
    // The cache is static, so it is built once from the first widget's context and shared by all
    // widgets.
    if (iconCache == null) {
      iconCache = new StatusIconBitmaps(context);
    }
    this.context = context;

    // Receive events from service.
    final IntentFilter filter = new IntentFilter("ru.dranotra.agroslalom.AgroslalomService.UPDATE_STATUS");
    // Registered before queryStatus, so any UPDATE_STATUS broadcast sent from then on reaches this
    // widget.
    context.registerReceiver(statusReceiver, filter);
    AgroslalomService.queryStatus(context);

    // Nightview support.
    final ColorMatrix matrix = new ColorMatrix();
    TypedArray arr = context.getTheme().obtainStyledAttributes(new int[] {R.attr.isNightTheme});
    boolean night = arr.getBoolean(0, false);
    arr.recycle();

    // Apply night color filter to the paints.
    matrix.reset();
    // The filter is set only for night themes. Otherwise both paints keep their original colors.
    if (night) {
      matrix.postConcat(StylableImageButton.nightColorMatrix);
      final ColorMatrixColorFilter mnFilter = new ColorMatrixColorFilter(matrix);
      textPaint.setColorFilter(mnFilter);
      iconPaint.setColorFilter(mnFilter);
    }

  }

}
