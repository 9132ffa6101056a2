/*
 * Builds the whole tour screen in code: a FrameLayout holds the slide art, a permission guide in
 * the same slot, a skip label, and a bottom-anchored column with text, page dots and a button. The
 * shared index field drives everything: button taps and horizontal flings call go, which fades the
 * text out, updates index, calls show to rebind the text, art, dots and button label, then fades
 * the text back in. The busy flag keeps transitions from overlapping. The guide is refreshed on
 * the last slide, on resume and after permission results, so it reflects grants made outside the
 * tour.
 */
package id.dorvezo.cirvame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// First-run tour: four illustrated slides, then a permissions guide on the last
// slide. Finishing (or skipping) marks onboarding_done and hands off to
// MainActivity; a replay launch just closes the tour.
public class OnboardingActivity extends Activity {

    /**
     * Each row is {title, body}; the row count sets LAST and the number of dots, and KINDS must
     * have an entry for every index below LAST because show reads KINDS[i] for those slides.
     */
    private static final String[][] SLIDES = {
            {"Ngobrol lebih cepat", "Pesan, foto, dan berkas antar tim sampai seketika, tanpa ribet."},
            {"Workspace untuk semua kerjaan", "Tugas, jadwal, dan progres tim rapi dalam satu tempat."},
            {"Aktivitas tim terasa hidup", "Bagikan kabar, beri semangat, dan ikuti kegiatan kita seperti di media sosial."},
            {"Panggilan dan pemberitahuan tepat waktu", "Telepon masuk tampil layar penuh dan kabar langsung sampai, meski aplikasi sedang tertutup."},
            {"Satu langkah sebelum mulai", "Ketuk \"Atur\" pada tiap baris, lalu kembali ke sini. Boleh dilewati dulu, bisa diatur lagi dari menu."}
    };

    /**
     * With five rows LAST is 4, the slide where the button finishes instead of advancing and where
     * the guide replaces the art.
     */
    private static final int LAST = SLIDES.length - 1;

    // Art kind drawn for each slide.
    private static final int[] KINDS =
            {ArtView.CHAT, ArtView.WORKSPACE, ArtView.SOCIAL, ArtView.CALL, ArtView.CALL};

    /**
     * Changed only inside go's fade-out end action, so during the first half of a transition it
     * still names the old slide.
     */
    private int index = 0;
    /**
     * True from the start of go until the fade-in ends; while set, go drops further taps and
     * flings, so rapid input cannot start a second animation that would also change index.
     */
    private boolean busy;
    private ArtView art;
    private PermissionGuide guide;
    private View guideView;
    private TextView title, body, skip;
    private View[] dots;
    private Button next;
    private LinearLayout textBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.darkBars(getWindow());

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.background());

        // Slide illustration, top aligned so it floats above the content block.
        art = new ArtView(this);
        // Height starts at 0 and is set by the layout listener below once the content block's top
        // edge is known.
        FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        root.addView(art, artLp);

        // Permissions guide, shown in place of the art on the last slide.
        guide = new PermissionGuide(this);
        guideView = guide.view();
        guideView.setVisibility(View.GONE);
        root.addView(guideView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // "Lewati" in the corner. Skips the remaining tour.
        skip = new TextView(this);
        skip.setText("Lewati");
        skip.setTextColor(0xFF9AA4BF);
        skip.setTypeface(Ui.medium(this));
        skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        skip.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 14));
        // Skip shares the final button's exit path, so on a replay it also just closes the tour.
        skip.setOnClickListener(v -> finishOnboarding());
        FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        skipLp.topMargin = Ui.dp(this, 28);
        root.addView(skip, skipLp);

        // Bottom content: box (title+body), dots, next button.
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(Ui.dp(this, 28), 0, Ui.dp(this, 28), Ui.dp(this, 34));

        // Fixed-height text box so title and body stay in the exact same spot on
        // every slide — the body wraps to any number of lines and longer text
        // would otherwise push the dots and button around.
        textBox = new LinearLayout(this);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setGravity(Gravity.CENTER_HORIZONTAL);

        title = new TextView(this);
        title.setTypeface(Ui.semi(this));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        body = new TextView(this);
        body.setTypeface(Ui.medium(this));
        body.setTextColor(0xFF9AA4BF);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(0, 1.25f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = Ui.dp(this, 10);
        textBox.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textBox.addView(body, bodyLp);
        content.addView(textBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 128)));

        // Page dots.
        LinearLayout dotRow = new LinearLayout(this);
        dotRow.setGravity(Gravity.CENTER);
        // One dot per slide row, sized 8x8 here; show widens the active one.
        dots = new View[SLIDES.length];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 8), Ui.dp(this, 8));
            lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            dotRow.addView(dots[i], lp);
        }
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dotLp.topMargin = Ui.dp(this, 6);
        content.addView(dotRow, dotLp);

        // Next / final button.
        next = new Button(this);
        next.setAllCaps(false);
        next.setTypeface(Ui.semi(this));
        next.setTextColor(Color.WHITE);
        next.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        next.setBackground(Ui.warm(this, 28));
        next.setStateListAnimator(null);
        next.setOnClickListener(v -> {
            // On the last slide this finishes; otherwise it asks go for the next slide, which
            // ignores the tap while busy.
            if (index == LAST) finishOnboarding();
            else go(index + 1);
        });
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 54));
        nextLp.topMargin = Ui.dp(this, 22);
        content.addView(next, nextLp);

        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Size the art and the guide to fill the space above the content block
        // once its top edge is known.
        content.addOnLayoutChangeListener((cv, l, t, r, bo, ol, ot, orr, ob) -> {
            FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) art.getLayoutParams();
            // Target height is the content block's top minus Ui.dp(this, 70); for example a top at
            // 1400 px with Ui.dp(this, 70) giving 175 yields 1225 px. The tgt > 0 check skips
            // early passes with no room, and the inequality check makes later passes with the same
            // top a no-op.
            int tgt = t - Ui.dp(this, 70);
            if (alp.height != tgt && tgt > 0) {
                alp.height = tgt;
                // Top margin is only set together with the height, so it stays 0 until the first
                // positive target; the guide uses Ui.dp(this, 56) instead of 50.
                alp.topMargin = Ui.dp(this, 50);
                art.setLayoutParams(alp);
            }
            FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) guideView.getLayoutParams();
            if (glp.height != tgt && tgt > 0) {
                glp.height = tgt;
                glp.topMargin = Ui.dp(this, 56);
                guideView.setLayoutParams(glp);
            }
        });

        // Horizontal fling to move between slides.
        GestureDetector swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A fling needs a horizontal speed of at least 600 and must be more horizontal
                // than vertical; vx = -900, vy = 300 passes and, being leftward, advances one
                // slide.
                if (Math.abs(vx) < 600 || Math.abs(vx) < Math.abs(vy)) return false;
                if (vx < 0 && index < LAST) go(index + 1);
                else if (vx > 0 && index > 0) go(index - 1);
                // The fling is consumed even at the first or last slide, where it moves nothing.
                return true;
            }
        });
        root.setOnTouchListener((v, e) -> swipe.onTouchEvent(e));
        // The art gets the same detector so flings that start over the illustration also change
        // slides.
        art.setOnTouchListener((v, e) -> swipe.onTouchEvent(e));

        setContentView(root);
        // Starts on slide 0 without animation; show still sets the art kind because i is 0.
        show(0, false);
    }

    // Animated slide change: fade out, swap content, slide back in from the
    // swipe direction so forward/back motion reads correctly.
    private void go(int to) {
        if (busy || to == index) return;
        busy = true;
        // Going forward, the text leaves to the left and comes back from the right (dir 1); going
        // back mirrors both offsets.
        int dir = to > index ? 1 : -1;
        textBox.animate().alpha(0f).translationX(-dir * Ui.dp(this, 28)).setDuration(160)
                .withEndAction(() -> {
                    // index is updated before show so the next button and fling checks see the new
                    // slide.
                    index = to;
                    show(to, true);
                    textBox.setTranslationX(dir * Ui.dp(this, 28));
                    textBox.animate().alpha(1f).translationX(0).setDuration(260)
                            .setInterpolator(new DecelerateInterpolator()).withEndAction(() -> busy = false)
                            .start();
                }).start();
    }

    /**
     * Rebinds every view for slide i; animate only matters for the art, whose kind is set when
     * animating or on slide 0, and the last slide refreshes the guide instead, leaving the hidden
     * art's kind unchanged.
     */
    private void show(int i, boolean animate) {
        title.setText(SLIDES[i][0]);
        body.setText(SLIDES[i][1]);
        boolean last = i == LAST;
        art.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        guideView.setVisibility(last ? View.VISIBLE : View.GONE);
        if (last) {
            guide.refresh();
        } else if (animate || i == 0) {
            art.setKind(KINDS[i]);
        }
        next.setText(i == LAST ? "Mulai" : "Lanjut");
        // No skip on the last slide.
        skip.setVisibility(i == LAST ? View.INVISIBLE : View.VISIBLE);
        for (int k = 0; k < dots.length; k++) {
            boolean active = k == i;
            // The active dot gets the warm background and width 22 against 8 for the rest; height
            // stays at its creation value and the same params object is reused, so the margins are
            // kept.
            dots[k].setBackground(active ? Ui.warm(this, 4) : Ui.fill(this, 0xFF2A3354, 4));
            ViewGroup.LayoutParams lp = dots[k].getLayoutParams();
            lp.width = Ui.dp(this, active ? 22 : 8);
            dots[k].setLayoutParams(lp);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshing after a permission dialog returns lets the guide rows show the new grant
        // state.
        if (guide != null) guide.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last slide's text tells the user to tap "Atur" and come back, so returning from
        // those settings screens lands here and updates the guide.
        if (guide != null) guide.refresh();
    }

    private void finishOnboarding() {
        // A replay only closes the tour instead of opening MainActivity.
        if (getIntent().getBooleanExtra("replay", false)) {
            finish();
            return;
        }
        // The flag is written with apply, which returns before the write reaches storage, and is
        // set before MainActivity starts.
        Ui.prefs(this).edit().putBoolean("onboarding_done", true).apply();
        startActivity(new Intent(this, MainActivity.class));
        // Called right after startActivity so the switch to MainActivity cross-fades.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
