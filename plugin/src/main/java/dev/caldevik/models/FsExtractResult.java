package dev.caldevik.models;

import java.util.List;

/**
 * The answer to extract: counts, what was skipped, the top-level names it landed, and whether
 * the destination was created.
 */
public final class FsExtractResult {

    private String destination;
    private Long files;
    private Long directories;
    private Double bytes;
    private List<String> skipped;
    private List<String> topLevel;
    private Boolean created;

    public FsExtractResult(String destination, Long files, Long directories, Double bytes,
            List<String> skipped, List<String> topLevel, Boolean created) {
        this.destination = destination;
        this.files = files;
        this.directories = directories;
        this.bytes = bytes;
        this.skipped = skipped;
        this.topLevel = topLevel;
        this.created = created;
    }
}
