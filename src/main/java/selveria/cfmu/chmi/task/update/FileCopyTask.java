/*
 * A shared copy loop for the download and reconstruction tasks. It streams a URL into a file in 8
 * KiB chunks and reports each new whole percent through progress. After every chunk it calls
 * proceed, so that a subclass can hold or stop the copy. Each subclass chooses which stub method
 * receives the progress.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.controller.update.UpdateControllerStub;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.Task;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies files with progress reports: the download, then the reconstruction.
 */
abstract class FileCopyTask extends Task<UpdateControllerStub> {
    static final String DOWNLOAD_FOLDER = "download";
    static final String UPDATE_FOLDER = "update";

    FileCopyTask(final UsageContext context) {
        super(context);
    }

    protected abstract void progress(IDownloadable file, int percent);

    /**
     * Called after each chunk copied; may hold or stop the copy.
     */
    protected void proceed(final IDownloadable file) throws InterruptedException {
    }

    protected void copy(final URL source, final File target, final IDownloadable file)
            throws IOException, InterruptedException {
        final URLConnection connection = source.openConnection();
        final long length = connection.getContentLengthLong();
        // Missing parent folders are created, and an existing target file is overwritten.
        target.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            final byte[] buffer = new byte[8192];
            long done = 0;
            int reported = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // An unknown length (-1) reports 0 throughout; for example, 16384 of 65536 bytes
                // gives 25.
                final int percent = length > 0 ? (int) (done * 100 / length) : 0;
                // Reports only when the whole percent changes, so each file gets at most 101
                // progress calls however many chunks it has.
                if (percent != reported) {
                    reported = percent;
                    progress(file, percent);
                }
                proceed(file);
            }
        }
    }
}
