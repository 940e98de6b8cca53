/*
 * Drives the update controller end to end: each test sets up a server folder and system
 * properties, starts the desktop and controller on the Swing thread, then polls the showing
 * component tree until the expected window, button, dialog or file appears. The temporary folder
 * plays the update server, holding a descriptor plus files whose content names their own path,
 * while the working directory holds the installed descriptor and the download and update folders.
 * Every look-up and click runs on the Swing thread through onEdt, and waits retry a bounded number
 * of times, so a test fails with a timeout rather than hanging.
 */
package selveria.cfmu.chmi.controller.update;

import selveria.cfmu.chmi.desktop.DesktopManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upgrade jobs, through the controller started as the start class does it, against a server
 * folder read through a file: URL. The working directory is the installation.
 */
public class UpdateControllerImplTest {
    /**
     * Matched against the notifier's text or tooltip and the internal frame's title.
     */
    private static final String TITLE = "CHMI Software Upgrade";
    private static final String UPDATED = "The new CHMI software upgrade has been successfully downloaded.";

    /**
     * A fresh folder for each test, removed afterwards; it serves as the update server.
     */
    @Rule
    public final TemporaryFolder server = new TemporaryFolder();

    /**
     * Assigned by start on the Swing thread and disposed in tearDown.
     */
    private UpdateControllerImpl controller;

    @Before
    public void setUp() throws IOException {
        // Paths are relative to the working directory, so leftovers from an earlier test are
        // removed before each run.
        for (final String name : new String[] {"rcdf.properties", "download", "update"}) {
            delete(new File(name));
        }
        // Each served file's content names its own path, so later checks can tell which file was
        // copied where.
        serve("2.1");
        for (final String path : new String[] {"lib/core.jar", "conf/core.cfg", "maps/europe.map"}) {
            write(new File(server.getRoot(), path), "content of " + path);
        }
        // The test that clears this property expects neither notifier nor window, so here it is
        // set, even if empty.
        System.setProperty("downloader", "");
        // A directory's file URI ends with a slash, so descriptor and file paths can be appended
        // to it.
        System.setProperty("UPDATE_URL", server.getRoot().toURI().toString());
        // Left unset, the check is not repeated; only the tests that expect repeats set it.
        System.clearProperty("AUTOMATIC_CHECK_DELAY");
    }

    @After
    public void tearDown() throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                controller.dispose();
                return null;
            }
        });
        // An empty prefix matches every thread ending in "(Updates)", so all update jobs must have
        // ended before windows are closed.
        awaitEnd("");
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                // A controller disposed in READY_TO_DOWNLOAD shows its frame again.
                JInternalFrame frame;
                while ((frame = find(JInternalFrame.class, null)) != null) {
                    frame.dispose();
                }
                // find walks Window.getWindows and wants showing components, so disposing every
                // window keeps one test's dialogs out of the next.
                for (final Window window : Window.getWindows()) {
                    window.dispose();
                }
                return null;
            }
        });
    }

    @Test
    public void automaticCheckAtStartShowsNewReleasesAndRepeats() throws Exception {
        // Installed core 2.1 equals the served 2.1 and maps 1.3 is below the served 1.4, so only
        // maps is listed.
        write(new File("rcdf.properties"), "core.release=2.1\nmaps.release=1.3\n");
        System.setProperty("AUTOMATIC_CHECK_DELAY", "300");
        start();
        final JInternalFrame frame = await(JInternalFrame.class, TITLE);
        final JTable table = await(JTable.class, null);
        assertEquals(600, frame.getWidth());
        assertEquals(450, frame.getHeight());
        assertEquals(1, table.getRowCount());
        assertEquals("maps", table.getValueAt(0, 0));
        assertTrue(await(AbstractButton.class, "Download now").isEnabled());
        assertTrue(await(AbstractButton.class, "Download later").isEnabled());

        // With core raised to 2.2, the next automatic check must list both entities, so the table
        // grows to two rows.
        serve("2.2");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return table.getRowCount() == 2;
            }
        });
    }

    @Test
    public void withoutDownloaderNoNotifierAndNoCheck() throws Exception {
        System.clearProperty("downloader");
        start();
        // Gives the controller time to show anything it would; both look-ups must still find
        // nothing.
        Thread.sleep(500);
        assertNull(find(AbstractButton.class, TITLE));
        assertNull(find(JInternalFrame.class, TITLE));
    }

    @Test
    public void manualCheckTellsUpToDateOrOpensWindow() throws Exception {
        // Both installed releases equal the served ones, so the manual check must report that
        // nothing is new.
        write(new File("rcdf.properties"), "core.release=2.1\nmaps.release=1.4\n");
        start();
        notifierMenu("Check Software Upgrade");
        assertTrue(awaitMessage().startsWith("There is no new CHMI software available."));
        assertNull(find(JInternalFrame.class, TITLE));

        serve("2.2");
        notifierMenu("Check Software Upgrade");
        await(JInternalFrame.class, TITLE);
    }

    @Test
    public void failedCheckShowsErrorAndRetries() throws Exception {
        // With no descriptor on the server the check fails, and the error text is expected to name
        // the missing file.
        assertTrue(new File(server.getRoot(), "rcdf.properties").delete());
        System.setProperty("AUTOMATIC_CHECK_DELAY", "300");
        start();
        final String message = awaitMessage();
        assertTrue(message.startsWith("CHMI software upgrade failed.\nUnable to determine the list of files"));
        assertTrue(message.contains("rcdf.properties"));
        // A second error dialog shows that the check was retried after the delay.
        awaitMessage();
    }

    @Test
    public void downloadNowRebuildsFilesAndRecordsReleases() throws Exception {
        // setUp removed the installed descriptor, so every served entity counts as new.
        start();
        click(await(AbstractButton.class, "Download now"));
        assertTrue(awaitMessage().startsWith(UPDATED));
        // Downloaded files land under update/ at the same relative paths they have on the server.
        assertEquals("content of lib/core.jar", read("update/lib/core.jar"));
        assertEquals("1.4", installed().getProperty("maps.release"));
        assertTrue(notifierIcon().endsWith("downloader_dirty.gif"));
    }

    @Test
    public void missingFileKeepsErrorAndRecordsNothing() throws Exception {
        // One file of the maps entity is missing, so its download must fail while core still
        // succeeds.
        assertTrue(new File(server.getRoot(), "maps/europe.map").delete());
        start();
        click(await(AbstractButton.class, "Download now"));
        assertTrue(awaitMessage().contains("Error during downloading."));
        assertTrue(awaitMessage().contains("Software upgrade unsuccessful. Please contact helpdesk."));
        // Waits for the reconstruction thread so its file writes are finished before they are
        // checked.
        awaitEnd("FileReconstructionTask");
        assertEquals("content of lib/core.jar", read("update/lib/core.jar"));
        // On failure no installed descriptor is written, so no release is recorded.
        assertFalse(new File("rcdf.properties").exists());
        assertTrue(notifierIcon().endsWith("downloader_error.gif"));
    }

    @Test
    public void downloadLaterHoldsUntilDownloadNow() throws Exception {
        start();
        click(await(AbstractButton.class, "Download later"));
        Thread.sleep(300);
        // After choosing later, no download folder may appear while the test waits.
        assertFalse(new File("download").exists());
        notifierMenu("Download now");
        assertTrue(awaitMessage().startsWith(UPDATED));
    }

    @Test
    public void closingTheDesktopStopsTheDownloadAndNoResumesIt() throws Exception {
        start();
        click(await(AbstractButton.class, "Download later"));
        final Window desktop = SwingUtilities.getWindowAncestor(await(AbstractButton.class, TITLE));
        // Posts the closing event through the queue, as a real close would, rather than calling
        // listeners directly.
        desktop.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(desktop, WindowEvent.WINDOW_CLOSING));
        final AbstractButton no = await(AbstractButton.class, "No");
        // The test waits until no download thread is alive before answering the dialog, and the
        // download must still complete after No.
        awaitEnd("DownloadUpdatesTask");
        click(no);
        assertTrue(awaitMessage().startsWith(UPDATED));
        assertEquals("content of maps/europe.map", read("update/maps/europe.map"));
    }

    @Test
    public void disposeRemovesTheNotifier() throws Exception {
        start();
        await(AbstractButton.class, TITLE);
        onEdt(new Callable<Void>() {
            public Void call() {
                controller.dispose();
                return null;
            }
        });
        assertNull(find(AbstractButton.class, TITLE));
    }

    /**
     * Opens the desktop, registers the controller and starts it in one Swing-thread call, so no
     * job runs before it is registered.
     */
    private void start() throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                final DesktopManager desktop = DesktopManager.getInstance();
                desktop.open();
                controller = new UpdateControllerImpl();
                desktop.addController(controller);
                controller.start();
                return null;
            }
        });
    }

    /**
     * Overwrites the server descriptor: an entity list, then a release, info and comma-separated
     * file list per entity; tests call it again to publish a newer core.
     */
    private void serve(final String coreRelease) throws IOException {
        write(new File(server.getRoot(), "rcdf.properties"), "entities=core,maps\n"
                + "core.release=" + coreRelease + "\ncore.info=Core\ncore.files=lib/core.jar,conf/core.cfg\n"
                + "maps.release=1.4\nmaps.info=Maps\nmaps.files=maps/europe.map\n");
    }

    /**
     * Clicks the notifier, then the popup's item once it is enabled.
     */
    private static void notifierMenu(final String item) throws Exception {
        // find, unlike await, does not wait, so the notifier must already be showing.
        click(find(AbstractButton.class, TITLE));
        final AbstractButton menuItem = await(AbstractButton.class, item);
        // The item can be showing before it is enabled, and doClick on a disabled item fires
        // nothing.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return menuItem.isEnabled();
            }
        });
        click(menuItem);
    }

    /**
     * Waits for a message dialog, closes it and returns its text.
     */
    private static String awaitMessage() throws Exception {
        final JOptionPane pane = await(JOptionPane.class, null);
        onEdt(new Callable<Void>() {
            public Void call() {
                // Disposing the dialog's window lets the blocked caller continue and keeps the
                // next awaitMessage from finding this pane again.
                SwingUtilities.getWindowAncestor(pane).dispose();
                return null;
            }
        });
        // String.valueOf also copes with a message that is not a String.
        return String.valueOf(pane.getMessage());
    }

    private static void click(final AbstractButton button) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                button.doClick();
                return null;
            }
        });
    }

    /**
     * Waits until no thread of the update tasks whose name starts with prefix is alive, then until
     * the Swing thread has taken all they sent.
     */
    private static void awaitEnd(final String prefix) throws Exception {
        // A thread whose name starts with the prefix and ends with "(Updates)" keeps the probe
        // false.
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (final Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith(prefix) && thread.getName().endsWith("(Updates)")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private static String notifierIcon() throws Exception {
        // An ImageIcon built from a URL takes the URL text as its description, so the file name is
        // at its end.
        return ((ImageIcon) await(AbstractButton.class, TITLE).getIcon()).getDescription();
    }

    private static Properties installed() throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream("rcdf.properties")) {
            properties.load(in);
        }
        return properties;
    }

    private static <T extends Component> T await(final Class<T> type, final String text) throws Exception {
        return await(new Callable<T>() {
            public T call() throws Exception {
                return find(type, text);
            }
        });
    }

    private static <T> T await(final Callable<T> probe) throws Exception {
        // 200 tries 50 ms apart give about ten seconds before the timeout.
        for (int i = 0; i < 200; i++) {
            final T value = onEdt(probe);
            // A component probe succeeds when non-null, a Boolean probe only on TRUE: FALSE and
            // null both mean try again.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A showing component of that type whose text, title or tooltip is text (any when null).
     */
    private static <T extends Component> T find(final Class<T> type, final String text) throws Exception {
        // Windows are searched in getWindows order and the first match wins.
        return onEdt(new Callable<T>() {
            public T call() {
                for (final Window window : Window.getWindows()) {
                    final T found = find(window, type, text);
                    if (found != null) {
                        return found;
                    }
                }
                return null;
            }
        });
    }

    private static <T extends Component> T find(final Component component, final Class<T> type, final String text) {
        // A component matches by type and visibility, and by text only when one is given: a
        // button's text or tooltip, or an internal frame's title.
        if (type.isInstance(component) && component.isShowing() && (text == null
                || component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())
                || component instanceof AbstractButton && text.equals(((AbstractButton) component).getToolTipText())
                || component instanceof JInternalFrame && text.equals(((JInternalFrame) component).getTitle()))) {
            return type.cast(component);
        }
        // Depth-first, a container is tested before its children.
        if (component instanceof Container) {
            for (final Component child : ((Container) component).getComponents()) {
                final T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(final Callable<T> call) throws Exception {
        // invokeAndWait throws when called on the Swing thread, so there the call runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        final FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        // get rethrows anything the call threw, wrapped in an ExecutionException.
        return task.get();
    }

    private static String read(final String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static void write(final File file, final String content) throws IOException {
        // A bare name like rcdf.properties has no parent until made absolute, which would leave
        // getParentFile null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static void delete(final File file) {
        // listFiles returns null for plain files and missing paths, which ends the recursion;
        // delete results are not checked.
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
