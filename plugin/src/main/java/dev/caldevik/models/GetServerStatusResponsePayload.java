/*
 * Carries one status snapshot for the request it answers: tick rate, player counts, memory in
 * megabytes and uptime in seconds.
 */
package dev.caldevik.models;

/**
 * The answer to GET_SERVER_STATUS_REQUEST. {@code tps} is null where the platform has no
 * tick loop.
 */
public final class GetServerStatusResponsePayload {

    private String requestId;
    /**
     * Boxed so it can be null, so code reading it must not unbox it without a check.
     */
    private Double tps;
    private Long onlinePlayers;
    private Long maxPlayers;
    private Double usedMemoryMb;
    private Double maxMemoryMb;
    private Double uptimeSeconds;

    public GetServerStatusResponsePayload(String requestId, Double tps, Long onlinePlayers,
            Long maxPlayers, Double usedMemoryMb, Double maxMemoryMb, Double uptimeSeconds) {
        this.requestId = requestId;
        this.tps = tps;
        this.onlinePlayers = onlinePlayers;
        this.maxPlayers = maxPlayers;
        this.usedMemoryMb = usedMemoryMb;
        this.maxMemoryMb = maxMemoryMb;
        this.uptimeSeconds = uptimeSeconds;
    }
}
