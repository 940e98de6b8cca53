/*
 * Downloads the listed files one at a time from the update server, reporting progress, pauses,
 * per-file failures and the end through the update stub. The pause flag is shared under this
 * object's lock between the task thread and callers of setPaused. proceed runs once before the
 * first file and after every chunk; it holds while the task is paused and throws
 * InterruptedException once the task is cancelled. That exception ends the loop and reports the
 * files not yet removed from the list.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies each file from the update server to download/. A failed file is reported and the others
 * go on; a cancelled task reports the files not yet done.
 */
public class DownloadUpdatesTask extends FileCopyTask {
    private final List<IDownloadable> downloadables;
    private final List<TEntityElement> elements;
    private final long laterDelay;
    private boolean paused;

    public DownloadUpdatesTask(final UsageContext context, final List<IDownloadable> downloadables,
            final List<TEntityElement> elements, final boolean paused, final long laterDelay) {
        super(context);
        // Copied so the list can shrink as files finish without changing the caller's list.
        this.downloadables = new ArrayList<IDownloadable>(downloadables);
        this.elements = new ArrayList<TEntityElement>(elements);
        this.paused = paused;
        this.laterDelay = laterDelay;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void setPaused(final boolean paused) {
        this.paused = paused;
        // Wakes a waiting proceed so that resuming takes effect at once.
        notifyAll();
    }

    @Override
    protected void execute() {
        try {
            // Lets a task created paused hold before any file starts, with a null file in its
            // paused reports.
            proceed(null);
            while (!downloadables.isEmpty()) {
                final IDownloadable file = downloadables.get(0);
                try {
                    copy(GetUpdateListTask.serverFile(file.getPath()), new File(DOWNLOAD_FOLDER, file.getPath()), file);
                } catch (final IOException e) {
                    getStub().downloadFailed(file, e.toString());
                }
                // Removed only after the copy, so on cancel the interrupted file is still reported
                // as not done.
                downloadables.remove(0);
            }
            getStub().downloadCompleted(elements);
        } catch (final InterruptedException e) {
            getStub().downloadStopped(downloadables, elements);
        }
    }

    @Override
    protected void progress(final IDownloadable file, final int percent) {
        getStub().downloadProgress(file, percent);
    }

    /**
     * While paused, holds until resumed or until laterDelay ms have passed (no limit when <= 0).
     * A cancelled task stops here.
     */
    @Override
    protected synchronized void proceed(final IDownloadable file) throws InterruptedException {
        if (paused) {
            getStub().downloadPaused(file, true);
            // For example, laterDelay 60000 resumes on its own after a minute, while 0 waits until
            // setPaused(false) or an interrupt from cancel.
            final long end = laterDelay > 0 ? System.currentTimeMillis() + laterDelay : Long.MAX_VALUE;
            long left = end - System.currentTimeMillis();
            while (paused && left > 0) {
                wait(left);
                left = end - System.currentTimeMillis();
            }
            // Cleared even when the delay ran out, so later chunks do not pause again.
            paused = false;
            getStub().downloadPaused(file, false);
        }
        if (isCancelled()) {
            throw new InterruptedException();
        }
    }
}
