/*
 * Status of a background task while it runs and after it ends.
 */
package selveria.cfmu.chmi.model;

public enum TaskStatus {
    RUNNING,
    CANCELLED,
    FINISHED_ERROR,
    FINISHED_SUCCESS,
    FINISHED_WARNINGS
}
