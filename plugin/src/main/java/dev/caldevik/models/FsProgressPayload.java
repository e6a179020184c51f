package dev.caldevik.models;

import java.util.List;

/**
 * A progress report of a pull or an extraction still running. The path lists cover only what
 * landed since the previous report, and are null when empty.
 */
public final class FsProgressPayload {

    private String requestId;
    private Long files;
    private Double bytes;
    private Long percent;
    private List<String> created;
    private List<FsReplaced> replaced;
    private List<String> kept;

    public FsProgressPayload(String requestId, Long files, Double bytes, Long percent,
            List<String> created, List<FsReplaced> replaced, List<String> kept) {
        this.requestId = requestId;
        this.files = files;
        this.bytes = bytes;
        this.percent = percent;
        this.created = created;
        this.replaced = replaced;
        this.kept = kept;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
