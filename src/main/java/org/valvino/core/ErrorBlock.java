package org.valvino.core;

/** An error as it stands in the server log: its ERROR line (the summary) and the lines after it. */
public final class ErrorBlock {
    /** All the lines, each ending in a newline. */
    public final String text;
    public final String summary;

    public ErrorBlock(String text, String summary) {
        this.text = text;
        this.summary = summary;
    }
}
