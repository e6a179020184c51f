/*
 * Carries one grep request: the nested walk picks the files, the pattern and its flags decide what
 * matches, and the remaining numbers cap reading, rendering and time. Every field is a boxed type
 * read only through its getter, so any value can be null and the reader must choose its own
 * default.
 */
package dev.caldevik.models;

/**
 * grep: the walk that finds the files, the pattern, how matches are shown, and the budgets.
 */
public final class FsGrepArgs {

    /** CONTENT renders the matching lines with their context; anything else only counts. */
    public enum OutputMode {
        CONTENT
    }

    /**
     * The walk's own limit, budgets and deadline still apply to finding the files; the fields
     * further down bound the grep itself.
     */
    private FsWalkArgs walk;
    private String pattern;
    private Boolean caseInsensitive;
    private Boolean multiline;
    private OutputMode outputMode;
    private Boolean stripColors;
    private Long before;
    private Long after;
    private Long skip;
    private Long matchLimit;
    private Long maxLineChars;
    /**
     * maxOutputBytes limits the rendered output, while byteBudget and fileBudget limit the reading
     * itself.
     */
    private Long maxOutputBytes;
    private Long byteBudget;
    private Long fileBudget;
    private Long deadlineMs;

    public FsGrepArgs() {
    }

    public FsWalkArgs getWalk() {
        return walk;
    }

    public String getPattern() {
        return pattern;
    }

    public Boolean getCaseInsensitive() {
        return caseInsensitive;
    }

    public Boolean getMultiline() {
        return multiline;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }

    public Boolean getStripColors() {
        return stripColors;
    }

    public Long getBefore() {
        return before;
    }

    public Long getAfter() {
        return after;
    }

    public Long getSkip() {
        return skip;
    }

    public Long getMatchLimit() {
        return matchLimit;
    }

    public Long getMaxLineChars() {
        return maxLineChars;
    }

    public Long getMaxOutputBytes() {
        return maxOutputBytes;
    }

    public Long getByteBudget() {
        return byteBudget;
    }

    public Long getFileBudget() {
        return fileBudget;
    }

    public Long getDeadlineMs() {
        return deadlineMs;
    }
}
