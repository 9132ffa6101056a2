/*
 * Holds every argument that AppMenu.startDownload needs apart from the view. On each click it
 * passes them on, together with the clicked view. The array fields are kept by reference, so any
 * change made to files, selection or handles after construction is what startDownload receives at
 * click time.
 */
package id.dorvezo.cirvame;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class AppMenuClickListener implements View.OnClickListener {
    public final File[] files;
    public final Activity activity;
    public final boolean[] selection;
    public final TextView statusText;
    public final Overlay.Handle[] handles;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView detailText;
    public final ProgressBar progressBar;
    public final Updater.Info info;
    public final boolean force;

    /**
     * Stores each argument exactly as given, with no null checks and no copies. A null argument
     * reaches startDownload unchanged on every click.
     */
    public AppMenuClickListener(File[] files, Activity activity, boolean[] selection, TextView statusText, Overlay.Handle[] handles, TextView titleText, TextView subtitleText, TextView detailText, ProgressBar progressBar, Updater.Info info, boolean force) {
        this.files = files;
        this.activity = activity;
        this.selection = selection;
        this.statusText = statusText;
        this.handles = handles;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.progressBar = progressBar;
        this.info = info;
        this.force = force;
    }

    @Override
    public final void onClick(View view) {
        AppMenu.startDownload(files, activity, selection, statusText, handles, titleText, subtitleText, detailText, progressBar, info, force, view);
    }
}
