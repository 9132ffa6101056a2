/*
 * Builds an incoming-call screen entirely in code and shows it over the lock screen. The caller's
 * name is parsed from the title extra, and pulsing, breathing and wobbling animations run until
 * the screen closes. The backdrop is either the seabed view or a bundled theme page in a WebView.
 * Decline cancels the ring, asks CallRejecter to end the call and finishes. Accept cancels the
 * ring and opens MainActivity with the call URL. Every looping animator is kept in animators and
 * every delayed task goes through handler, so onDestroy can stop them all; the screen also closes
 * on an ACTION_ENDED broadcast or after CallNotifier.RING_MS.
 */
package id.dorvezo.cirvame;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;

/**
 * Full-screen incoming-call screen: pulsing rings behind a breathing avatar,
 * a wobbling accept button and an optional themed WebView backdrop.
 */
public class CallActivity extends Activity {

    /**
     * Main-thread handler shared by the dot ticker, the ring-timeout finish and the theme fade-in;
     * onDestroy drops all of their pending callbacks in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds each infinitely repeating animator started by pulse, breathe and wobble, because they
     * would otherwise keep running; onDestroy cancels and clears them.
     */
    private final List<Animator> animators = new ArrayList<>();
    /**
     * Assigned in onCreate before dotsTick first runs 450 ms later, so the ticker never sees it
     * null.
     */
    private TextView status;
    /**
     * Number of trailing dots, always 0 to 3.
     */
    private int dots = 0;

    /**
     * Cycles the status text every 450 ms: starting from 0, successive ticks give one, two, three
     * and then zero dots, so the label animates and resets.
     */
    private final Runnable dotsTick = new Runnable() {
        @Override public void run() {
            dots = (dots + 1) % 4;
            StringBuilder s = new StringBuilder("Berdering");
            for (int i = 0; i < dots; i++) s.append('.');
            status.setText(s.toString());
            // Reposts itself forever; only handler.removeCallbacksAndMessages in onDestroy ends
            // the loop.
            handler.postDelayed(this, 450);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // API 27 added activity methods for showing over the keyguard and waking the screen; older
        // releases get the same effect from window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // KEEP_SCREEN_ON stops the display from sleeping while the call is ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setStatusBarColor(Color.parseColor("#0B3C6B"));
        getWindow().setNavigationBarColor(Color.parseColor("#041C33"));

        // Missing or empty extras fall back to defaults; an empty callId later makes CallRejecter
        // skip its request entirely.
        String title = nonEmptyOr(getIntent().getStringExtra("title"), "Panggilan masuk");
        String url = nonEmptyOr(getIntent().getStringExtra(CallNotifier.EXTRA_URL), "");
        String callId = nonEmptyOr(getIntent().getStringExtra(CallNotifier.EXTRA_CALL_ID), "");
        // Empty when the title does not match CALLER_RE, which switches the avatar to a phone icon
        // and the name line to the full title.
        String caller = callerName(title);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#041C33"));

        // Seabed = default backdrop and the fallback whenever a themed
        // WebView fails to load.
        SeaView sea = new SeaView(this);
        // The seabed fills the root.
        root.addView(sea, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Per-caller theme behind a dark gradient so the UI stays readable.
        addThemeBackdrop(root, sea,
            getIntent().getStringExtra("theme"),
            getIntent().getStringExtra("theme_photos"),
            getIntent().getStringExtra("geo"),
            getIntent().getStringExtra("theme_video"),
            getIntent().getStringExtra("theme_poster"));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(64), dp(24), dp(48));
        // Added after the backdrop, so the text and buttons draw above the seabed, WebView and
        // scrim.
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView eyebrow = text("CIRVA ME  •  PANGGILAN SUARA", 12, "#7DD3FC", true);
        eyebrow.setLetterSpacing(0.12f);
        content.addView(eyebrow);
        content.addView(spacer(0.8f));

        // Avatar with three concentric pulsing rings.
        FrameLayout avatarStack = new FrameLayout(this);
        // Square box that centres the 148 dp rings and the 124 dp avatar.
        int stackSize = dp(260);
        for (int i = 0; i < 3; i++) {
            View ring = oval(Color.parseColor("#38BDF8"), 0, dp(148));
            avatarStack.addView(ring, new FrameLayout.LayoutParams(dp(148), dp(148), Gravity.CENTER));
            // Delays of 0, 900 and 1800 ms split the 2700 ms cycle into thirds, so a new ring
            // starts expanding every 900 ms.
            pulse(ring, 2.0f, 0.42f, 2700, 900 * i);
        }
        FrameLayout avatar = new FrameLayout(this);
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{Color.parseColor("#38BDF8"), Color.parseColor("#2563EB")});
        grad.setShape(GradientDrawable.OVAL);
        avatar.setBackground(grad);
        // Uses the first character of the parsed name, upper-cased; for example, a parsed name of
        // kantor gives K.
        String initial = caller.isEmpty() ? ""
                : caller.substring(0, caller.offsetByCodePoints(0, 1)).toUpperCase();
        if (initial.isEmpty()) {
            ImageView phone = new ImageView(this);
            phone.setImageResource(R.drawable.ic_call);
            avatar.addView(phone, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
        } else {
            avatar.addView(text(initial, 52, "#FFFFFF", true),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        avatarStack.addView(avatar, new FrameLayout.LayoutParams(dp(124), dp(124), Gravity.CENTER));
        breathe(avatar);
        content.addView(avatarStack, new LinearLayout.LayoutParams(stackSize, stackSize));

        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(8);
        content.addView(text(caller.isEmpty() ? title : caller, 30, "#FFFFFF", true), nameLp);
        // Optional place line under the caller's name.
        String placeHint = nonEmptyOr(getIntent().getStringExtra("place"), "").trim();
        // Shown only when the trimmed place is between 1 and 80 characters; longer values are
        // dropped rather than cut.
        if (!placeHint.isEmpty() && placeHint.length() <= 80) {
            TextView loc = text("\uD83D\uDCCD " + placeHint, 13, "#CBD5E1", false);
            loc.setAlpha(0.85f);
            LinearLayout.LayoutParams locLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            locLp.topMargin = dp(4);
            content.addView(loc, locLp);
        }
        status = text("Berdering", 16, "#BAE6FD", false);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(10);
        content.addView(status, statusLp);
        // Spacer weights 0.8 and 1.3 split the leftover height, so more empty space sits above the
        // buttons than above the avatar.
        content.addView(spacer(1.3f));

        // Actions — decline and a wobbling accept button.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        View decline = actionButton("#EF4444", 135f, "Tolak", false);
        View accept = actionButton("#22C55E", 0f, "Terima", true);
        // Zero width with weight 1 gives each button exactly half of the row.
        LinearLayout.LayoutParams halfLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        actions.addView(decline, halfLp);
        actions.addView(accept, halfLp);
        content.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        // Cancelling the notification also broadcasts ACTION_ENDED, which would finish this screen
        // anyway. The reject runs on a background thread with no completion callback, so finish
        // does not wait for it.
        decline.setOnClickListener(v -> {
            CallNotifier.cancel(this);
            CallRejecter.reject(this, callId, null);
            finish();
        });
        // Passes the call URL on to MainActivity in the same extras the notification's accept
        // action uses.
        accept.setOnClickListener(v -> {
            CallNotifier.cancel(this);
            startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(CallNotifier.EXTRA_CALL, true)
                .putExtra(CallNotifier.EXTRA_URL, url));
            finish();
        });

        // Staggered entrance.
        content.setAlpha(0f);
        // Content starts 36 dp low and transparent, then rises and fades in over 520 ms. The
        // action row begins 60 dp lower still and settles 180 ms later, so it lands last.
        content.setTranslationY(dp(36));
        content.animate().alpha(1f).translationY(0f).setDuration(520)
            .setInterpolator(new DecelerateInterpolator()).start();
        actions.setTranslationY(dp(60));
        actions.animate().translationY(0f).setStartDelay(180).setDuration(560)
            .setInterpolator(new DecelerateInterpolator()).start();

        ContextCompat.registerReceiver(this, ended, new IntentFilter(CallNotifier.ACTION_ENDED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // First dot tick fires after 450 ms, matching the ticker's own period.
        handler.postDelayed(dotsTick, 450);
        // Safety net: close the screen if no end signal ever arrives.
        handler.postDelayed(this::finish, CallNotifier.RING_MS);
    }

    /**
     * Finishes on any ACTION_ENDED broadcast, which CallNotifier.cancel sends whenever the ring is
     * dismissed.
     */
    private final BroadcastReceiver ended = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { finish(); }
    };

    /**
     * Returns a vertical holder with a coloured round button and a caption below it. The rotation
     * sets the phone icon's angle: 135 degrees for decline and 0 for accept. Only a button built
     * with wobbles gets the pulsing glow and the rocking icon.
     */
    private View actionButton(String color, float rotation, String label, boolean wobbles) {
        LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setGravity(Gravity.CENTER_HORIZONTAL);

        int size = dp(76);
        FrameLayout circle = new FrameLayout(this);
        if (wobbles) {
            // Pulsing glow behind the accept button.
            View glow = oval(Color.parseColor(color), 0, size);
            circle.addView(glow, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            // Glow grows to 1.75 times the button size while fading from 0.45 alpha, repeating
            // every 1500 ms.
            pulse(glow, 1.75f, 0.45f, 1500, 0);
        }
        FrameLayout button = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor(color));
        button.setBackground(bg);
        button.setElevation(dp(8));

        ImageView phone = new ImageView(this);
        phone.setImageResource(R.drawable.ic_call);
        phone.setRotation(rotation);
        button.addView(phone, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        circle.addView(button, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        // The phone icon wobbles in place while waiting.
        if (wobbles) wobble(phone, rotation);
        pressFeedback(button);

        // The cell is 24 dp larger than the 76 dp button each way, leaving a margin around the
        // circle.
        holder.addView(circle, new LinearLayout.LayoutParams(dp(24) + size, size + dp(24)));

        TextView caption = text(label, 14, "#E2E8F0", false);
        holder.addView(caption);

        // Gives press feedback by shrinking the button to 90% on touch down and restoring it on up
        // or cancel. Returning false leaves the event unconsumed, so the click listener set in
        // onCreate still fires.
        holder.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                button.animate().scaleX(0.9f).scaleY(0.9f).setDuration(90).start();
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                button.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            return false;
        });
        return holder;
    }

    private void pressFeedback(View v) {}

    /**
     * Makes a filled oval that starts transparent, so it only shows once a pulse animates its
     * alpha.
     */
    private View oval(int color, int strokeColor, int size) {
        View v = new View(this);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        v.setBackground(d);
        v.setAlpha(0f);
        return v;
    }

    /**
     * Loops one pulse: scale from 1 to the given factor while alpha falls from the given value to
     * 0. With the default restart mode, each cycle jumps back to full size and starting alpha.
     */
    private void pulse(View v, float scale, float alpha, long duration, long delay) {
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale),
            PropertyValuesHolder.ofFloat(View.ALPHA, alpha, 0f));
        a.setDuration(duration);
        // The start delay applies only before the first cycle, so the stagger between rings lasts
        // for the life of the animation.
        a.setStartDelay(delay);
        a.setInterpolator(new DecelerateInterpolator());
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.start();
        animators.add(a);
    }

    /**
     * Avatar swells to 106% and back, 1400 ms each way, by reversing on each repeat.
     */
    private void breathe(View v) {
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        a.setDuration(1400);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        a.start();
        animators.add(a);
    }

    private void wobble(View v, float rotation) {
        // Rocks the icon 14 degrees to either side of its base angle, 380 ms per sweep; for the
        // accept icon that is -14 to 14 degrees.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ROTATION, rotation - 14f, rotation + 14f);
        a.setDuration(380);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        a.start();
        animators.add(a);
    }

    /**
     * Matches titles that start with panggilan, telepon or telpon in any case and captures
     * everything after the first word dari. For example, Telepon dari Kantor gives Kantor. Because
     * the dot cannot cross a newline, the captured name must run to the end of a single-line
     * title.
     */
    private static final Pattern CALLER_RE = Pattern.compile(
        "^(?:panggilan|telepon|telpon)[^\\n]*?\\bdari\\s+(.+)$",
        Pattern.CASE_INSENSITIVE);

    private static String callerName(String title) {
        Matcher m = CALLER_RE.matcher(title);
        return m.find() ? m.group(1).trim() : "";
    }

    /**
     * Treats null and the empty string alike, returning the fallback for both.
     */
    private static String nonEmptyOr(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Per-caller theme: mounts a transparent WebView with a dark gradient
     * over it and loads the bundled local theme page. The "sea" theme keeps
     * the seabed. Any failure falls back to the seabed.
     */
    private void addThemeBackdrop(FrameLayout root, View sea,
                                  String theme, String photos, String geo,
                                  String video, String poster) {
        // Accepts only 2 to 12 lowercase ASCII letters; anything else, including the empty string
        // CallNotifier puts for a missing theme, becomes earth.
        if (theme == null || !theme.matches("[a-z]{2,12}")) theme = "earth";
        if (theme.equals("sea")) return; // seabed is already shown
        // From here the seabed stays hidden until the WebView reports a main-frame error or
        // construction throws.
        sea.setVisibility(View.GONE);
        root.setBackgroundColor(Color.parseColor("#05070D"));
        try {
            WebView wv = new WebView(this);
            // Stored before any further setup, so the catch block can remove and destroy a
            // half-configured WebView.
            themeView = wv;
            wv.setBackgroundColor(Color.TRANSPARENT);
            wv.setAlpha(0f); // revealed after the page finishes, no white flash
            wv.setFocusable(false);
            wv.setFocusableInTouchMode(false);
            wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            WebSettings s = wv.getSettings();
            // JavaScript and file access are enabled so the page can load from the app's assets.
            s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(true);
            s.setAllowContentAccess(false);
            // Theme media plays without a user gesture.
            s.setMediaPlaybackRequiresUserGesture(false);
            wv.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    // Let the scene paint, then fade the theme in.
                    handler.postDelayed(() -> {
                        // The WebView may already be destroyed and the field cleared by onDestroy
                        // when this delayed fade runs.
                        if (themeView != null) {
                            themeView.animate().alpha(1f).setDuration(450).start();
                        }
                    }, 250);
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                    // Errors on subresources such as images are ignored; only a failed main page
                    // swaps back to the seabed.
                    if (req == null || !req.isForMainFrame()) return;
                    // Main page failed: hide the WebView and bring the seabed back.
                    if (themeView != null) themeView.setVisibility(View.GONE);
                    sea.setVisibility(View.VISIBLE);
                    root.setBackgroundColor(Color.parseColor("#041C33"));
                }
            });

            StringBuilder url = new StringBuilder("file:///android_asset/cirvame/call-theme.html");
            url.append("?t=").append(theme);
            // A null photo list becomes an empty JSON-style array, and anything over 2000
            // characters is also replaced. The value is URL-encoded into the p parameter.
            String p = photos == null ? "[]" : photos;
            if (p.length() > 2000) p = "[]"; // oversized list falls back to empty
            url.append("&p=").append(Uri.encode(p));
            // Accepts latitude,longitude pairs with up to three integer and six decimal digits and
            // no spaces. For example, -6.2,106.816666 is passed on, while a value with a space
            // after the comma drops the g parameter.
            if (geo != null && geo.matches("-?\\d{1,3}(\\.\\d{1,6})?,-?\\d{1,3}(\\.\\d{1,6})?")) {
                url.append("&g=").append(Uri.encode(geo));
            }
            // Theme video URL: https only, length-bounded.
            if (video != null && video.startsWith("https://") && video.length() < 400) {
                url.append("&v=").append(Uri.encode(video));
            }
            // Poster image URL: https only, length-bounded.
            if (poster != null && poster.startsWith("https://") && poster.length() < 400) {
                url.append("&po=").append(Uri.encode(poster));
            }
            wv.loadUrl(url.toString());
            // Added after the seabed, so it draws above it; the scrim and the content view are
            // added later and draw above the WebView.
            root.addView(wv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Readability scrim over the theme (darker at top and bottom).
            View scrim = new View(this);
            scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ Color.parseColor("#66000000"), Color.parseColor("#00000000"),
                    Color.parseColor("#00000000"), Color.parseColor("#88000000") }));
            // Four-stop vertical gradient: partly dark at the top, clear through the middle and
            // darker at the bottom.
            root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Darker system bars to match the dark theme background instead of the seabed blues
            // set in onCreate.
            getWindow().setStatusBarColor(Color.parseColor("#0A0F1A"));
            getWindow().setNavigationBarColor(Color.parseColor("#05070D"));
        } catch (Throwable t) {
            // WebView unavailable: keep the seabed, never crash the call.
            if (themeView != null) {
                // Cleanup is wrapped in its own try so a second failure cannot escape the fallback
                // path.
                try { root.removeView(themeView); themeView.destroy(); } catch (Throwable ignore) {}
                themeView = null;
            }
            sea.setVisibility(View.VISIBLE);
            root.setBackgroundColor(Color.parseColor("#041C33"));
        }
    }
    /**
     * Shared by the WebView client callbacks, the fallback path and onDestroy; null means no live
     * theme WebView.
     */
    private WebView themeView;

    private View spacer(float weight) {
        View v = new View(this);
        // One pixel wide with zero height, so the view takes only the vertical share given by its
        // weight.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, 0, weight));
        return v;
    }

    /**
     * Centred text with font padding removed; sp is used as scaled pixels by setTextSize.
     */
    private TextView text(String value, int sp, String color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(Color.parseColor(color));
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(24) gives 66.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The WebView is stopped and destroyed before the handler is cleared; the pending fade-in is
     * dropped by the handler clear and also guarded by the null check.
     */
    @Override protected void onDestroy() {
        if (themeView != null) {
            try { themeView.stopLoading(); themeView.destroy(); } catch (Throwable ignore) {}
            themeView = null;
        }
        // Drops the dot ticker, the ring-timeout finish and any pending theme fade in one call.
        handler.removeCallbacksAndMessages(null);
        for (Animator a : animators) a.cancel();
        animators.clear();
        // Unregistering a receiver that is not registered throws, so the failure is swallowed to
        // let super.onDestroy always run.
        try { unregisterReceiver(ended); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
