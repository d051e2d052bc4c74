package org.valvino.skript;

/**
 * Watches a stream of TPS samples and decides when the event should fire. An instance fires once on
 * the first sample below the threshold, and it fires again only after the TPS climbs back to a full
 * point above the threshold and then drops below it a second time. Without that, every sample taken
 * while the server stays low would fire the event.
 */
public final class TpsGate {
    public static final double DEFAULT_THRESHOLD = 15.0;
    public static final double RECOVERY = 1.0;

    private final double threshold;
    /**
     * The gate starts out not low, so the very first sample below the threshold fires.
     */
    private boolean low;

    public TpsGate(double threshold) {
        this.threshold = threshold;
    }

    /** Observes one sample; returns true when this sample is the drop that fires the event. */
    public boolean drops(double tps) {
        // With a threshold of 15, a sample of 14.8 fires and 15.5 keeps the gate low. A sample of
        // 16.0 re-arms it, and 14.9 then fires again.
        if (!low && tps < threshold) {
            low = true;
            return true;
        }
        // TPS has recovered a full point above the threshold: re-arm for the next real drop.
        if (low && tps >= threshold + RECOVERY) {
            low = false;
        }
        return false;
    }
}
