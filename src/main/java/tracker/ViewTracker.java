package tracker;

/** The views' tracker: nothing in the library queues into it, so a flush has nothing to send. */
public final class ViewTracker {
    private static final ViewTracker INSTANCE = new ViewTracker();

    private ViewTracker() {
    }

    public static ViewTracker getInstance() {
        return INSTANCE;
    }

    public void flush() {
    }
}
