/*
 * Checks that LogOutputStream turns the text written to it into one logger call per line at the
 * configured level. It decodes UTF-8, accepts both CRLF and LF line ends, and sends an unfinished
 * last line only when the stream closes.
 */
package com.company.product.services.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class LogOutputStreamTest {

	@Test
	void eachLineGoesToTheLoggerAtTheLevel() {
		List<String> lines = new ArrayList<>();
		// The proxy records every Logger call as "<method>:<first argument>", so the level shows
		// as the method name, here warn.
		Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
				(proxy, method, args) -> {
					lines.add(method.getName() + ":" + args[0]);
					return null;
				});

		try (PrintStream out = new PrintStream(new LogOutputStream(logger, Level.WARN), true, StandardCharsets.UTF_8)) {
			out.print("first\r\nsecond caf\u00e9\n");
			out.print("unfinished");
			out.flush();
			// flush does not emit "unfinished"; only the close at the end of the try does, which
			// is why it is checked afterwards.
			assertEquals(List.of("warn:first", "warn:second caf\u00e9"), lines);
		}
		assertEquals("warn:unfinished", lines.get(2));
	}
}
