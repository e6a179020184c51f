package dev.caldevik.models;

/**
 * extract: unpack an archive into a destination, within an entry and an expanded-byte limit.
 * Into an existing folder it merges, keeping what is there unless {@code overwrite}.
 */
public final class FsExtractArgs {

    /** The archive formats extract can open. */
    public enum Format {
        ZIP, TAR, TAR_GZ, GZ
    }

    private String archive;
    private String destination;
    private Format format;
    private Boolean overwrite;
    private Long maxEntries;
    private Long maxBytes;
    private String trashRoot;
    private String legacyTrashName;

    public FsExtractArgs() {
    }

    public String getArchive() {
        return archive;
    }

    public String getDestination() {
        return destination;
    }

    public Format getFormat() {
        return format;
    }

    public Boolean getOverwrite() {
        return overwrite;
    }

    public Long getMaxEntries() {
        return maxEntries;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }

    public String getTrashRoot() {
        return trashRoot;
    }

    public String getLegacyTrashName() {
        return legacyTrashName;
    }
}
