package selveria.cfmu.chmi.desktop;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;

/**
 * An internal frame of the workspace, made by DesktopManager.createFrameAdapter.
 */
public class FrameAdapter extends JInternalFrame {
    private static final long serialVersionUID = -2286484331384264567L;

    FrameAdapter(final boolean resizable) {
        super("", resizable);
        // While waiting, the glass pane shows the wait cursor and takes the mouse input.
        getGlassPane().addMouseListener(new MouseAdapter() {
        });
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void setIcon(final ImageIcon icon) {
        setFrameIcon(icon);
    }

    public void setDefaultButton(final JButton button) {
        getRootPane().setDefaultButton(button);
    }

    public void setWaiting(final boolean waiting) {
        getGlassPane().setVisible(waiting);
    }
}
