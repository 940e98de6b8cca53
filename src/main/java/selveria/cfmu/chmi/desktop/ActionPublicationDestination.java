/*
 * Where an action's button is placed; DesktopManager handles the status bar.
 */
package selveria.cfmu.chmi.desktop;

public enum ActionPublicationDestination {
    STATUS_BAR
}
