/*
 * Placement choices for an internal frame in the workspace.
 */
package selveria.cfmu.chmi.desktop;

public enum WorkspacePosition {
    CENTER
}
