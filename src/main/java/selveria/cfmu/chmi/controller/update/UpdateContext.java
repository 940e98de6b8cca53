/*
 * A single value naming the update feature, usable as a task's UsageContext.
 */
package selveria.cfmu.chmi.controller.update;

public enum UpdateContext {
    Updates
}
