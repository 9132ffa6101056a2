/*
 * Keeps a stack of open overlays per activity in a WeakHashMap; an activity's entry is removed
 * at its destroy, as its handles hold it. show wraps the content in a full-screen scrim,
 * attaches it with addContentView, pushes a Handle and animates it in. dismiss removes the handle
 * from the stack at once, animates out, then detaches the scrim and runs onDismiss. dismissTop is
 * a back-button hook: it reports true whenever an overlay is open, closing only cancelable ones.
 */
package id.dorvezo.cirvame;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

// Small stack of in-app overlays drawn inside the current activity. Overlays
// are added as the top child of the activity's content view, so they go away
// together with the activity.
final class Overlay {

    // Open handles per activity, topmost first.
    private static final Map<Activity, Deque<Handle>> OPEN = new WeakHashMap<>();

    /**
     * Only static members; no instances.
     */
    private Overlay() {
    }

    /**
     * Ties one shown overlay to its activity and views; the stack in OPEN holds these.
     */
    static final class Handle {
        final Activity activity;
        final FrameLayout scrim;
        final View content;
        final boolean centered;
        /**
         * Not final: the scrim's click handler reads it at tap time, so changing it after show
         * takes effect.
         */
        boolean cancelable;
        /**
         * Set once by dismiss; later dismiss calls on the same handle do nothing.
         */
        boolean closing;
        /**
         * Runs in the scrim fade's end action, after the scrim is removed, about 180 ms after
         * dismiss.
         */
        Runnable onDismiss;

        Handle(Activity a, FrameLayout s, View c, boolean centered, boolean cancelable) {
            activity = a;
            scrim = s;
            content = c;
            this.centered = centered;
            this.cancelable = cancelable;
        }

        void dismiss() {
            Overlay.dismissHandle(this);
        }
    }

    // Shows `content` as an overlay. Centered content floats mid-screen;
    // otherwise it drops to the bottom edge. `cancelable` decides whether the
    // scrim and back button close it.
    static Handle show(Activity activity, View content, boolean centered, boolean cancelable) {
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(0xAA050810); // dim scrim over the app
        scrim.setClickable(true); // swallow touches from the page underneath
        scrim.setAlpha(0f);
        content.setClickable(true); // taps on the card never reach the scrim

        FrameLayout.LayoutParams lp = centered
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Centered cards breathe away from the screen edges; bottom sheets keep
        // their natural full width so rounded tops reach both sides.
        if (centered) {
            int margin = Ui.dp(activity, 26);
            lp.setMargins(margin, margin, margin, margin);
        }
        scrim.addView(content, lp);

        Handle handle = new Handle(activity, scrim, content, centered, cancelable);
        scrim.setOnClickListener(v -> {
            if (handle.cancelable) dismiss(handle);
        });
        scrim.setOnApplyWindowInsetsListener((v, insets) -> {
            if (!centered) {
                FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) content.getLayoutParams();
                // Bottom sheets get a bottom margin equal to the system bottom inset so they sit
                // above the navigation bar; centered cards keep their fixed margins. The insets
                // are returned as received.
                l.bottomMargin = insets.getSystemWindowInsetBottom();
                content.setLayoutParams(l);
            }
            return insets;
        });

        // The activity's views detach when it is destroyed; its stack goes then, since the handles
        // hold the activity and would keep the weak key alive.
        scrim.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (activity.isDestroyed()) OPEN.remove(activity);
            }
        });
        // Added after existing children, so the scrim draws over the page and over any earlier
        // overlay.
        activity.addContentView(scrim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Deque<Handle> open = OPEN.get(activity);
        if (open == null) {
            open = new ArrayDeque<>();
            OPEN.put(activity, open);
        }
        // push puts the newest handle at the head, so peek in dismissTop yields the most recently
        // shown overlay.
        open.push(handle);

        // Animate in: scrim fades, content slides up (or eases in when centered).
        scrim.animate().alpha(1f).setDuration(180).start();
        if (centered) {
            content.setAlpha(0f);
            content.setScaleX(0.86f);
            content.setScaleY(0.86f);
            // Centered content grows from 0.86 to full size over 380 ms with a slight overshoot
            // while fading in.
            content.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(380)
                    .setInterpolator(new OvershootInterpolator(1.1f)).start();
        } else {
            content.setTranslationY(Ui.dp(activity, 80));
            content.setAlpha(0f);
            content.animate().alpha(1f).translationY(0).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
        return handle;
    }

    // True while any overlay is still open in the activity.
    static boolean isShowing(Activity activity) {
        Deque<Handle> stack = OPEN.get(activity);
        return stack != null && !stack.isEmpty();
    }

    // Closes the topmost overlay if it is cancelable. Returns true when an open
    // overlay took the event, also for non-cancelable ones, which must not fall
    // through to the activity behind them.
    static boolean dismissTop(Activity activity) {
        Deque<Handle> stack = OPEN.get(activity);
        if (stack == null || stack.isEmpty()) return false;
        Handle top = stack.peek();
        if (top == null || top.closing) return false;
        // A non-cancelable top overlay still consumes the event so the activity behind does not
        // act on it.
        if (!top.cancelable) return true;
        dismiss(top);
        return true;
    }

    static void dismissHandle(Handle handle) {
        dismiss(handle);
    }

    private static void dismiss(Handle handle) {
        if (handle.closing) return;
        handle.closing = true;
        Deque<Handle> stack = OPEN.get(handle.activity);
        // Removed before the animation, so isShowing and dismissTop already see the next overlay
        // while this one fades out.
        if (stack != null) stack.remove(handle);

        // Content fades in 160 ms, shorter than the scrim's 180 ms; centered cards shrink to 0.92,
        // bottom sheets drop by Ui.dp(handle.activity, 60).
        handle.content.animate().alpha(0f)
                .translationY(handle.centered ? 0 : Ui.dp(handle.activity, 60))
                .scaleX(handle.centered ? 0.92f : 1f).scaleY(handle.centered ? 0.92f : 1f)
                .setDuration(160).start();
        handle.scrim.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) handle.scrim.getParent();
            // The scrim is removed only if it still has a parent.
            if (parent != null) parent.removeView(handle.scrim);
            if (handle.onDismiss != null) handle.onDismiss.run();
        }).start();
    }

    static int white() {
        return Color.WHITE;
    }
}
