package gr.quaribex.app.utaxi;

/**
 * Static flags shared across the app.
 */
public class DebugFlags {
    public static boolean showMonitoring = true;
    /**
     * OptionsPagerAdapter reads this only in its constructor, so later changes affect only new
     * adapters.
     */
    public static boolean showAllPages = true;
    public static boolean legacyMode = false;
}
