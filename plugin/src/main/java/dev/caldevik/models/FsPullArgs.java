package dev.caldevik.models;

/**
 * pull: download a ticket's {@code size} bytes into a file, with the same digest and
 * preconditions as write.
 */
public final class FsPullArgs {

    private String path;
    private String ticketPath;
    private Long size;
    private String sha256;
    private String expectSha256;
    private Boolean expectAbsent;
    private Boolean mkdirs;

    public FsPullArgs() {
    }

    public String getPath() {
        return path;
    }

    public String getTicketPath() {
        return ticketPath;
    }

    public Long getSize() {
        return size;
    }

    public String getSha256() {
        return sha256;
    }

    public String getExpectSha256() {
        return expectSha256;
    }

    public Boolean getExpectAbsent() {
        return expectAbsent;
    }

    public Boolean getMkdirs() {
        return mkdirs;
    }
}
