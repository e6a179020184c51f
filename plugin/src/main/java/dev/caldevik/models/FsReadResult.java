package dev.caldevik.models;

/**
 * The answer to read: the content inline as base64, or uploaded to the ticket, or only the
 * facts that say why neither happened.
 */
public final class FsReadResult {

    private Boolean exists;
    private Boolean directory;
    private Double size;
    private String sha256;
    private Boolean binary;
    private String base64;
    private Boolean tooLarge;
    private Boolean ticketRequired;
    private Boolean uploaded;

    public FsReadResult(Boolean exists, Boolean directory, Double size, String sha256, Boolean binary,
            String base64, Boolean tooLarge, Boolean ticketRequired, Boolean uploaded) {
        this.exists = exists;
        this.directory = directory;
        this.size = size;
        this.sha256 = sha256;
        this.binary = binary;
        this.base64 = base64;
        this.tooLarge = tooLarge;
        this.ticketRequired = ticketRequired;
        this.uploaded = uploaded;
    }
}
