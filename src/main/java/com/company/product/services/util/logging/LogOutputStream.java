package com.company.product.services.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;

/**
 * Writes each line (UTF-8, ended by "\n" or "\r\n") to the logger at the given level; close()
 * writes an unfinished last line. Levels other than ERROR, WARN, INFO, DEBUG log at trace.
 */
public class LogOutputStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LogOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            writeLine();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void close() {
        if (line.size() > 0) {
            writeLine();
        }
    }

    private void writeLine() {
        String text = line.toString(StandardCharsets.UTF_8);
        line.reset();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (Level.ERROR == level) logger.error(text);
        else if (Level.WARN == level) logger.warn(text);
        else if (Level.INFO == level) logger.info(text);
        else if (Level.DEBUG == level) logger.debug(text);
        else logger.trace(text);
    }
}
