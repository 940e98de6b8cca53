/*
 * Callbacks the update tasks make while listing, downloading and reconstructing files. When they
 * are delivered through AbstractUIController's proxy stub, each call returns at once and runs
 * later on the Swing thread, which is why every method returns void.
 */
package selveria.cfmu.chmi.controller.update;

import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.util.List;

/**
 * The calls the update tasks make to their controller.
 */
public interface UpdateControllerStub {

    void fetchUpdateListStarted();

    /**
     * GetUpdateListTask passes the same TEntityElement objects in both lists, once typed as
     * IDownloadable; automatic is false for a one-shot check.
     */
    void fetchUpdateListSucceeded(boolean automatic, List<IDownloadable> downloadables, List<TEntityElement> elements);

    void fetchUpdateListFailed(String message);

    void downloadProgress(IDownloadable downloadable, int progress);

    void downloadPaused(IDownloadable downloadable, boolean paused);

    void downloadFailed(IDownloadable downloadable, String message);

    void downloadStopped(List<IDownloadable> downloadables, List<TEntityElement> elements);

    void downloadCompleted(List<TEntityElement> elements);

    void reconstructionProgress(IDownloadable downloadable, int progress);

    void reconstructionFailed(IDownloadable downloadable, String message);

    void reconstructionCompleted();
}
