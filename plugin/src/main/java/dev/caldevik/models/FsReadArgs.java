package dev.caldevik.models;

/**
 * read: a file up to {@code maxBytes}; inline up to {@code inlineMax}, larger ones uploaded to
 * {@code ticketPath}.
 */
public final class FsReadArgs {

    private String path;
    private Long maxBytes;
    private Long inlineMax;
    private String ticketPath;

    public FsReadArgs() {
    }

    public String getPath() {
        return path;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }

    public Long getInlineMax() {
        return inlineMax;
    }

    public String getTicketPath() {
        return ticketPath;
    }
}
