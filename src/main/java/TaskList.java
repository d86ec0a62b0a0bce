import java.util.Vector;

/**
 * Work queued for the current state; exitState drops whatever is left.
 */
public final class TaskList extends Vector {
    public final void reset() {
        removeAllElements();
    }
}
