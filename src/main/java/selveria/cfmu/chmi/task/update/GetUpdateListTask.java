/*
 * Finds which entities have a new release. It reads a properties descriptor from the server named
 * by the UPDATE_URL system property and compares each entity's release with the installed
 * descriptor. After an initial delay, each round sends started and then either succeeded with one
 * TEntityElement per outdated file or failed with the error. The static helpers for server URLs
 * and the installed descriptor are shared with the download and reconstruction tasks.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.controller.update.UpdateControllerStub;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.Task;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Compares the update server's descriptor with the installed one. A manual check (period
 * Long.MAX_VALUE) runs once; an automatic one runs again every period ms until it is cancelled or
 * fails.
 */
public class GetUpdateListTask extends Task<UpdateControllerStub> {
    /** The descriptor's name, on the server and in the installation (the working directory). */
    static final String DESCRIPTOR = "rcdf.properties";
    private static final String UPDATE_URL_KEY = "UPDATE_URL";

    private final long delay;
    private final long period;

    public GetUpdateListTask(final UsageContext context, final long delay, final long period) {
        super(context);
        this.delay = delay;
        this.period = period;
    }

    @Override
    protected void execute() throws InterruptedException {
        // Long.MAX_VALUE marks a manual check; any other period, even 0, repeats.
        final boolean automatic = period != Long.MAX_VALUE;
        // If cancel interrupts this sleep, the exception ends the task as cancelled without any
        // callback.
        Thread.sleep(delay);
        while (!isCancelled()) {
            getStub().fetchUpdateListStarted();
            final List<TEntityElement> elements;
            try {
                elements = readUpdates();
            } catch (final IOException e) {
                // A failure also ends an automatic check; no further rounds run.
                getStub().fetchUpdateListFailed(e.toString());
                return;
            }
            // A cancel that arrived during the read drops its result.
            if (isCancelled()) {
                return;
            }
            getStub().fetchUpdateListSucceeded(automatic, new ArrayList<IDownloadable>(elements), elements);
            if (!automatic) {
                return;
            }
            Thread.sleep(period);
        }
    }

    /**
     * One element per file of each entity whose server release differs from the installed one.
     */
    private static List<TEntityElement> readUpdates() throws IOException {
        final Properties server = load(serverFile(DESCRIPTOR));
        final Properties installed = loadInstalled();
        final List<TEntityElement> elements = new ArrayList<TEntityElement>();
        // For example, entities=A, B with A.files=a.jar,b.jar lists two elements for A when A's
        // release differs; spaces around names are trimmed.
        for (final String entity : required(server, "entities").split(",")) {
            final String name = entity.trim();
            final String release = required(server, name + ".release");
            // Any difference counts, not only a higher release, and an entity missing from the
            // installed file is always listed.
            if (!release.equals(installed.getProperty(name + ".release"))) {
                final String info = server.getProperty(name + ".info", "");
                for (final String path : required(server, name + ".files").split(",")) {
                    elements.add(new TEntityElement(name, release, info, path.trim()));
                }
            }
        }
        return elements;
    }

    static URL serverFile(final String path) throws IOException {
        final String base = System.getProperty(UPDATE_URL_KEY);
        if (base == null) {
            throw new IOException(UPDATE_URL_KEY + " is not set");
        }
        // Resolved like a relative reference: without a trailing slash, the last path segment of
        // the base is replaced by path.
        return new URL(new URL(base), path);
    }

    /**
     * The installed descriptor; empty when nothing is installed yet.
     */
    static Properties loadInstalled() throws IOException {
        final File file = new File(DESCRIPTOR);
        return file.exists() ? load(file.toURI().toURL()) : new Properties();
    }

    /**
     * The stream is closed even when parsing fails; Properties.load reads the bytes as ISO 8859-1.
     */
    private static Properties load(final URL url) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = url.openStream()) {
            properties.load(in);
        }
        return properties;
    }

    private static String required(final Properties properties, final String key) throws IOException {
        final String value = properties.getProperty(key);
        if (value == null) {
            // Reported like a read failure, so a descriptor without a required key ends the check
            // through fetchUpdateListFailed.
            throw new IOException(key + " is missing in " + DESCRIPTOR);
        }
        return value;
    }
}
