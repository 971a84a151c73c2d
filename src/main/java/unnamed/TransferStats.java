/*
 * Two static int counters shared across the app, with no logic.
 */
package unnamed;

public final class TransferStats {

    public static int totalBytes;
    public static int elapsedMillis;
}
