/*
 * Buttons a message prompt may offer; OK is the only one defined.
 */
package selveria.cfmu.chmi.model;

public enum PromptOptions {
    OK
}
