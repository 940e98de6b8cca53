/*
 * States of an update row's file, as shown in the table's Status column.
 */
package selveria.cfmu.chmi.controller.update;

public enum UpdateElementStatus {
    STATUS_FILE_PENDING,
    STATUS_FILE_ONGOING,
    STATUS_FILE_PAUSED,
    STATUS_FILE_ERROR
}
