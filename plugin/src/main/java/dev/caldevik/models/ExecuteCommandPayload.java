package dev.caldevik.models;

/**
 * An EXECUTE_COMMAND request: the command line, whether to run it as the console, and how
 * long to collect its output (seconds; null for the default).
 */
public final class ExecuteCommandPayload {

    private String command;
    private Boolean runAsConsole;
    private Double captureSeconds;

    public ExecuteCommandPayload() {
    }

    public String getCommand() {
        return command;
    }

    public Boolean getRunAsConsole() {
        return runAsConsole;
    }

    public Double getCaptureSeconds() {
        return captureSeconds;
    }
}
