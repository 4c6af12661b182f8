package unnamed;

public class GlobalFlags2 {
    /**
     * volatile, so a write on one thread is seen by reads on others.
     */
    public static volatile boolean active;
}
