/*
 * Adds a Swing view and a name to the update task callbacks.
 */
package selveria.cfmu.chmi.controller.update;

import javax.swing.JComponent;

public interface UpdateController extends UpdateControllerStub {

    JComponent getView();

    String getName();
}
