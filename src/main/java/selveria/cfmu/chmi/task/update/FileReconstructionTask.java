/*
 * Copies every downloaded file from download/ to update/ with progress reports, carrying on past
 * files that fail. The installed descriptor's release entries are updated and written back only if
 * no file failed, so the next update check no longer lists those entities. reconstructionCompleted
 * is sent either way, unless writing the descriptor throws, which ends the task before it.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Rebuilds each downloaded file into update/, installed by the loader at the next start. Only when
 * every file was rebuilt does the installed descriptor record the new releases.
 */
public class FileReconstructionTask extends FileCopyTask {
    private final List<TEntityElement> elements;

    public FileReconstructionTask(final UsageContext context, final List<TEntityElement> elements) {
        super(context);
        this.elements = new ArrayList<TEntityElement>(elements);
    }

    @Override
    protected void execute() throws IOException, InterruptedException {
        boolean failed = false;
        for (final TEntityElement element : elements) {
            try {
                // The local file is read through a file: URL so that the shared copy loop serves
                // both tasks.
                copy(new File(DOWNLOAD_FOLDER, element.getPath()).toURI().toURL(),
                        new File(UPDATE_FOLDER, element.getPath()), element);
            } catch (final IOException e) {
                failed = true;
                getStub().reconstructionFailed(element, e.toString());
            }
        }
        if (!failed) {
            final Properties installed = GetUpdateListTask.loadInstalled();
            for (final TEntityElement element : elements) {
                // For example, entity A with release 2.1 sets A.release=2.1, the key that
                // readUpdates compares.
                installed.setProperty(element.getEntityName() + ".release", element.getRelease());
            }
            try (OutputStream out = new FileOutputStream(GetUpdateListTask.DESCRIPTOR)) {
                installed.store(out, null);
            }
        }
        getStub().reconstructionCompleted();
    }

    @Override
    protected void progress(final IDownloadable file, final int percent) {
        getStub().reconstructionProgress(file, percent);
    }
}
