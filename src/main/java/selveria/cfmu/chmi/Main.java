/*
 * Starts the program on the Swing thread. It opens the main window and registers an update
 * controller with it, so that closing the window reaches that controller, and then starts the
 * controller.
 */
package selveria.cfmu.chmi;

import selveria.cfmu.chmi.controller.update.UpdateControllerImpl;
import selveria.cfmu.chmi.desktop.DesktopManager;

import javax.swing.SwingUtilities;

/**
 * Opens the desktop and starts the software upgrade controller.
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final DesktopManager desktop = DesktopManager.getInstance();
                desktop.open();
                final UpdateControllerImpl controller = new UpdateControllerImpl();
                desktop.addController(controller);
                controller.start();
            }
        });
    }
}
