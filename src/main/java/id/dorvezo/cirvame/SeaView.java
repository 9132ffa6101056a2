/*
 * Draws a looping underwater animation entirely from onDraw. Each frame measures the elapsed time
 * and advances the bubbles, the fish and a single turtle by that step. It then paints everything
 * back to front over a vertical gradient and schedules the next frame. Bubble and fish state lives
 * in parallel arrays indexed by slot, and a slot that leaves the screen is refilled by its reset
 * method rather than reallocated. One Paint, Path and RectF are shared by every helper, so each
 * helper sets its own style, color and alpha, and most of them leave FILL and full alpha behind.
 */
package id.dorvezo.cirvame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

/**
 * Animated underwater scene: gradient water column, sun rays filtering down, bubbles,
 * fish, an occasional sea turtle and a seabed with swaying seaweed.
 */
final class SeaView extends View {

    private final Random rnd = new Random();
    /**
     * Paint.setColor also overwrites alpha from the color's alpha channel, so every setAlpha in
     * this class must come after the matching setColor.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Built in layout, which runs before the first paint because lastWidth starts at 0 and a
     * zero-size frame returns early.
     */
    private LinearGradient sky;
    /**
     * Pixels per dp; every length below is written in dp and multiplied by this.
     */
    private final float density;

    /**
     * Seconds since the first drawn frame; drives every sine-based sway, bob and wag.
     */
    private float time;
    /**
     * A negative startNanos marks that no frame has been drawn yet.
     */
    private long startNanos = -1, lastFrame;
    private int lastWidth, lastHeight;

    // bubbles
    private static final int BUBBLES = 22;
    /**
     * Parallel arrays: index i across all five arrays describes one bubble.
     */
    private final float[] bubbleX = new float[BUBBLES], bubbleY = new float[BUBBLES],
            bubbleSize = new float[BUBBLES], bubbleSpeed = new float[BUBBLES], bubblePhase = new float[BUBBLES];

    // fish
    private static final int FISH = 7;
    private static final String[] FISH_COLORS = {"#FB923C", "#FBBF24", "#22D3EE", "#F472B6", "#A3E635", "#F87171", "#60A5FA"};
    private final float[] fishX = new float[FISH], fishY = new float[FISH], fishSize = new float[FISH],
            fishVel = new float[FISH], fishPhase = new float[FISH];
    private final int[] fishColor = new int[FISH];

    // turtle (one at a time, crosses the scene now and then)
    private float tx, ty, tsize, tdir, tspeed, tphase;
    private boolean turtleOn;
    /**
     * The first turtle appears about 4 s after the first frame.
     */
    private float nextTurtleAt = 4f;

    SeaView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // Ensures onDraw is called, since the view has no other content.
        setWillNotDraw(false);
    }

    private void layout(int w, int h) {
        // The gradient runs top to bottom over the full height, lightening at 35% and then
        // darkening toward the seabed.
        sky = new LinearGradient(0, 0, 0, h, new int[]{0xFF0B3C6B, 0xFF0A5A8C, 0xFF073A5E, 0xFF041C33},
                new float[]{0f, 0.35f, 0.75f, 1f}, Shader.TileMode.CLAMP);
        // Scatters every bubble and fish across the whole new area. getWidth and getHeight equal w
        // and h here because this runs from onDraw.
        for (int i = 0; i < BUBBLES; i++) resetBubble(i, true);
        for (int i = 0; i < FISH; i++) resetFish(i, true);
        lastWidth = w;
        lastHeight = h;
    }

    private void resetBubble(int i, boolean anywhere) {
        bubbleX[i] = rnd.nextFloat() * getWidth();
        // A respawned bubble starts 20 dp below the bottom edge so it rises into view rather than
        // popping in.
        bubbleY[i] = anywhere ? rnd.nextFloat() * getHeight() : getHeight() + 20 * density;
        // Radius 2–8 dp and rise speed 18–58 dp/s.
        bubbleSize[i] = (2 + rnd.nextFloat() * 6) * density;
        bubbleSpeed[i] = (18 + rnd.nextFloat() * 40) * density;
        // The random phase in [0, 6.28) keeps the bubbles from wobbling in unison.
        bubblePhase[i] = rnd.nextFloat() * 6.28f;
    }

    private void resetFish(int i, boolean anywhere) {
        boolean right = rnd.nextBoolean();
        fishSize[i] = (9 + rnd.nextFloat() * 12) * density;
        // The sign of the velocity is the swim direction; its magnitude is 30–80 dp/s.
        fishVel[i] = (right ? 1 : -1) * (30 + rnd.nextFloat() * 50) * density;
        // Fish stay in a band from 12% to 74% of the height, clear of the seabed.
        fishY[i] = getHeight() * (0.12f + rnd.nextFloat() * 0.62f);
        // A respawned fish starts 3 body sizes outside the edge it swims from. It is recycled at 4
        // sizes past the opposite edge, so it is never seen popping in or out.
        fishX[i] = anywhere ? rnd.nextFloat() * getWidth()
                : (right ? -3 * fishSize[i] : getWidth() + 3 * fishSize[i]);
        fishPhase[i] = rnd.nextFloat() * 6.28f;
        // Colors are drawn with replacement, so several fish may share one.
        fishColor[i] = Color.parseColor(FISH_COLORS[rnd.nextInt(FISH_COLORS.length)]);
    }

    private void startTurtle() {
        boolean right = rnd.nextBoolean();
        tsize = 84 * density;
        tdir = right ? 1 : -1;
        tspeed = (26 + rnd.nextFloat() * 10) * density;
        // The turtle enters one body length off-screen and is retired at 1.5 lengths past the far
        // side.
        tx = right ? -tsize : getWidth() + tsize;
        ty = getHeight() * (0.28f + rnd.nextFloat() * 0.4f);
        tphase = 0;
        turtleOn = true;
    }

    private void drawRays(Canvas c, int w, int h) {
        // soft god rays fanning from the surface
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 4; i++) {
            // Ray centers sit at 15%, 40%, 65% and 90% of the width, each drifting ±28 dp on its
            // own phase.
            float ox = w * (0.15f + i * 0.25f) + (float) Math.sin(time * 0.25f + i) * 28 * density;
            float spread = w * 0.34f;
            path.reset();
            // The trapezoid is 0.24·w wide at the surface and 0.68·w wide at 85% depth, and its
            // base is shifted 60 dp right so every ray slants the same way.
            path.moveTo(ox - w * 0.12f, 0);
            path.lineTo(ox + w * 0.12f, 0);
            path.lineTo(ox + spread + 60 * density, h * 0.85f);
            path.lineTo(ox - spread + 60 * density, h * 0.85f);
            path.close();
            p.setColor(Color.WHITE);
            // Alpha swings between 8 and 24, so the rays stay faint.
            p.setAlpha((int) (16 + 8 * Math.sin(time * 0.6f + i * 1.7f)));
            c.drawPath(path, p);
        }
        p.setAlpha(255);
    }

    private void drawSeabed(Canvas c, int w, int h) {
        // low dunes + swaying seaweed strands
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF0A2E4A);
        path.reset();
        path.moveTo(0, h);
        path.lineTo(0, h - 38 * density);
        // Nine evenly spaced ridge points 30±10 dp above the bottom. They depend only on i, so the
        // dunes never move.
        for (int i = 0; i <= 8; i++) {
            float x = w * i / 8f;
            path.lineTo(x, h - (30 + 10 * (float) Math.sin(i * 1.3f)) * density);
        }
        path.lineTo(w, h);
        path.close();
        c.drawPath(path, p);

        int weeds = 9;
        for (int i = 0; i < weeds; i++) {
            // Even-index strands shift 6 dp left and odd ones 8 dp right, breaking the even
            // spacing.
            float bx = w * (i + 0.5f) / weeds + (i % 2 == 0 ? -6 : 8) * density;
            // i*37%50 gives a fixed height per strand, for example 60, 97 and 84 dp for i = 0, 1,
            // 2.
            float height = (60 + (i * 37 % 50)) * density;
            float sway = (float) Math.sin(time * 1.2f + i * 0.9f) * 12 * density;
            path.reset();
            path.moveTo(bx, h - 22 * density);
            // The control point takes half the sway and the tip the full sway, so each strand
            // bends from its base.
            path.quadTo(bx + sway * 0.5f, h - 22 * density - height * 0.5f,
                    bx + sway, h - 22 * density - height);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(5 * density);
            // Strands 0, 3 and 6 are teal and the rest green.
            p.setColor(i % 3 == 0 ? 0xFF2DD4BF : 0xFF22A06B);
            p.setAlpha(210);
            c.drawPath(path, p);
        }
        p.setAlpha(255);
        p.setStyle(Paint.Style.FILL);
    }

    private void updateAndDrawBubbles(Canvas c, float dt, int w) {
        for (int i = 0; i < BUBBLES; i++) {
            bubbleY[i] -= bubbleSpeed[i] * dt;
            // The ±10 dp wobble is applied only when drawing and is never stored in bubbleX.
            float x = bubbleX[i] + (float) Math.sin(time * 1.3f + bubblePhase[i]) * 10 * density;
            // A bubble 20 dp above the top is recycled to below the bottom.
            if (bubbleY[i] < -20 * density) resetBubble(i, false);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFBAE6FD);
            // A faint fill followed by a stronger outline of the same circle.
            p.setAlpha(34);
            c.drawCircle(x, bubbleY[i], bubbleSize[i], p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f * density);
            p.setAlpha(120);
            c.drawCircle(x, bubbleY[i], bubbleSize[i], p);
        }
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(255);
    }

    /**
     * The fish is drawn around the origin facing +x. A dir of -1 mirrors it to face left, and
     * tailWag in [-1, 1] moves both tail tips by up to a quarter of the size.
     */
    private void fish(Canvas c, float x, float y, float size, int dir, int color, float tailWag) {
        c.save();
        c.translate(x, y);
        c.scale(dir, 1);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAlpha(235);
        // tail
        path.reset();
        path.moveTo(-size * 0.7f, 0);
        path.lineTo(-size * 1.5f, -size * 0.55f + tailWag * size * 0.25f);
        path.lineTo(-size * 1.5f, size * 0.55f + tailWag * size * 0.25f);
        path.close();
        c.drawPath(path, p);
        // dorsal fin
        path.reset();
        path.moveTo(-size * 0.2f, -size * 0.38f);
        path.lineTo(size * 0.15f, -size * 0.75f);
        path.lineTo(size * 0.4f, -size * 0.35f);
        path.close();
        c.drawPath(path, p);
        // body
        rect.set(-size, -size * 0.46f, size, size * 0.46f);
        c.drawOval(rect, p);
        // belly highlight
        p.setColor(Color.WHITE);
        p.setAlpha(60);
        rect.set(-size * 0.8f, 0, size * 0.9f, size * 0.4f);
        c.drawOval(rect, p);
        p.setAlpha(255);
        // eye
        p.setColor(Color.WHITE);
        c.drawCircle(size * 0.55f, -size * 0.1f, size * 0.14f, p);
        p.setColor(0xFF0F172A);
        c.drawCircle(size * 0.58f, -size * 0.1f, size * 0.07f, p);
        c.restore();
    }

    /**
     * heading is a tilt in degrees and stroke is the animation phase that sets how far the
     * flippers have swung.
     */
    private void turtle(Canvas c, float x, float y, float size, int dir, float heading, float stroke) {
        c.save();
        c.translate(x, y);
        c.scale(dir, 1);
        // The rotation follows the mirroring, so the tilt looks the same in both swim directions.
        c.rotate(heading);

        // The flippers swing ±28° at twice the phase rate.
        float flap = (float) Math.sin(stroke * 2) * 28;
        p.setStyle(Paint.Style.FILL);

        // flippers (four paddles)
        flipper(c, size * 0.22f, -size * 0.30f, size * 0.52f, size * 0.16f, -38 - flap);
        flipper(c, size * 0.22f, size * 0.30f, size * 0.52f, size * 0.16f, 38 + flap);
        flipper(c, -size * 0.28f, -size * 0.24f, size * 0.26f, size * 0.11f, -140 + flap * 0.6f);
        flipper(c, -size * 0.28f, size * 0.24f, size * 0.26f, size * 0.11f, 140 - flap * 0.6f);

        // tail
        path.reset();
        path.moveTo(-size * 0.46f, 0);
        path.lineTo(-size * 0.66f, -size * 0.05f);
        path.lineTo(-size * 0.66f, size * 0.05f);
        path.close();
        p.setColor(0xFF6FBF73);
        c.drawPath(path, p);

        // head
        p.setColor(0xFF8FD694);
        c.drawCircle(size * 0.56f, 0, size * 0.15f, p);
        p.setColor(0xFF0F172A);
        c.drawCircle(size * 0.62f, -size * 0.06f, size * 0.026f, p);
        c.drawCircle(size * 0.62f, size * 0.06f, size * 0.026f, p);

        // shell (carapace): outer oval, darker inner oval, then scute lines
        p.setColor(0xFF2F8F5B);
        rect.set(-size * 0.5f, -size * 0.34f, size * 0.5f, size * 0.34f);
        c.drawOval(rect, p);
        p.setColor(0xFF1F6F45);
        rect.set(-size * 0.4f, -size * 0.26f, size * 0.4f, size * 0.26f);
        c.drawOval(rect, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f * density);
        p.setColor(0xFF8FD694);
        p.setAlpha(150);
        c.drawLine(-size * 0.3f, 0, size * 0.3f, 0, p);
        c.drawLine(-size * 0.1f, -size * 0.25f, -size * 0.1f, size * 0.25f, p);
        c.drawLine(size * 0.12f, -size * 0.24f, size * 0.12f, size * 0.24f, p);
        c.drawLine(-size * 0.3f, 0, -size * 0.1f, -size * 0.24f, p);
        c.drawLine(-size * 0.3f, 0, -size * 0.1f, size * 0.24f, p);
        p.setAlpha(255);
        p.setStyle(Paint.Style.FILL);

        c.restore();
    }

    /**
     * The oval starts at the pivot and extends along +x, so the rotation swings the flipper about
     * its attachment point.
     */
    private void flipper(Canvas c, float x, float y, float len, float width, float angle) {
        c.save();
        c.translate(x, y);
        c.rotate(angle);
        p.setColor(0xFF7FCB85);
        rect.set(0, -width, len, width);
        c.drawOval(rect, p);
        c.restore();
    }

    private void updateAndDrawFish(Canvas c, float dt, int w) {
        for (int i = 0; i < FISH; i++) {
            fishX[i] += fishVel[i] * dt;
            // respawn once fully off-screen
            if ((fishVel[i] > 0 && fishX[i] > w + fishSize[i] * 4)
                    || (fishVel[i] < 0 && fishX[i] < -fishSize[i] * 4)) {
                resetFish(i, false);
            }
            // Each fish bobs ±8 dp on its own phase; fishY itself never changes.
            float wave = (float) Math.sin(time * 1.1f + fishPhase[i]) * 8 * density;
            // The tail wags at 9 rad/s, much faster than the bob.
            fish(c, fishX[i], fishY[i] + wave, fishSize[i], fishVel[i] > 0 ? 1 : -1, fishColor[i],
                    (float) Math.sin(time * 9f + fishPhase[i]));
        }
    }

    private void updateAndDrawTurtle(Canvas c, float dt, int w) {
        if (!turtleOn) {
            // The turtle starts once time reaches nextTurtleAt, and it is first drawn on the
            // following frame.
            if (time >= nextTurtleAt) startTurtle();
            return;
        }
        tx += tspeed * tdir * dt;
        tphase += dt * 3.2f;
        if ((tdir > 0 && tx > w + tsize * 1.5f) || (tdir < 0 && tx < -tsize * 1.5f)) {
            turtleOn = false;
            // The next turtle is scheduled 9–17 s after this one leaves.
            nextTurtleAt = time + 9f + rnd.nextFloat() * 8f;
            return;
        }
        float bob = (float) Math.sin(tphase * 0.55f) * 14 * density;
        // The heading uses cos against the sin of the bob, so the largest tilt of ±7° falls where
        // the vertical motion is fastest.
        float heading = (float) Math.cos(tphase * 0.55f) * 7f;
        turtle(c, tx, ty + bob, tsize, tdir > 0 ? 1 : -1, heading, tphase);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // There is nothing to lay out or draw before the view has a size.
        if (w == 0 || h == 0) return;

        if (w != lastWidth || h != lastHeight) layout(w, h);

        long now = System.nanoTime();
        // On the first frame lastFrame equals now, so dt is 0.
        if (startNanos < 0) {
            startNanos = now;
            lastFrame = now;
        }
        // clamp dt so a long pause never makes things jump
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        time = (now - startNanos) / 1_000_000_000f;

        // water column
        p.setShader(sky);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, p);
        // The shader is cleared so the helpers paint with plain colors instead of the gradient.
        p.setShader(null);

        // Paint order sets depth: rays, bubbles, fish, turtle, then the seabed, so the weeds
        // overlap anything that swims low.
        drawRays(canvas, w, h);
        updateAndDrawBubbles(canvas, dt, w);
        updateAndDrawFish(canvas, dt, w);
        updateAndDrawTurtle(canvas, dt, w);
        drawSeabed(canvas, w, h);

        // ~30 fps loop while visible
        postInvalidateDelayed(33);
    }
}
