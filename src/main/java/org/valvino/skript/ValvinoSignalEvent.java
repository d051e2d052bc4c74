package org.valvino.skript;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.valvino.core.UploadResult;

/**
 * A signal from valvino: connected, disconnected, a log shared, or a send failed.
 */
public final class ValvinoSignalEvent extends Event {

    /** The order the Skript syntax marks them in, so a parse mark is the index here. */
    public static final String[] KINDS = { "connected", "disconnected", "shared", "failed" };

    /**
     * One HandlerList is shared by every kind; Bukkit requires the same instance from both
     * accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String kind;
    private final UploadResult upload;
    private final String reason;

    /**
     * The kind must be one of KINDS, since the Skript event matches it with equals. Upload and
     * reason may be null.
     */
    public ValvinoSignalEvent(String kind, UploadResult upload, String reason) {
        this.kind = kind;
        this.upload = upload;
        this.reason = reason;
    }

    /** One of "connected", "disconnected", "shared" or "failed". */
    public String getKind() {
        return kind;
    }

    /** The result of the upload, for "shared". May be null. */
    public UploadResult getUpload() {
        return upload;
    }

    /** Why it failed, for "failed". May be null. */
    public String getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection, so its name and signature must stay as they
     * are.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
