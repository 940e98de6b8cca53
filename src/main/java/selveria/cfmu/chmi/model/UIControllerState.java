/*
 * Whether a controller counts as active in the UI.
 */
package selveria.cfmu.chmi.model;

public enum UIControllerState {
    INACTIVE,
    ACTIVE
}
