package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.TaskStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public final class TaskController {
    private static final TaskController INSTANCE = new TaskController();

    private final Map<Long, Task<?>> running = new ConcurrentHashMap<Long, Task<?>>();

    private TaskController() {
    }

    public static TaskController getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task on its own thread. whenDone runs on the Swing thread once the task has its final
     * status, after every call the task made through its stub.
     */
    public void launch(final Task<?> task, final Runnable whenDone) {
        task.status = TaskStatus.RUNNING;
        task.thread = new Thread(new Runnable() {
            public void run() {
                LoggerAccess.getLogger().trace(task + " started");
                TaskStatus status = TaskStatus.FINISHED_SUCCESS;
                try {
                    task.execute();
                } catch (final Exception e) {
                    if (!task.isCancelled()) {
                        LoggerAccess.getLogger().log(task + " failed", e);
                        task.message = e.getMessage();
                        status = TaskStatus.FINISHED_ERROR;
                    }
                }
                task.status = task.isCancelled() ? TaskStatus.CANCELLED : status;
                running.remove(task.getId());
                LoggerAccess.getLogger().trace(task + " ended: " + task.status);
                SwingUtilities.invokeLater(whenDone);
            }
        }, task.toString());
        running.put(task.getId(), task);
        task.thread.start();
    }

    /**
     * Flags the task as cancelled and interrupts it; unknown or ended tasks are ignored.
     */
    public void cancel(final long id) {
        final Task<?> task = running.get(id);
        if (task != null) {
            task.cancelled = true;
            task.thread.interrupt();
        }
    }
}
