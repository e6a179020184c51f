package dev.caldevik.models;

import java.util.List;

/**
 * What a walk left out for one reason: how many, and a few examples.
 */
public final class FsSkipped {

    /** Why a walk left something out. */
    public enum Reason {
        DEADLINE, DIR_BUDGET, FILE_BUDGET, NOT_TEXT
    }

    private Reason reason;
    private Long count;
    private List<String> examples;

    public FsSkipped(Reason reason, Long count, List<String> examples) {
        this.reason = reason;
        this.count = count;
        this.examples = examples;
    }

    public Reason getReason() {
        return reason;
    }
}
