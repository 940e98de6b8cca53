/*
 * Lifecycle states a controller moves through up to its disposal.
 */
package selveria.cfmu.chmi.model;

public enum ControllerState {
    NEW,
    RUNNING,
    WAITING_FOR_DISPOSAL,
    DISPOSED
}
