package com.jaltatia.logging.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;

import org.jboss.logmanager.ExtLogRecord;
import org.jboss.logmanager.LogContext;
import org.jboss.logmanager.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JaltatiaPeriodicRetentionFileHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LogContext context;

    @After
    public void closeContext() throws Exception {
        if (context != null) context.close();
    }

    /** Configures a new log context the way logging.properties does; fileName comes last. */
    private JaltatiaPeriodicRetentionFileHandler configure(final String... settings) throws Exception {
        final Properties p = new Properties();
        p.setProperty("logger.level", "INFO");
        p.setProperty("logger.handlers", "FILE");
        p.setProperty("handler.FILE", JaltatiaPeriodicRetentionFileHandler.class.getName());
        p.setProperty("handler.FILE.formatter", "PATTERN");
        p.setProperty("formatter.PATTERN", "org.jboss.logmanager.formatters.PatternFormatter");
        p.setProperty("formatter.PATTERN.properties", "pattern");
        p.setProperty("formatter.PATTERN.pattern", "%s%n");
        String names = "";
        for (int i = 0; i < settings.length; i += 2) {
            names += settings[i] + ",";
            p.setProperty("handler.FILE." + settings[i], settings[i + 1]);
        }
        p.setProperty("handler.FILE.properties", names + "fileName");
        p.setProperty("handler.FILE.fileName", log().getPath());
        if (context != null) context.close();
        context = LogContext.create();
        new PropertyConfigurator(context).configure(p);
        return (JaltatiaPeriodicRetentionFileHandler) context.getLogger("").getHandlers()[0];
    }

    private File log() {
        return new File(tmp.getRoot(), "app.log");
    }

    private void log(final String message, final long millis) {
        final ExtLogRecord record = new ExtLogRecord(Level.INFO, message, getClass().getName());
        record.setMillis(millis);
        context.getLogger("test").log(record);
    }

    private String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Names of the rotated files, sorted. */
    private String[] rotated() {
        final String[] names = tmp.getRoot().list((dir, name) -> name.startsWith("app.log."));
        Arrays.sort(names);
        return names;
    }

    @Test
    public void writesRecordsToTheConfiguredFile() throws Exception {
        configure();
        context.getLogger("test").info("hello");
        context.getLogger("test").info("world");
        assertEquals("hello\nworld\n", read(log()));
    }

    @Test
    public void rotatesBySizeWhenTheNextRecordWouldReachRotateSize() throws Exception {
        // Each record is 10 characters and 11 bytes with its line end.
        configure("rotateSize", "21");
        context.getLogger("test").info("0123456789");
        assertEquals(0, rotated().length);
        context.getLogger("test").info("abcdefghij");
        assertEquals(1, rotated().length);
        assertTrue(rotated()[0], rotated()[0].matches("app\\.log\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d{3}"));
        assertEquals("0123456789\n", read(new File(tmp.getRoot(), rotated()[0])));
        context.getLogger("test").info("next");
        assertEquals("abcdefghij\nnext\n", read(log()));
    }

    @Test
    public void monthPeriodRotatesOnceAtTheStartOfTheNextMonth() throws Exception {
        configure("timeZone", "UTC", "rotatePeriod", ".yyyy-MM");
        log("first", System.currentTimeMillis());
        log("a", Instant.parse("2100-12-30T10:00:00Z").toEpochMilli());
        log("b", Instant.parse("2100-12-30T11:00:00Z").toEpochMilli());
        assertEquals(1, rotated().length);
        log("c", Instant.parse("2101-01-01T00:30:00Z").toEpochMilli());
        assertEquals(2, rotated().length);
        assertEquals("c\n", read(log()));
    }
}
