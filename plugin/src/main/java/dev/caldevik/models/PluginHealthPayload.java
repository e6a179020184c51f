package dev.caldevik.models;

/**
 * The periodic health beat: the server's load, and how busy the file service is.
 */
public final class PluginHealthPayload {

    /** The worst server load the file work met since the previous beat. */
    public enum Pressure {
        NONE, MODERATE, HIGH
    }

    private Double tps;
    private Double usedMemoryMb;
    private Double maxMemoryMb;
    private Long queuedOps;
    private Long activeTransfers;
    private Pressure pressure;

    public PluginHealthPayload(Double tps, Double usedMemoryMb, Double maxMemoryMb, Long queuedOps,
            Long activeTransfers, Pressure pressure) {
        this.tps = tps;
        this.usedMemoryMb = usedMemoryMb;
        this.maxMemoryMb = maxMemoryMb;
        this.queuedOps = queuedOps;
        this.activeTransfers = activeTransfers;
        this.pressure = pressure;
    }
}
