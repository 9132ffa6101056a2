/*
 * Draws one of four looping vector scenes, laid out in a 100-unit square that is scaled to the
 * view's smaller side. While the view is attached, a repeating animator maps its fraction onto a
 * 4.2-second clock in time and invalidates. onDraw paints a shared glow, then dispatches on kind
 * to one scene routine. Each scene derives opacity, scale and offsets from time, mostly through
 * visibility and ease, so its elements enter in a staggered order and most fade out near the end
 * of each pass. setKind swaps the scene and replays a short rise-in along with the loop from its
 * start.
 */
package id.dorvezo.cirvame;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Animated profile art: looping vector scenes for chat, workspace, social
 * and call.
 */
final class ArtView extends View {
    /**
     * Scene ids for setKind; onDraw sends any value other than CHAT, WORKSPACE or SOCIAL to the
     * call scene.
     */
    static final int CHAT = 0;
    static final int WORKSPACE = 1;
    static final int SOCIAL = 2;
    /** Inbound call: pulse rings, a ringing phone glyph, sliding notice cards. */
    static final int CALL = 3;

    /**
     * Shared by every helper, and its shader, color, alpha and style carry over between calls, so
     * each step sets what it needs before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The scratch rect and path are reused by every helper, which sets or resets them before each
     * use.
     */
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final ValueAnimator loop;
    private Drawable phone;
    private int kind = CHAT;
    /**
     * Seconds into the current pass, from 0 to 4.2; every scene timing below is in these seconds.
     */
    private float time;
    /**
     * Entry progress from 0 to 1; it starts at 1, so a view that never calls setKind draws with no
     * rise offset.
     */
    private float enter = 1f;

    ArtView(Context context) {
        super(context);
        phone = context.getDrawable(R.drawable.ic_call);
        loop = ValueAnimator.ofFloat(0f, 1f).setDuration(4200L);
        loop.setRepeatCount(ValueAnimator.INFINITE);
        loop.setInterpolator(new LinearInterpolator());
        loop.addUpdateListener(animation -> {
            // The 4.2 factor matches the 4200 ms duration, so a fraction of 0.5 gives time 2.1
            // seconds.
            time = (float) animation.getAnimatedValue() * 4.2f;
            invalidate();
        });
    }

    void setKind(int kind) {
        this.kind = kind;
        // The new scene starts 6 units low; this listener does not invalidate, so the rise is
        // repainted by the loop's own invalidate calls.
        enter = 0f;
        ValueAnimator in = ValueAnimator.ofFloat(0f, 1f).setDuration(520L);
        in.addUpdateListener(animation -> {
            enter = (float) animation.getAnimatedValue();
        });
        in.start();
        // Restarts the clock so the new scene's staggered entrances replay from the beginning.
        loop.setCurrentFraction(0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loop only runs while attached; cancelling it on detach stops further invalidate
        // calls.
        loop.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        loop.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // One unit is 1% of the smaller side, e.g. a 300 by 200 view gives s = 2 and a centered
        // 100-unit scene 200 pixels across.
        float s = Math.min(w, h) / 100f;
        float cx = w / 2f, cy = h / 2f;
        // Resets alpha left over from the previous frame's last draw.
        paint.setAlpha(255);
        paint.setShader(new RadialGradient(cx, cy, 52f * s,
                new int[]{0x40F97316, 0x15D7263D, 0x00000000}, new float[]{0f, .6f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, 52f * s, paint);
        paint.setShader(null);
        canvas.save();
        // Eased offset: enter 0 sits 6 units low, enter 0.5 sits 6 × 0.125 = 0.75 units low, and
        // enter 1 is in place.
        float rise = (1f - ease(enter)) * 6f * s;
        canvas.translate(0, rise);
        switch (kind) {
            case CHAT -> drawChat(canvas, cx, cy, s);
            case WORKSPACE -> drawWorkspace(canvas, cx, cy, s);
            case SOCIAL -> drawSocial(canvas, cx, cy, s);
            default -> drawCall(canvas, cx, cy, s);
        }
        canvas.restore();
    }

    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    /**
     * Cubic ease-out on v clamped to 0..1, fast at first and slowing into 1; e.g. v = 0.5 gives 1
     * − 0.125 = 0.875.
     */
    private static float ease(float v) {
        v = clamp(v);
        return 1f - (1f - v) * (1f - v) * (1f - v);
    }

    /** Fades a mark in from its start time and out again near the end of the loop. */
    private float visibility(float start) {
        // Ramps in over the 0.45 s after start, e.g. start 1.0 at time 1.225 gives ease(0.5) =
        // 0.875; before start the clamp keeps it at 0.
        float intro = ease((time - start) / .45f);
        // Falls linearly from 1 to 0 between 3.7 s and the loop's end at 4.2 s, so at 3.95 s a
        // mark is half visible.
        float cycleOut = time > 3.7f ? 1f - clamp((time - 3.7f) / .5f) : 1f;
        return intro * cycleOut;
    }

    /**
     * The gradient stays on the paint until solid clears it, and callers set alpha after calling
     * this.
     */
    private void warm(float left, float top, float right, float bottom) {
        paint.setShader(new LinearGradient(left, top, right, bottom,
                0xFFD7263D, 0xFFF97316, Shader.TileMode.CLAMP));
    }

    /**
     * Two bars 2.4 units tall, the second starting 5 units below the first; alpha tops out at 200
     * of 255.
     */
    private void lines(Canvas canvas, float x, float y, float firstWidth, float secondWidth,
                       float s, int color, float alpha) {
        solid(color);
        paint.setAlpha((int) (200 * alpha));
        rect.set(x, y, x + firstWidth, y + 2.4f * s);
        canvas.drawRoundRect(rect, 1.2f * s, 1.2f * s, paint);
        rect.set(x, y + 5.0f * s, x + secondWidth, y + 7.4f * s);
        canvas.drawRoundRect(rect, 1.2f * s, 1.2f * s, paint);
    }

    private void bubble(Canvas canvas, float x, float y, float width, float height,
                        boolean right, boolean warmFill, float alpha, float s) {
        if (alpha <= .01f) return;
        canvas.save();
        // Grows from 60% to full size as alpha rises, pivoting on the bottom corner at the tail
        // side.
        float scale = .6f + .4f * alpha;
        canvas.scale(scale, scale, right ? x + width : x, y + height);
        int a = (int) (alpha * 255);
        rect.set(x, y, x + width, y + height);
        // The fill is set before setAlpha, because solid's setColor would overwrite the alpha.
        if (warmFill) warm(x, y, x + width, y + height);
        else solid(0xFF222B4A);
        paint.setAlpha(a);
        canvas.drawRoundRect(rect, 5f * s, 5f * s, paint);
        path.reset();
        // The tail triangle juts 2 units past the side and 3 units below the bottom, drawn with
        // the body's paint.
        if (right) {
            path.moveTo(x + width - 6f * s, y + height - 2f * s);
            path.lineTo(x + width + 2f * s, y + height + 3f * s);
            path.lineTo(x + width - 12f * s, y + height - 1f * s);
        } else {
            path.moveTo(x + 6f * s, y + height - 2f * s);
            path.lineTo(x - 2f * s, y + height + 3f * s);
            path.lineTo(x + 12f * s, y + height - 1f * s);
        }
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    private void drawChat(Canvas canvas, float cx, float cy, float s) {
        // The three messages appear 0.8 s apart; the third is the short bubble that holds the
        // typing dots.
        float voice1 = visibility(0.2f);
        float voice2 = visibility(1.0f);
        float voice3 = visibility(1.8f);
        float leftX = cx - 36f * s;

        bubble(canvas, leftX, cy - 26f * s, 46f * s, 15f * s, false, false, voice1, s);
        lines(canvas, cx - 31f * s, cy - 21.5f * s, 30f * s, 22f * s, s, 0xFF8E99BD, voice1);

        bubble(canvas, cx - 8f * s, cy - 4f * s, 44f * s, 15f * s, true, true, voice2, s);
        lines(canvas, cx - 3f * s, cy + 0.5f * s, 30f * s, 20f * s, s, 0xFFFFFFFF, voice2);

        bubble(canvas, leftX, cy + 18f * s, 26f * s, 13f * s, false, false, voice3, s);

        if (voice3 > .05f) {
            for (int i = 0; i < 3; i++) {
                // Each dot lags its left neighbor by 0.9 rad with a 1.2-unit bounce, so the row
                // ripples; the dots sit 6 units apart.
                float bounce = (float) Math.sin(time * 6f - i * .9f) * 1.2f * s;
                solid(0xFFF97316);
                paint.setAlpha((int) (255 * voice3));
                canvas.drawCircle(cx - 29f * s + i * 6f * s, cy + 24.5f * s + bounce,
                        1.7f * s, paint);
            }
        }
    }

    private void drawCall(Canvas canvas, float cx, float cy, float s) {
        float cyc = time * 0.7f;
        for (int i = 0; i < 3; i++) {
            // The rings are a third of a cycle apart; as t goes from 0 toward 1 the radius grows
            // from 14 to 44 units and alpha falls from 200, e.g. t 0.5 gives 29 units at alpha
            // 100.
            float t = ((cyc + i / 3f) % 1f);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f * s);
            paint.setColor(0xFFF97316);
            paint.setAlpha((int) (200 * (1f - t)));
            canvas.drawCircle(cx, cy - 4f * s, (14f + t * 30f) * s, paint);
            // Back to FILL so the disc, icon and cards drawn next are filled rather than stroked.
            paint.setStyle(Paint.Style.FILL);
        }
        warm(cx - 14f * s, cy - 18f * s, cx + 14f * s, cy + 10f * s);
        paint.setAlpha(255);
        // Same center and 14-unit radius as a ring at t = 0, so the rings seem to leave the disc's
        // edge.
        canvas.drawCircle(cx, cy - 4f * s, 14f * s, paint);
        if (phone != null) {
            canvas.save();
            // Rocks up to 9 degrees, but only during the first 55% of each 1/0.9 s period: time
            // 0.5 gives 0.45 and rings, while time 0.7 gives 0.63 and is still.
            float swing = (float) Math.sin(time * 14f) * 9f
                    * ((time * 0.9f % 1f) < 0.55f ? 1f : 0f);
            canvas.rotate(swing, cx, cy - 4f * s);
            int r = (int) (7.5f * s);
            phone.setTint(0xFFFFFFFF);
            phone.setBounds((int) cx - r, (int) (cy - 4f * s) - r,
                    (int) cx + r, (int) (cy - 4f * s) + r);
            phone.draw(canvas);
            canvas.restore();
        }
        // The cards slide 20 units inward while fading in: the first from the left at 0.4 s, the
        // second from the right at 1.3 s.
        float card = visibility(0.4f);
        float card2 = visibility(1.3f);
        float w = 66f * s, nx = cx - 33f * s;
        notice(canvas, nx - (1f - card) * 20f * s, cy + 24f * s, w, card, s,
                0xFFF97316);
        notice(canvas, nx + (1f - card2) * 20f * s, cy + 38f * s, w, card2, s,
                0xFFFBBF24);
    }

    private void notice(Canvas canvas, float x, float y, float w, float alpha,
                        float s, int accent) {
        // The card body, accent dot and bars all share one alpha.
        if (alpha <= .01f) return;
        rect.set(x, y, x + w, y + 11f * s);
        solid(0xFF1B2342);
        paint.setAlpha((int) (255 * alpha));
        canvas.drawRoundRect(rect, 4f * s, 4f * s, paint);
        solid(accent);
        paint.setAlpha((int) (255 * alpha));
        canvas.drawCircle(x + 6f * s, y + 5.5f * s, 2.4f * s, paint);
        lines(canvas, x + 12f * s, y + 2f * s, 30f * s, 20f * s, s, 0xFF8E99BD, alpha);
    }

    private void drawSocial(Canvas canvas, float cx, float cy, float s) {
        // Fades in over the first 0.6 s and out between 3.7 and 4.2 s, matching the end fade in
        // visibility.
        float appear = ease(clamp(time / .6f));
        float slideDown = time > 3.7f ? 1f - clamp((time - 3.7f) / .5f) : 1f;
        float opacity = appear * slideDown;
        float pw = 68f * s, ph = 66f * s, px = cx - 34f * s, py = cy - 36f * s;

        canvas.save();
        // The post grows from 90% about the view center; the scale is undone at the restore before
        // the floating hearts.
        float pop = .9f + .1f * opacity;
        canvas.scale(pop, pop, cx, cy);
        rect.set(px, py, px + pw, py + ph);
        solid(0xFF1B2342);
        paint.setAlpha((int) (255 * opacity));
        canvas.drawRoundRect(rect, 6f * s, 6f * s, paint);
        // header: dot and title lines
        float hx = px + 12f * s, hy = py + 12f * s;
        warm(px, py, hx, hy);
        paint.setAlpha((int) (255 * opacity));
        canvas.drawCircle(px + 9f * s, py + 9f * s, 4.6f * s, paint);
        lines(canvas, px + 17f * s, py + 5.5f * s, 28f * s, 18f * s, s, 0xFF8E99BD, opacity);
        // gradient picture panel
        float chart = 46f * s;
        rect.set(px + 4f * s, py + 20f * s, px + pw - 4f * s, py + chart);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                new int[]{0xFFD7263D, 0xFFF97316, 0xFFFBBF24}, null, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (255 * opacity));
        canvas.drawRoundRect(rect, 4f * s, 4f * s, paint);
        // sunset orb + trend ribbon
        solid(0x33FFFFFF);
        // This replaces the color's own alpha, so the orb shows at 80 of 255 scaled by opacity.
        paint.setAlpha((int) (80 * opacity));
        canvas.drawCircle(px + pw - 16f * s, py + 29f * s, 4f * s, paint);
        // Closed polygon whose first and last points lie on the picture panel's bottom edge.
        path.reset();
        path.moveTo(px + 4f * s, py + chart);
        path.lineTo(px + 22f * s, py + 30f * s);
        path.lineTo(px + 36f * s, py + 42f * s);
        path.lineTo(px + chart, py + 35f * s);
        path.lineTo(px + pw - 4f * s, py + chart);
        path.close();
        paint.setAlpha((int) (70 * opacity));
        canvas.drawPath(path, paint);
        // heart, beating mid-loop
        float beat = time > 1.2f
                ? 1f + 0.35f * (float) Math.max(0, Math.sin((time - 1.2f) * 5f))
                * (time < 3.0f ? 1f : 0f)
                : 1f;
        warm(px, py, hx, hy);
        paint.setAlpha((int) (255 * opacity));
        // beat is 1 outside 1.2 to 3.0 s; inside it adds 0.35 times the positive half of a 5 rad/s
        // sine, peaking at 1.35 near time 1.514.
        heart(canvas, px + 10f * s, py + 56f * s, 6.5f * s * beat);
        // caption placeholder
        solid(0xFF6F7BA3);
        paint.setAlpha((int) (255 * opacity));
        rect.set(px + 22f * s, py + 54f * s, px + 44f * s, py + 56.4f * s);
        canvas.drawRoundRect(rect, 1.2f * s, 1.2f * s, paint);
        canvas.restore();
        // floating engagement hearts
        for (int i = 0; i < 3; i++) {
            // Heart i starts at 1.3 + 0.45i s and lives 1.4 s; e.g. heart 1 at time 2.45 has t =
            // 0.5, sits 17 units up and is half faded.
            float t = clamp((time - 1.3f - i * 0.45f) / 1.4f);
            if (t <= 0f || t >= 1f) continue;
            warm(px, py, px + 10f * s, py + 10f * s);
            paint.setAlpha((int) (255 * (1f - t)));
            heart(canvas, px + 10f * s + (i - 1) * 7f * s
                            + (float) Math.sin(t * 6f + i) * 2f * s,
                    py + 52f * s - t * 34f * s, 3.2f * s);
        }
    }

    /** Solid heart accent: two lobes and a bottom point. */
    private void heart(Canvas canvas, float x, float y, float r) {
        path.reset();
        // Starts at the bottom point 0.35r below y, curves up to a notch 0.4r above y, then
        // mirrors back down, using the caller's paint.
        path.moveTo(x, y + .35f * r);
        path.cubicTo(x - .9f * r, y - .35f * r, x - .5f * r, y - .95f * r,
                x, y - .4f * r);
        path.cubicTo(x + .5f * r, y - .95f * r, x + .9f * r, y - .35f * r,
                x, y + .35f * r);
        path.close();
        canvas.drawPath(path, paint);
    }

    private void drawWorkspace(Canvas canvas, float cx, float cy, float s) {
        float size = 31f * s;
        float gap = 4f * s;
        float cardH = 25f * s;
        int[] colors = {0xFFD7263D, 0xFFF97316, 0xFFFBBF24, 0xFFF97316};
        for (int i = 0; i < 4; i++) {
            float entry = visibility(0.15f + i * 0.35f);
            // 2×2 grid with column i % 2 and row i / 2; e.g. i = 3 lands at cx + 2 units and
            // enters at 1.2 s.
            float x = cx - size - gap / 2 + (i % 2) * (size + gap);
            float y = cy - cardH - gap / 2 - 8f * s
                    + (i / 2) * (cardH + gap);
            canvas.save();
            // Cards scale up into place while fading in.
            float pop = .7f + .3f * entry;
            canvas.scale(pop, pop, x + size / 2f, y + cardH / 2f);
            rect.set(x, y, x + size, y + cardH);
            solid(0xFF1B2342);
            paint.setAlpha((int) (255 * entry));
            canvas.drawRoundRect(rect, gap, gap, paint);
            solid(colors[i]);
            paint.setAlpha((int) (255 * entry));
            rect.set(x + 3f * s, y + 3.5f * s, x + 13f * s, y + 5.5f * s);
            canvas.drawRoundRect(rect, s, s, paint);
            lines(canvas, x + 3f * s, y + 10f * s, size - 10f * s,
                    size - 16f * s, s, 0xFF6F7BA3, entry);
            // A checkmark badge pops in after its card.
            float stamp = ease((time - (0.9f + i * 0.35f)) / .35f)
                    * (time > 3.7f ? 1f - clamp((time - 3.7f) / .5f) : 1f);
            // Each badge starts 0.75 s after its card, eases in over 0.35 s and grows to a
            // 3.6-unit radius.
            if (stamp > .02f) {
                warm(x, y, x + 8f * s, y + 8f * s);
                paint.setAlpha((int) (255 * stamp));
                canvas.drawCircle(x + size - 6f * s, y + cardH - 6f * s,
                        3.6f * s * stamp, paint);
                paint.setShader(null);
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha((int) (255 * stamp));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.0f * s);
                paint.setStrokeCap(Paint.Cap.ROUND);
                path.reset();
                path.moveTo(x + size - 8f * s, y + cardH - 6f * s);
                path.lineTo(x + size - 6.4f * s, y + cardH - 4.5f * s);
                path.lineTo(x + size - 3.8f * s, y + cardH - 7.6f * s);
                canvas.drawPath(path, paint);
                // FILL is restored for later cards; the round cap stays set but only affects
                // strokes.
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restore();
        }
        // A 66-unit track drawn at full alpha, with no fade.
        float leadTop = cy + 36f * s;
        float lead = 66f * s;
        solid(0xFF1B2342);
        paint.setAlpha(255);
        rect.set(cx - lead / 2, leadTop, cx + lead / 2, leadTop + 3.6f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, paint);
        // Sweeps full in 3.4 s and holds until the loop restarts; e.g. time 1.7 gives ease(0.5) ×
        // 66 ≈ 57.75 units.
        float sweep = clamp(time / 3.4f);
        warm(cx - lead / 2, leadTop, cx + lead / 2, leadTop);
        rect.set(cx - lead / 2, leadTop, cx - lead / 2 + lead * ease(sweep),
                leadTop + 3.6f * s);
        canvas.drawRoundRect(rect, 2f * s, 2f * s, paint);
    }

    /**
     * Clears any gradient so the flat color shows; setColor also replaces alpha, so callers set
     * alpha afterwards.
     */
    private void solid(int color) {
        paint.setShader(null);
        paint.setColor(color);
    }
}
