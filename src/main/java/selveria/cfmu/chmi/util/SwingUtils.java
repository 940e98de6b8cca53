/*
 * Static Swing helpers; clearTooltips removes tooltips from a container's direct JComponent
 * children.
 */
package selveria.cfmu.chmi.util;

import java.awt.Component;

import javax.swing.JComponent;

public final class SwingUtils {

    private SwingUtils() {
    }

    /**
     * Removes the tooltip of each child component.
     */
    public static void clearTooltips(final JComponent component) {
        for (final Component child : component.getComponents()) {
            // Plain AWT children have no tooltip and are skipped.
            if (child instanceof JComponent) {
                ((JComponent) child).setToolTipText(null);
            }
        }
    }
}
