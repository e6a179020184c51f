package dev.caldevik.models;

/**
 * rename: from one path to another that must not exist.
 */
public final class FsRenameArgs {

    private String from;
    private String to;
    private Boolean mkdirs;

    public FsRenameArgs() {
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Boolean getMkdirs() {
        return mkdirs;
    }
}
