package dev.caldevik.models;

/**
 * write: {@code size} bytes, inline as base64 or from {@code ticketPath}, with their digest and
 * the preconditions on what is there now.
 */
public final class FsWriteArgs {

    private String path;
    private Long size;
    private String base64;
    private String ticketPath;
    private String sha256;
    private String expectSha256;
    private Boolean expectAbsent;
    private Boolean mkdirs;

    public FsWriteArgs() {
    }

    public String getPath() {
        return path;
    }

    public Long getSize() {
        return size;
    }

    public String getBase64() {
        return base64;
    }

    public String getTicketPath() {
        return ticketPath;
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
