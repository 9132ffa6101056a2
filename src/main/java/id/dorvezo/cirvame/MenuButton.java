/*
 * Draws a floating round menu button that the user can either tap to open the menu or drag around
 * its parent view. A touch that stays within the system touch slop counts as a tap and calls
 * OnOpen.open. A touch that moves further makes the button follow the finger; on release it slides
 * to the nearer side and stores that side plus its top as a fraction of the parent height. restore
 * reads both values back and does nothing while the parent has zero width. resetPosition removes
 * both keys, so the next restore falls back to the right side at 0.62 of the height.
 */
package id.dorvezo.cirvame;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Tombol menu lingkaran mengambang 44 dp. Ketuk membuka menu; bisa diseret
 * bebas dan menempel ke tepi terdekat. Posisi (sisi + fraksi tinggi layar)
 * disimpan agar kembali ke tempat berhenti.
 */
final class MenuButton extends View {
  /**
   * Preference keys shared by the drag-release write, restore and resetPosition; PREF_SIDE holds
   * "left" or "right" and PREF_Y a fraction of the parent height.
   */
  static final String PREF_SIDE = "fab_side";
  static final String PREF_Y = "fab_y";

  /** Dipanggil saat tombol diketuk (bukan drag). */
  interface OnOpen {
    void open();
  }

  private final int size;
  private final int slop;
  private final int margin;
  private final OnOpen onOpen;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();
  /**
   * Raw finger position and view position captured on ACTION_DOWN; every move offsets the start
   * position by how far the finger has travelled since then.
   */
  private float downX, downY, startX, startY;
  private boolean dragging;

  MenuButton(Context ctx, OnOpen onOpen) {
    super(ctx);
    this.onOpen = onOpen;
    size = Ui.dp(ctx, 44);
    margin = Ui.dp(ctx, 8);
    slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
    setAlpha(0.92f);
    setElevation(Ui.dp(ctx, 6));
    setContentDescription("Menu Cirva Me");
  }

  /** Klem posisi vertikal: minimal 90 dp dari atas/bawah induk. */
  private float clampY(ViewGroup root, float y) {
    float top = Ui.dp(getContext(), 90);
    // Example: with a parent height of 2000, size 132 and a 90 dp value of 270, the allowed range
    // is 270 to 1598, so a y of 1700 becomes 1598; if the parent is shorter than both margins plus
    // size, Math.max makes top win.
    float bottom = root.getHeight() - size - Ui.dp(getContext(), 90);
    return Math.max(top, Math.min(bottom, y));
  }

  static void resetPosition(Context ctx) {
    Ui.prefs(ctx).edit().remove(PREF_SIDE).remove(PREF_Y).apply();
  }

  @Override
  protected void onDraw(Canvas c) {
    float w = getWidth();
    float h = getHeight();
    // tombol lingkaran bergradien merah-oranye
    paint.setShader(new LinearGradient(0, 0, w, h,
        0xffd7263d, 0xfff97316, Shader.TileMode.CLAMP));
    c.drawCircle(w / 2f, h / 2f, w / 2f, paint);
    paint.setShader(null);
    // ikon tiga garis putih sebagai lambang "menu"
    paint.setColor(0xffffffff);
    float lineW = w * 0.42f;
    float lineH = Ui.dp(getContext(), 2.2f);
    float gap = Ui.dp(getContext(), 5);
    for (int i = -1; i <= 1; i++) {
      float cy = h / 2f + i * gap;
      bounds.set((w - lineW) / 2f, cy - lineH / 2f, (w + lineW) / 2f, cy + lineH / 2f);
      c.drawRoundRect(bounds, lineH / 2f, lineH / 2f, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    ViewGroup root = (ViewGroup) getParent();
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = e.getRawX();
        downY = e.getRawY();
        startX = getX();
        startY = getY();
        dragging = false;
        animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start();
        // Returning true claims the gesture so the later MOVE and UP events reach this view.
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!dragging && (Math.abs(e.getRawX() - downX) > slop
                || Math.abs(e.getRawY() - downY) > slop)) {
          dragging = true;
        }
        if (dragging && root != null) {
          float x = startX + (e.getRawX() - downX);
          float y = startY + (e.getRawY() - downY);
          // X is kept inside the parent so the whole button stays visible while dragging.
          setX(Math.max(0, Math.min(root.getWidth() - size, x)));
          setY(clampY(root, y));
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        animate().scaleX(1f).scaleY(1f).setDuration(120).start();
        if (dragging && root != null) {
          // snap ke tepi terdekat, lalu simpan sisi + fraksi tinggi
          boolean toLeft = getX() + size / 2f < root.getWidth() / 2f;
          float targetX = toLeft ? margin : root.getWidth() - size - margin;
          ValueAnimator a = ValueAnimator.ofFloat(getX(), targetX).setDuration(180);
          a.addUpdateListener(an -> setX((float) an.getAnimatedValue()));
          a.start();
          Ui.prefs(getContext()).edit()
              .putString(PREF_SIDE, toLeft ? "left" : "right")
              .putFloat(PREF_Y, getY() / Math.max(1, root.getHeight()))
              .apply();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
          performClick();
          onOpen.open();
        }
        return true;
      default:
        return super.onTouchEvent(e);
    }
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  /** Pasang ulang posisi tersimpan. */
  void restore() {
    ViewGroup root = (ViewGroup) getParent();
    if (root == null || root.getWidth() == 0) return;
    String side = Ui.prefs(getContext()).getString(PREF_SIDE, "right");
    float keepY = Ui.prefs(getContext()).getFloat(PREF_Y, 0.62f);
    setX("left".equals(side) ? margin : root.getWidth() - size - margin);
    setY(clampY(root, keepY * root.getHeight()));
  }

  int size() {
    return size;
  }
}
