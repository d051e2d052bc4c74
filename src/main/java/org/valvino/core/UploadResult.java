package org.valvino.core;

/** What valvino answers for a shared log. */
public final class UploadResult {
    public final String id;
    public final String url;
    public final String raw;
    /** How many lines are warnings or errors; -1 when valvino did not count them. */
    public final int problemCount;

    public UploadResult(String id, String url, String raw, int problemCount) {
        this.id = id;
        this.url = url;
        this.raw = raw;
        this.problemCount = problemCount;
    }
}
