/*
 * Loads icons from classpath resources found relative to this class.
 */
package selveria.cfmu.chmi.view;

import javax.swing.ImageIcon;

public final class ChmiIconManager {

    private ChmiIconManager() {
    }

    public static ImageIcon getIcon(final String resource) {
        // A path without a leading slash resolves inside this class's package.
        return new ImageIcon(ChmiIconManager.class.getResource(resource));
    }
}
