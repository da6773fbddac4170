/*
 * OutputStream that buffers bytes until a line ends and then logs that line; write and close lock
 * the instance.
 */
package com.company.product.services.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;

/**
 * Writes each line (UTF-8, ended by "\n" or "\r\n") to the logger at the given level (see
 * AbstractAlerter.log); close() writes an unfinished last line.
 */
public class LogOutputStream extends OutputStream
	{
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LogOutputStream(Logger logger, Level level)
		{
		this.logger = logger;
		this.level = level;
		}

	@Override
	public synchronized void write(int b)
		{
		// Splitting on this byte keeps UTF-8 intact, since 0x0A never occurs inside a multi-byte
		// character, and decoding waits for the whole line.
		if (b == '\n')
			{
			writeLine();
			}
		else
			{
			line.write(b);
			}
		}

	@Override
	public synchronized void close()
		{
		if (line.size() > 0)
			{
			writeLine();
			}
		}

	private void writeLine()
		{
		String text = line.toString(StandardCharsets.UTF_8);
		// Reset before logging, so the buffer is empty even if the log call throws.
		line.reset();
		if (text.endsWith("\r"))
			{
			text = text.substring(0, text.length() - 1);
			}
		AbstractAlerter.log(logger, level, text);
		}
	}
