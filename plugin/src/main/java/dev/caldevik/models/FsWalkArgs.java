/*
 * Describes one bounded walk, used on its own or nested in a grep request. Boxed fields can arrive
 * null; the two lists start as empty lists, so a fresh object never returns null for them.
 */
package dev.caldevik.models;

import java.util.ArrayList;
import java.util.List;

/**
 * walk: a bounded breadth-first walk from {@code root}. Patterns are regular expressions matched
 * against whole paths; {@code maxDepth} and {@code bulkThreshold} are off when null.
 */
public final class FsWalkArgs {

    private String root;
    private String include;
    private List<String> exclude = new ArrayList<>();
    private Boolean includeAbsolute;
    private Boolean anyExtension;
    private Boolean includeDirectories;
    private Long maxDepth;
    /**
     * As FsBulkDir records, a folder holding more readable files than this is reported with its
     * count and not walked.
     */
    private Long bulkThreshold;
    private Long limit;
    private Long dirBudget;
    private List<String> textExtensions = new ArrayList<>();
    /**
     * The same two trash settings appear on FsExtractArgs, so walk and extract take the recycle
     * bin location in the same form.
     */
    private String trashRoot;
    private String legacyTrashName;
    /**
     * Separate from the deadline on FsGrepArgs; a grep carries both, and FsGrepResult has one stop
     * reason for the walk and one for the reading.
     */
    private Long deadlineMs;

    public FsWalkArgs() {
    }

    public String getRoot() {
        return root;
    }

    public String getInclude() {
        return include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public Boolean getIncludeAbsolute() {
        return includeAbsolute;
    }

    public Boolean getAnyExtension() {
        return anyExtension;
    }

    public Boolean getIncludeDirectories() {
        return includeDirectories;
    }

    public Long getMaxDepth() {
        return maxDepth;
    }

    public Long getBulkThreshold() {
        return bulkThreshold;
    }

    public Long getLimit() {
        return limit;
    }

    public Long getDirBudget() {
        return dirBudget;
    }

    public List<String> getTextExtensions() {
        return textExtensions;
    }

    public String getTrashRoot() {
        return trashRoot;
    }

    public String getLegacyTrashName() {
        return legacyTrashName;
    }

    public Long getDeadlineMs() {
        return deadlineMs;
    }
}
