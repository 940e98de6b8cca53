/*
 * Base for UI controllers that run background tasks and receive their callbacks on the Swing
 * thread. The constructor builds a dynamic proxy of the interface given as the subclass's type
 * argument. Each launched task gets that proxy as its stub, so calls made on task threads are
 * queued to the Swing thread and invoked on this controller. A lifecycle state and an
 * active/inactive UI state are kept together, and any change of either is reported once through
 * stateChanged. Disposal cancels the tracked tasks, and stub calls that run afterwards are
 * dropped.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UIControllerState;
import selveria.cfmu.chmi.task.Task;
import selveria.cfmu.chmi.task.TaskController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Base of the UI controllers, used on the Swing thread. S is the interface through which the
 * controller's background tasks call it back.
 */
public abstract class AbstractUIController<S> {

    /**
     * The single proxy handed to every task this controller launches.
     */
    private final S stub;
    /**
     * Tasks launched and not yet ended; a task is removed in its whenDone callback, which runs on
     * the Swing thread like every other access.
     */
    private final List<Task<S>> tasks = new ArrayList<Task<S>>();

    private ControllerState state = ControllerState.NEW;
    private UIControllerState uiState = UIControllerState.INACTIVE;

    /**
     * The stub forwards each call to this controller on the Swing thread, in order, until it is
     * disposed.
     */
    @SuppressWarnings("unchecked")
    protected AbstractUIController() {
        // Reads S from the direct superclass, so a subclass must extend
        // AbstractUIController<SomeInterface> itself; without a parameterized superclass this cast
        // throws ClassCastException during construction.
        final Class<S> type = (Class<S>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        stub = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new InvocationHandler() {
                    public Object invoke(final Object proxy, final Method method, final Object[] args) {
                        // The task's call returns at once and the work runs later; the proxy
                        // always returns null, which only suits methods returning void.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                try {
                                    // Checked when the queued call runs, not when it was made, so
                                    // callbacks queued just before dispose are dropped too.
                                    if (state != ControllerState.DISPOSED) {
                                        // The interface's Method is invoked on this object, so the
                                        // concrete controller must implement S; an exception
                                        // thrown by the method arrives wrapped in
                                        // InvocationTargetException and is logged below.
                                        method.invoke(AbstractUIController.this, args);
                                    }
                                } catch (final ReflectiveOperationException e) {
                                    LoggerAccess.getLogger().log("Call of " + method.getName() + " failed", e);
                                }
                            }
                        });
                        return null;
                    }
                }));
    }

    public void start() {
        doStart();
    }

    protected abstract void doStart();

    protected abstract void stateChanged(
            UIControllerState previousUIState, UIControllerState newUIState,
            ControllerState previousState, ControllerState newState);

    /**
     * Only SUCCESS starts the controller.
     */
    protected void notifyStartProcedureStatus(final ProcedureStatus status) {
        // CANCELLED leaves the state as it was, for example still NEW.
        if (status == ProcedureStatus.SUCCESS) {
            changeState(ControllerState.RUNNING, uiState);
        }
    }

    protected void setUIState(final UIControllerState newUIState) {
        changeState(state, newUIState);
    }

    public boolean isActive() {
        return uiState == UIControllerState.ACTIVE;
    }

    protected void notifyMessage(final MessageLevel level, final String title, final String message,
            final String details, final PromptOptions options) {
        DesktopManager.notifyMessage(null, level, title, message, details, options);
    }

    /**
     * A running controller cancels its tasks and waits to be disposed or to go on.
     */
    public void waitForDisposal() {
        // Only RUNNING moves on; a NEW or DISPOSED controller is left untouched and its tasks keep
        // running.
        if (state == ControllerState.RUNNING) {
            cancelTasks();
            changeState(ControllerState.WAITING_FOR_DISPOSAL, uiState);
        }
    }

    public void cancelDisposal() {
        if (state == ControllerState.WAITING_FOR_DISPOSAL) {
            changeState(ControllerState.RUNNING, uiState);
        }
    }

    public void dispose() {
        // Cancelling only flags and interrupts the tasks; their whenDone callbacks still run later
        // and call processTaskStatusChanged, even after disposal.
        cancelTasks();
        changeState(ControllerState.DISPOSED, uiState);
    }

    private void cancelTasks() {
        for (final Task<S> task : tasks) {
            // TaskController ignores ids that are unknown or already ended, so cancelling an ended
            // task has no effect.
            TaskController.getInstance().cancel(task.getId());
        }
    }

    protected void launchBackgroundTask(final Task<S> task) {
        // Set before launch so that execute can use the stub from its first line.
        task.setStub(stub);
        tasks.add(task);
        TaskController.getInstance().launch(task, new Runnable() {
            public void run() {
                tasks.remove(task);
                processTaskStatusChanged(false, task.getId(), task.getStatus(), task.getMessage());
            }
        });
    }

    /**
     * Does nothing by default; tasks launched through launchBackgroundTask pass foreground as
     * false.
     */
    protected void processTaskStatusChanged(final boolean foreground, final long taskId, final TaskStatus status,
            final String message) {
    }

    private void changeState(final ControllerState newState, final UIControllerState newUIState) {
        final ControllerState previousState = state;
        final UIControllerState previousUIState = uiState;
        // stateChanged fires only on a real change; for example, setUIState(ACTIVE) while already
        // ACTIVE calls nothing.
        if (previousState != newState || previousUIState != newUIState) {
            // Both fields are set before the callback, so stateChanged and isActive see the new
            // values.
            state = newState;
            uiState = newUIState;
            stateChanged(previousUIState, newUIState, previousState, newState);
        }
    }
}
