package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of background work, run by TaskController. It reports to its controller through the stub.
 */
public abstract class Task<S> {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final long id = NEXT_ID.incrementAndGet();
    private final UsageContext context;
    private S stub;

    // Written by TaskController.
    volatile TaskStatus status;
    volatile String message;
    volatile boolean cancelled;
    Thread thread;

    protected Task(final UsageContext context) {
        this.context = context;
    }

    /**
     * The work itself; once cancelled, it should end soon.
     */
    protected abstract void execute() throws Exception;

    public long getId() {
        return id;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected S getStub() {
        return stub;
    }

    public void setStub(final S stub) {
        this.stub = stub;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "-" + id + " (" + context + ")";
    }
}
