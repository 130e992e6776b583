/*
 * Runs the shared rotation, pruning and status tests against the JBoss LogManager handler, and
 * adds tests for month periods and bad settings. Each configure call builds a fresh LogContext
 * from logging.properties-style keys and keeps the handler it creates. The log methods send
 * records through that context's "test" logger. The remaining overrides pass straight to the kept
 * handler.
 */
package com.jaltatia.logging.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.ErrorManager;
import java.util.logging.Level;

import org.jboss.logmanager.ExtLogRecord;
import org.jboss.logmanager.LogContext;
import org.jboss.logmanager.PropertyConfigurator;
import org.junit.After;
import org.junit.Test;

import com.jaltatia.logging.PeriodicRetentionFileTestBase;

public class JaltatiaPeriodicRetentionFileHandlerTest extends PeriodicRetentionFileTestBase {

    private LogContext context;
    private JaltatiaPeriodicRetentionFileHandler handler;

    /**
     * Closes the context left by the last configure in a test, so the next test starts without it.
     */
    @After
    public void closeContext() throws Exception {
        if (context != null) context.close();
    }

    /** Configures a new log context the way logging.properties does; fileName comes last. */
    @Override
    protected void configure(final String... settings) throws Exception {
        final Properties p = new Properties();
        p.setProperty("logger.level", "INFO");
        p.setProperty("logger.handlers", "FILE");
        p.setProperty("handler.FILE", JaltatiaPeriodicRetentionFileHandler.class.getName());
        p.setProperty("handler.FILE.formatter", "PATTERN");
        p.setProperty("formatter.PATTERN", "org.jboss.logmanager.formatters.PatternFormatter");
        p.setProperty("formatter.PATTERN.properties", "pattern");
        p.setProperty("formatter.PATTERN.pattern", "%s%n");
        // The settings arrive as name/value pairs, so an odd count makes settings[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        String names = "";
        for (int i = 0; i < settings.length; i += 2) {
            names += settings[i] + ",";
            p.setProperty("handler.FILE." + settings[i], settings[i + 1]);
        }
        // The order of names in handler.FILE.properties is the order in which the configurator
        // applies them. For example, ("rotateSize", "21") gives "rotateSize,fileName".
        p.setProperty("handler.FILE.properties", names + "fileName");
        p.setProperty("handler.FILE.fileName", log().getPath());
        // Any earlier context is closed before the new one is built. The rotateOnBoot test calls
        // configure twice on the same app.log.
        if (context != null) context.close();
        context = LogContext.create();
        new PropertyConfigurator(context).configure(p);
        // FILE is the only handler listed for the root logger, so it is the first entry.
        handler = (JaltatiaPeriodicRetentionFileHandler) context.getLogger("").getHandlers()[0];
    }

    @Override
    protected void log(final String message) {
        context.getLogger("test").info(message);
    }

    @Override
    protected void log(final String message, final long millis) {
        // The record is built by hand so its time can be set, which lets period rollover be tested
        // without waiting for the clock.
        final ExtLogRecord record = new ExtLogRecord(Level.INFO, message, getClass().getName());
        record.setMillis(millis);
        context.getLogger("test").log(record);
    }

    /** The handler counts the bytes written (11 a record) plus the pending message's 10 characters. */
    @Override
    protected String twoRecordsSize() {
        // For the first record the count is 0 + 10 = 10, which stays below 21. For the second it
        // is 11 + 10 = 21, which reaches 21, so rotation happens before the second record is
        // written.
        return "21";
    }

    @Override
    protected void rollOver() {
        handler.rollOver();
    }

    @Override
    protected void clearAllLogFiles(final File file) {
        handler.clearAllLogFiles(file);
    }

    @Override
    protected String status() {
        return handler.toString();
    }

    @Override
    protected int logCount(final File file) {
        return handler.getLogCount(file);
    }

    @Override
    protected long totalRetentionSize(final File file) {
        return handler.getTotalRetentionSize(file);
    }

    @Test
    public void monthPeriodStartsOnTheFirstForRolloverAndPruning() throws Exception {
        // Noon on the last day before last month is older than one whole month, so it is pruned.
        final ZonedDateTime thisMonth = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
        write("app.log", "", 0);
        // The age is measured from now, so the file's time lands at noon on the last day of the
        // month before last.
        write("app.log.old", "x", System.currentTimeMillis() - thisMonth.minusMonths(1).minusHours(12).toInstant().toEpochMilli());
        configure("timeZone", "UTC", "rotatePeriod", ".yyyy-MM", "maxRetentionTime", "1");
        // The old file is pruned during configure, so no rotated file remains.
        assertEquals(0, rotated().length);

        log("first");
        // December 2100 is a later month than the one app.log started in, so this record rotates
        // the file.
        log("a", Instant.parse("2100-12-30T10:00:00Z").toEpochMilli());
        // Same month as "a", so there is no second rotation yet.
        log("b", Instant.parse("2100-12-30T11:00:00Z").toEpochMilli());
        assertEquals(1, rotated().length);
        // January 2101 begins a new month, which rotates the file again.
        log("c", Instant.parse("2101-01-01T00:30:00Z").toEpochMilli());
        assertEquals(2, rotated().length);
        assertEquals("c\n", read(log()));
    }

    @Test
    public void reportsAndRejectsBadSettings() {
        final List<String> errors = new ArrayList<>();
        // The handler is built directly, without a context, so errors reach only this collecting
        // ErrorManager.
        handler = new JaltatiaPeriodicRetentionFileHandler();
        handler.setErrorManager(new ErrorManager() {
            @Override
            public void error(final String msg, final Exception ex, final int code) {
                errors.add(msg);
            }
        });
        // An unreadable size falls back to the default the setter passes: the current value plus one.
        final long rotationSize = handler.getRotationSize();
        handler.setRotateSize("10 MB");
        assertEquals(rotationSize + 1, handler.getRotationSize());
        final long retentionSize = handler.getMaximumRetentionSize();
        handler.setMaxRetentionSize("x");
        assertEquals(retentionSize + 1, handler.getMaximumRetentionSize());
        assertEquals(2, errors.size());
        // The error message carries the rejected text in brackets.
        assertTrue(errors.get(0), errors.get(0).contains("[10 MB]"));

        handler.setRotateSize("512kb");
        // 512 × 1024 = 524288, and the unit is read regardless of case.
        assertEquals(524288, handler.getRotationSize());
        handler.setMaxRetentionSize("2GB");
        // 2 × 1024³ = 2147483648, which is beyond int range and so needs a long.
        assertEquals(2147483648L, handler.getMaximumRetentionSize());

        assertThrows(IllegalArgumentException.class, () -> handler.setRotatePeriod(".HH-mm-ss"));
        // The quoted '.s' is literal text, which leaves yyyy as the only time letter, so the
        // period is a year.
        handler.setRotatePeriod("'.s'yyyy");
        assertEquals(JaltatiaPeriodicRetentionFileHandler.Period.YEAR, handler.getCalculatedRotatePeriod());
    }
}
