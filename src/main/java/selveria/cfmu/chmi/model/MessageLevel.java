/*
 * Severity of a message dialog; ERROR selects the error icon.
 */
package selveria.cfmu.chmi.model;

public enum MessageLevel {
    INFO,
    ERROR
}
