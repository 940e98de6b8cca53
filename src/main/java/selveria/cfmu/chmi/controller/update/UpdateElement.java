/*
 * Holds the display data for one update table row, together with the files behind it. Progress
 * calls move the status between pending, ongoing and paused. Once fileError sets the error status,
 * no later progress, ongoing or paused call can change it, so the failure stays shown for as long
 * as this element is used.
 */
package selveria.cfmu.chmi.controller.update;

import selveria.cfmu.chmiloader.rcdf.IDownloadable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the update table: one entity and its files. An error stays shown once a file failed.
 */
public class UpdateElement {
    private final List<IDownloadable> downloadables = new ArrayList<IDownloadable>();
    private String name;
    private String release;
    private String info;
    private UpdateElementStatus status = UpdateElementStatus.STATUS_FILE_PENDING;
    /**
     * Percent of the current file, 0 to 100 as FileCopyTask reports it; kept while paused so that
     * the table can still show it.
     */
    private int progress;
    private String error;

    public void add(final IDownloadable downloadable) {
        downloadables.add(downloadable);
    }

    public void fileProgress(final int newProgress) {
        progress = newProgress;
        setStatus(UpdateElementStatus.STATUS_FILE_ONGOING);
    }

    public void fileOngoing() {
        setStatus(UpdateElementStatus.STATUS_FILE_ONGOING);
    }

    public void filePaused() {
        setStatus(UpdateElementStatus.STATUS_FILE_PAUSED);
    }

    public void fileError(final String message) {
        error = message;
        // Set directly rather than through setStatus; a second error only replaces the message.
        status = UpdateElementStatus.STATUS_FILE_ERROR;
    }

    private void setStatus(final UpdateElementStatus newStatus) {
        if (status != UpdateElementStatus.STATUS_FILE_ERROR) {
            status = newStatus;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(final String release) {
        this.release = release;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(final String info) {
        this.info = info;
    }

    public UpdateElementStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getError() {
        return error;
    }
}
