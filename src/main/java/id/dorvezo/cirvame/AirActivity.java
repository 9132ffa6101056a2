/*
 * Builds a full-screen Push Air alert entirely in code from the sender, kind, preview and link
 * extras that AirNotifier puts on the intent, and shows it over the lock screen. Every looping
 * animator it starts is recorded in one list so onDestroy can stop them all. The screen closes in
 * one of four ways: the open button, the later button, an ACTION_ENDED broadcast, or a delayed
 * finish after AirNotifier.RING_MS. Both buttons call AirNotifier.cancel, which removes the
 * notification and broadcasts ACTION_ENDED, so that broadcast also reaches this screen's own
 * receiver.
 */
package id.dorvezo.cirvame;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

/**
 * Push Air full-screen — native, tanpa WebView.
 *
 * - Animasi native Android: gradient bg, kilat pulsasi, ring berdenyut,
 *   avatar wobble, tombol pulse.
 * - Auto-dismiss 40 detik; ditutup juga saat broadcast ACTION_ENDED diterima.
 */
public class AirActivity extends Activity {
  /**
   * Runs on the main looper and holds only the delayed timeout finish; onDestroy clears all its
   * callbacks so that finish cannot fire after the activity is gone.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Every repeating animator is registered here as it starts; because they repeat infinitely, they
   * keep running until onDestroy cancels each one.
   */
  private final List<Animator> animators = new ArrayList<>();

  /**
   * Reacts to ACTION_ENDED, which AirNotifier.cancel sends when the notification is dismissed
   * elsewhere or a button here is pressed.
   */
  private final BroadcastReceiver ended = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Tampil di atas lockscreen dan nyalakan layar
    if (android.os.Build.VERSION.SDK_INT >= 27) {
      // API 27 is the first level with these two methods; older releases fall back to the
      // equivalent window flags below.
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      @SuppressWarnings("deprecation")
      int flags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
      getWindow().addFlags(flags);
    }
    // Keeping the screen on and dismissing the keyguard are applied on every API level, unlike the
    // two flags above.
    getWindow().addFlags(
        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    );

    getWindow().setStatusBarColor(Color.parseColor("#1E1B4B"));
    getWindow().setNavigationBarColor(Color.parseColor("#1E1B4B"));

    // valueOrDefault treats null and empty alike, so a missing name shows "Teman" and a missing
    // kind becomes "text", which kindEmoji and kindLabel send to their default branch.
    String deepLink = valueOrDefault(getIntent().getStringExtra(AirNotifier.EXTRA_URL), "");
    String senderName = valueOrDefault(getIntent().getStringExtra(AirNotifier.EXTRA_NAME), "Teman");
    String airKind = valueOrDefault(getIntent().getStringExtra(AirNotifier.EXTRA_KIND), "text");
    String preview = valueOrDefault(getIntent().getStringExtra(AirNotifier.EXTRA_PREVIEW), "");

    FrameLayout root = new FrameLayout(this);
    // These three stops match the animator's colours at t = 0, so the background does not jump
    // when animation begins.
    GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
      Color.parseColor("#1E1B4B"), Color.parseColor("#6D28D9"), Color.parseColor("#DB2777"),
    });
    root.setBackground(bg);

    // Animasi gradient bg bergeser perlahan (ArgbEvaluator interpolasi tiap warna)
    ValueAnimator bgAnim = ValueAnimator.ofFloat(0f, 1f);
    bgAnim.setDuration(3200);
    bgAnim.setRepeatCount(ValueAnimator.INFINITE);
    bgAnim.setRepeatMode(ValueAnimator.REVERSE);
    ArgbEvaluator argb = new ArgbEvaluator();
    // Each frame blends three stop pairs by the same fraction t, which runs 0 to 1 and back in
    // reverse mode; at t = 0.5 each stop sits halfway between its pair. setColors swaps in a new
    // array so the drawable redraws.
    bgAnim.addUpdateListener((ValueAnimator anim) -> {
      float t = (float) anim.getAnimatedValue();
      int cStart = (int) argb.evaluate(t, Color.parseColor("#1E1B4B"), Color.parseColor("#312E81"));
      int cMid   = (int) argb.evaluate(t, Color.parseColor("#6D28D9"), Color.parseColor("#9333EA"));
      int cEnd   = (int) argb.evaluate(t, Color.parseColor("#DB2777"), Color.parseColor("#F97316"));
      bg.setColors(new int[] { cStart, cMid, cEnd });
    });
    bgAnim.start();
    animators.add(bgAnim);

    // Bolt watermark besar (alpha rendah)
    TextView bolt = text("⚡", 260, "#FFFFFF", false);
    // Only the starting alpha; once boltPulse runs, alpha follows its 0.04 to 0.13 range instead.
    bolt.setAlpha(0.07f);
    FrameLayout.LayoutParams boltLp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
    );
    root.addView(bolt, boltLp);

    // Bolt watermark pulsasi (skala + alpha, lebih lambat dari kilat header)
    ObjectAnimator boltPulse = ObjectAnimator.ofPropertyValuesHolder(
      bolt,
      PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 1.15f),
      PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 1.15f),
      PropertyValuesHolder.ofFloat(View.ALPHA, 0.04f, 0.13f)
    );
    // 1100 ms is one leg; with REVERSE a full grow-and-shrink cycle takes 2200 ms.
    boltPulse.setDuration(1100);
    boltPulse.setRepeatCount(ValueAnimator.INFINITE);
    boltPulse.setRepeatMode(ValueAnimator.REVERSE);
    boltPulse.setInterpolator(new AccelerateDecelerateInterpolator());
    boltPulse.start();
    animators.add(boltPulse);

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    // Padding values are dp and are converted to pixels by dp().
    col.setPadding(dp(24), dp(56), dp(24), dp(44));
    root.addView(col, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
    ));

    // ===== Header chip "⚡ PUSH AIR ⚡" dengan pulsasi =====
    TextView chip = text("⚡  PUSH AIR  ⚡", 15, "#1E1B4B", true);
    chip.setLetterSpacing(0.18f);
    chip.setPadding(dp(20), dp(8), dp(20), dp(8));
    GradientDrawable chipBg = new GradientDrawable(
      GradientDrawable.Orientation.LEFT_RIGHT,
      new int[] { Color.parseColor("#FDE047"), Color.parseColor("#FB923C") }
    );
    chipBg.setCornerRadius(dp(30));
    chip.setBackground(chipBg);
    col.addView(chip);

    // Pulse skala chip (skala 1.0 → 1.07 bolak-balik)
    ObjectAnimator chipPulse = ObjectAnimator.ofPropertyValuesHolder(
      chip,
      PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.07f),
      PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.07f)
    );
    // 650 ms per leg, faster than the bolt watermark, so the header visibly beats over the slower
    // background pulse.
    chipPulse.setDuration(650);
    chipPulse.setRepeatCount(ValueAnimator.INFINITE);
    chipPulse.setRepeatMode(ValueAnimator.REVERSE);
    chipPulse.start();
    animators.add(chipPulse);

    // ===== Subtitle "minta kita membalas secepatnya" =====
    TextView sub = text("minta kita membalas secepatnya", 13, "#E9D5FF", false);
    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    );
    subLp.topMargin = dp(12);
    col.addView(sub, subLp);

    // Spacer kecil atas
    col.addView(spacer(0.7f));

    // ===== Avatar dengan ripple ring 4 lapis =====
    int ringSize = dp(280);
    // Holds the four rings and the avatar centred on top of one another; its size is fixed at
    // ringSize square where it is added to col.
    FrameLayout ripple = new FrameLayout(this);
    int[] ringColors = new int[] {
      0xFFFDE047, 0xFFF472B6, 0xFFA78BFA, 0xFFFB923C
    };
    // Delays are i * 600 ms, that is 0, 600, 1200 and 1800 ms within a 2400 ms cycle, so a fresh
    // ring appears every 600 ms; the start delay applies only before the first run.
    for (int i = 0; i < ringColors.length; i++) {
      View ring = new View(this);
      GradientDrawable ringGd = new GradientDrawable();
      ringGd.setShape(GradientDrawable.OVAL);
      ringGd.setColor(Color.TRANSPARENT);
      ringGd.setStroke(dp(3), ringColors[i]);
      ring.setBackground(ringGd);
      // Keeps each ring hidden while it waits out its start delay; pulse then animates alpha from
      // 0.9 down to 0.
      ring.setAlpha(0f);
      // A 130 dp ring scaled by 2.15 reaches about 279.5 dp, just inside the 280 dp container, so
      // the rings are not clipped at full size.
      ripple.addView(ring, new FrameLayout.LayoutParams(dp(130), dp(130), Gravity.CENTER));
      pulse(ring, 2.15f, 0.9f, 2400L, i * 600L);
    }

    // Avatar inti
    FrameLayout avatar = new FrameLayout(this);
    GradientDrawable avBg = new GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      new int[] { Color.parseColor("#FDE047"), Color.parseColor("#F97316") }
    );
    avBg.setShape(GradientDrawable.OVAL);
    avatar.setBackground(avBg);
    // The elevation gives the avatar a shadow and raises it above the rings, which have none.
    avatar.setElevation(dp(10));

    // senderName has already been defaulted to a non-empty value, so this shows a real letter
    // rather than "?".
    String initial = nameInitial(senderName);
    TextView initTv = text(initial, 54, "#1E1B4B", true);
    avatar.addView(initTv, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
    ));

    // At 124 dp the avatar is slightly smaller than a ring at scale 1 (130 dp), so each ring
    // starts just outside its edge.
    FrameLayout.LayoutParams avLp = new FrameLayout.LayoutParams(dp(124), dp(124), Gravity.CENTER);
    ripple.addView(avatar, avLp);

    // Wobble avatar supaya hidup (rocking kecil)
    ObjectAnimator wobble = ObjectAnimator.ofFloat(avatar, View.ROTATION, -7f, 7f);
    // Each 110 ms leg sweeps 14 degrees at constant speed, giving about four and a half full rocks
    // per second.
    wobble.setDuration(110);
    wobble.setRepeatCount(ValueAnimator.INFINITE);
    wobble.setRepeatMode(ValueAnimator.REVERSE);
    wobble.setInterpolator(new LinearInterpolator());
    wobble.setStartDelay(0L);
    wobble.start();
    animators.add(wobble);

    col.addView(ripple, new LinearLayout.LayoutParams(ringSize, ringSize));

    // ===== Nama sender =====
    TextView nameTv = text(senderName, 32, "#FFFFFF", true);
    LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    );
    nameLp.topMargin = dp(4);
    col.addView(nameTv, nameLp);

    // Aksi (tipe pesan + emoji)
    TextView kindTv = text(kindEmoji(airKind) + "  " + kindLabel(airKind), 16, "#FDE68A", true);
    LinearLayout.LayoutParams kindLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    );
    kindLp.topMargin = dp(8);
    col.addView(kindTv, kindLp);

    // The quoted bubble is added only for a non-empty preview; without it, the two weighted
    // spacers take up the extra height.
    if (!preview.isEmpty()) {
      TextView prevTv = text("“" + preview + "”", 16, "#F5F3FF", false);
      prevTv.setPadding(dp(18), dp(12), dp(18), dp(12));
      prevTv.setMaxLines(4);
      prevTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
      GradientDrawable prevBg = new GradientDrawable();
      prevBg.setColor(0x33FFFFFF);
      prevBg.setCornerRadius(dp(18));
      prevBg.setStroke(dp(1), 0x55FFFFFF);
      prevTv.setBackground(prevBg);
      LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
      );
      prevLp.topMargin = dp(14);
      col.addView(prevTv, prevLp);
    }

    // Together with the 0.7 spacer above the avatar, this splits the remaining height about 37 %
    // above the avatar and 63 % above the button (0.7 / 1.9 and 1.2 / 1.9).
    col.addView(spacer(1.2f));

    // ===== Tombol utama =====
    TextView openBtn = text("⚡  Buka dan balas", 20, "#1E1B4B", true);
    openBtn.setPadding(dp(24), dp(20), dp(24), dp(20));
    GradientDrawable openBg = new GradientDrawable(
      GradientDrawable.Orientation.LEFT_RIGHT,
      new int[] { Color.parseColor("#FDE047"), Color.parseColor("#FB923C") }
    );
    openBg.setCornerRadius(dp(40));
    openBtn.setBackground(openBg);
    openBtn.setElevation(dp(12));
    // Full width of col, which means the screen width minus col's 24 dp side padding.
    LinearLayout.LayoutParams openLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    );
    col.addView(openBtn, openLp);

    ObjectAnimator btnPulse = ObjectAnimator.ofPropertyValuesHolder(
      openBtn,
      PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.045f),
      PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.045f)
    );
    btnPulse.setDuration(700);
    btnPulse.setRepeatCount(ValueAnimator.INFINITE);
    btnPulse.setRepeatMode(ValueAnimator.REVERSE);
    btnPulse.start();
    animators.add(btnPulse);

    // ===== Tombol sekunder "Nanti saja" =====
    TextView laterBtn = text("Nanti saja", 15, "#DDD6FE", false);
    laterBtn.setPadding(dp(20), dp(18), dp(20), dp(8));
    LinearLayout.LayoutParams laterLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    );
    col.addView(laterBtn, laterLp);

    // Called only after the whole tree is built; the click listeners and entrance animation below
    // act on views that are already attached.
    setContentView(root);

    // ===== Click listener =====
    // The notification is cancelled before MainActivity opens, so the insistent sound stops; the
    // broadcast that cancel sends also lands in `ended`.
    openBtn.setOnClickListener(v -> {
      AirNotifier.cancel(this);
      startActivity(AirNotifier.openIntent(this, deepLink));
      finish();
    });
    // Dismisses without opening anything; cancel stops the ringing notification as well.
    laterBtn.setOnClickListener(v -> {
      AirNotifier.cancel(this);
      finish();
    });

    // Entrance animasi konten: fade-in + scale-up
    col.setAlpha(0f);
    // The content starts transparent at 92 % scale, and the overshoot briefly takes it past full
    // size before it settles at 1. This animator is not in the list because it ends by itself.
    col.setScaleX(0.92f);
    col.setScaleY(0.92f);
    col.animate().alpha(1f).scaleX(1f).scaleY(1f)
      .setDuration(480)
      .setInterpolator(new android.view.animation.OvershootInterpolator(1.1f))
      .start();

    // Tutup saat broadcast ACTION_ENDED diterima (receiver tidak di-export)
    ContextCompat.registerReceiver(
      this, ended,
      new IntentFilter(AirNotifier.ACTION_ENDED),
      ContextCompat.RECEIVER_NOT_EXPORTED
    );
    // Timeout 40 dtk
    handler.postDelayed(this::finish, AirNotifier.RING_MS);
  }

  /**
   * Order matters: removing the callbacks prevents a late finish, cancelling stops the infinite
   * animators, and unregistering is wrapped because unregisterReceiver throws if the receiver is
   * not registered.
   */
  @Override protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    for (Animator a : animators) a.cancel();
    animators.clear();
    try { unregisterReceiver(ended); } catch (Exception ignored) {}
    super.onDestroy();
  }

  // ===== Helper UI builders =====

  private int dp(int v) {
    // Rounds to the nearest pixel; for example, at density 2.75, dp(24) = 66 and dp(3) = 8.25,
    // which rounds to 8.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  // Ring membesar sambil memudar, berulang terus
  private void pulse(View view, float scaleTo, float alphaFrom, long duration, long delay) {
    // Each cycle grows the view from 1 to scaleTo while fading alpha from alphaFrom to 0. The
    // default RESTART mode snaps it back to small and opaque for the next cycle.
    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
      view,
      PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scaleTo),
      PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scaleTo),
      PropertyValuesHolder.ofFloat(View.ALPHA, alphaFrom, 0f)
    );
    anim.setDuration(duration);
    // The delay staggers only the first run; later repeats follow each other with no gap.
    anim.setStartDelay(delay);
    anim.setInterpolator(new DecelerateInterpolator());
    anim.setRepeatCount(ValueAnimator.INFINITE);
    anim.start();
    animators.add(anim);
  }

  /**
   * Size is in sp, because the single-argument setTextSize uses that unit. parseColor throws on a
   * malformed string, and every caller here passes a literal hex colour.
   */
  private TextView text(String value, int sp, String color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(value);
    t.setTextSize(sp);
    t.setTextColor(Color.parseColor(color));
    t.setGravity(Gravity.CENTER);
    // Turning off font padding lets large emoji and letters centre more tightly inside their
    // backgrounds.
    t.setIncludeFontPadding(false);
    if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    return t;
  }

  /**
   * Zero height with a weight makes the spacer take its share of col's leftover vertical space;
   * the 1 px width does not matter visually.
   */
  private View spacer(float weight) {
    View v = new View(this);
    v.setLayoutParams(new LinearLayout.LayoutParams(1, 0, weight));
    return v;
  }

  private static String valueOrDefault(String v, String defaultValue) {
    return v == null || v.isEmpty() ? defaultValue : v;
  }

  /**
   * Any kind other than the three listed, including the default "text", gets the speech-bubble
   * emoji.
   */
  private static String kindEmoji(String kind) {
    switch (kind) {
      case "image": return "🖼️";
      case "video": return "🎬";
      case "voice": return "🎙️";
      default:      return "💬";
    }
  }

  /**
   * Falls back to the generic label for the same set of kinds that kindEmoji maps to its default.
   */
  private static String kindLabel(String kind) {
    switch (kind) {
      case "image": return "mengirim foto";
      case "video": return "mengirim video";
      case "voice": return "mengirim pesan suara";
      default:      return "mengirim pesan";
    }
  }

  private String nameInitial(String name) {
    // The null and empty check is a guard for other callers; onCreate always passes a defaulted
    // name.
    if (name == null || name.isEmpty()) return "?";
    return name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
  }
}
