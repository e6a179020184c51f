package dev.caldevik.models;

/**
 * push: upload a file of at most {@code maxBytes} to a ticket.
 */
public final class FsPushArgs {

    private String path;
    private String ticketPath;
    private Long maxBytes;

    public FsPushArgs() {
    }

    public String getPath() {
        return path;
    }

    public String getTicketPath() {
        return ticketPath;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }
}
