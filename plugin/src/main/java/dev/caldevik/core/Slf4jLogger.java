package dev.caldevik.core;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A java.util.logging Logger that hands every record to an SLF4J logger at the matching level, so
 * the core logs through the platform's own logger.
 */
public final class Slf4jLogger extends Logger {

    private final org.slf4j.Logger target;

    public Slf4jLogger(org.slf4j.Logger target) {
        super(target.getName(), null);
        this.target = target;
        // Every level is passed on; the SLF4J side decides what is shown.
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        int level = record.getLevel().intValue();
        String message = record.getMessage();
        Throwable thrown = record.getThrown();
        if (level >= Level.SEVERE.intValue()) {
            target.error(message, thrown);
        } else if (level >= Level.WARNING.intValue()) {
            target.warn(message, thrown);
        } else if (level >= Level.INFO.intValue()) {
            target.info(message, thrown);
        } else if (level >= Level.FINE.intValue()) {
            target.debug(message, thrown);
        } else {
            target.trace(message, thrown);
        }
    }
}
