/*
 * Result of a start procedure; only SUCCESS makes a controller run.
 */
package selveria.cfmu.chmi.model;

public enum ProcedureStatus {
    SUCCESS,
    CANCELLED
}
