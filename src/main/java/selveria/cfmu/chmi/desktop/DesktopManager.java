/*
 * Builds and owns the one main window: a desktop pane for internal frames and a right-aligned
 * status bar of action buttons. Controllers are registered here so that closing the window can put
 * them on hold, ask the user, and then either dispose them and exit or let them go on. Internal
 * frames are created with a close operation that does nothing, and the close request is handed to
 * a listener instead. Messages are shown as modal dialogs over the main window unless another
 * parent is given.
 */
package selveria.cfmu.chmi.desktop;

import selveria.cfmu.chmi.controller.AbstractUIController;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The main window: a workspace of internal frames and a status bar. Used on the Swing thread.
 */
public final class DesktopManager {
    private static final String TITLE = "CHMI";
    private static final String PUBLICATION_DESTINATION = "Action Publication Destination";

    /**
     * Created on the first getInstance; the check is unsynchronized and relies on every call
     * coming from the Swing thread.
     */
    private static DesktopManager instance;

    private final JFrame mainFrame = new JFrame(TITLE);
    private final JDesktopPane workspace = new JDesktopPane();
    private final JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
    /**
     * Maps each registered action to its button, so that unregisterAction can find and remove it.
     */
    private final Map<Action, JButton> statusBarButtons = new HashMap<Action, JButton>();
    private final List<AbstractUIController<?>> controllers = new ArrayList<AbstractUIController<?>>();

    private DesktopManager() {
        mainFrame.add(workspace, BorderLayout.CENTER);
        mainFrame.add(statusBar, BorderLayout.SOUTH);
        mainFrame.setSize(1024, 768);
        // Closing is routed to exit() instead, so the window stays open until the user confirms.
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                exit();
            }
        });
    }

    public static DesktopManager getInstance() {
        if (instance == null) {
            instance = new DesktopManager();
        }
        return instance;
    }

    public void open() {
        mainFrame.setVisible(true);
    }

    public void addController(final AbstractUIController<?> controller) {
        controllers.add(controller);
    }

    /**
     * Puts an action meant for the status bar there as a button.
     */
    public void registerAction(final Action action) {
        // Compared by identity with the enum constant; actions with no value or with another value
        // get no button.
        if (action.getValue(PUBLICATION_DESTINATION) == ActionPublicationDestination.STATUS_BAR) {
            final JButton button = new JButton(action);
            statusBarButtons.put(action, button);
            statusBar.add(button);
            statusBar.revalidate();
        }
    }

    public void unregisterAction(final Action action) {
        final JButton button = statusBarButtons.remove(action);
        if (button != null) {
            statusBar.remove(button);
            // revalidate lays the bar out again; repaint clears the area the removed button left.
            statusBar.revalidate();
            statusBar.repaint();
        }
    }

    /**
     * Makes an internal frame of the workspace holding content. Closing it only asks the listener.
     */
    public FrameAdapter createFrameAdapter(final boolean resizable, final JComponent content,
            final JMenuBar menuBar, final FrameAdapterAdapter listener) {
        final FrameAdapter frame = new FrameAdapter(resizable);
        frame.add(content);
        frame.setJMenuBar(menuBar);
        // The frame is never closed here; the listener decides whether to close it and how.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(final InternalFrameEvent e) {
                listener.frameClosingRequested(frame);
            }
        });
        workspace.add(frame);
        return frame;
    }

    /**
     * Placed once the current event is done, so a size set after this call is taken into account.
     */
    public void setFrameAdapterPosition(final FrameAdapter frame, final WorkspacePosition position) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Centres the frame, clamped at the top-left corner: a 1000x700 workspace and a
                // 400x300 frame give (300, 200), and a frame wider than the workspace gets x 0.
                frame.setLocation(Math.max(0, (workspace.getWidth() - frame.getWidth()) / 2),
                        Math.max(0, (workspace.getHeight() - frame.getHeight()) / 2));
            }
        });
    }

    public static void notifyMessage(final Component parent, final MessageLevel level, final String title,
            final String message, final String details, final PromptOptions options) {
        // A null parent places the dialog over the main window, creating that window if needed;
        // ERROR gets the error icon and INFO the information icon.
        JOptionPane.showMessageDialog(parent != null ? parent : getInstance().mainFrame,
                message + "\n" + details, title,
                level == MessageLevel.ERROR ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The controllers stop their work while the user is asked; No lets them go on.
     */
    private void exit() {
        // Each running controller cancels its tasks before the dialog appears, so no task work
        // goes on while the user is asked.
        for (final AbstractUIController<?> controller : controllers) {
            controller.waitForDisposal();
        }
        // Modal, so this blocks until the user answers; closing the dialog returns CLOSED_OPTION,
        // which is handled like No.
        final int answer = JOptionPane.showConfirmDialog(mainFrame, "Do you really want to quit?", TITLE,
                JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            for (final AbstractUIController<?> controller : controllers) {
                controller.dispose();
            }
            mainFrame.dispose();
            // Stops the JVM with status 0 once the controllers and the window are disposed.
            System.exit(0);
        } else {
            for (final AbstractUIController<?> controller : controllers) {
                // Only controllers left in WAITING_FOR_DISPOSAL go back to RUNNING; their
                // cancelled tasks are not restarted.
                controller.cancelDisposal();
            }
        }
    }
}
