package selveria.cfmu.chmi.model;

/**
 * Names the feature a task works for.
 */
public class UsageContext {
    private final Enum<?> context;

    public UsageContext(final Enum<?> context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return context.name();
    }
}
