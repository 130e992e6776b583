/*
 * Runs the shared tests against the log4j appender and adds a bad-settings test that reads log4j's
 * internal error output from standard error. Each configure resets log4j and applies
 * log4j.properties-style keys to the root logger. It then keeps appender F for the methods that
 * call it directly.
 */
package com.jaltatia.logging.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

import com.jaltatia.logging.PeriodicRetentionFileTestBase;

public class JaltatiaPeriodicRetentionFileAppenderTest extends PeriodicRetentionFileTestBase {

    private JaltatiaPeriodicRetentionFileAppender appender;

    /**
     * Resets log4j after each test so the appender and its file are not carried into the next
     * test.
     */
    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    /** Configures log4j the way log4j.properties does, with capitalized setting names. */
    @Override
    protected void configure(final String... settings) {
        LogManager.resetConfiguration();
        final Properties p = new Properties();
        p.setProperty("log4j.rootLogger", "INFO, F");
        p.setProperty("log4j.appender.F", JaltatiaPeriodicRetentionFileAppender.class.getName());
        p.setProperty("log4j.appender.F.File", log().getPath());
        p.setProperty("log4j.appender.F.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.F.layout.ConversionPattern", "%m%n");
        for (int i = 0; i < settings.length; i += 2) {
            // The first letter of each setting name is upper-cased to form the key log4j matches
            // to the appender's setter. For example, rotateSize becomes
            // log4j.appender.F.RotateSize.
            p.setProperty("log4j.appender.F." + Character.toUpperCase(settings[i].charAt(0)) + settings[i].substring(1), settings[i + 1]);
        }
        PropertyConfigurator.configure(p);
        // The appender is looked up by the name F given in log4j.rootLogger.
        appender = (JaltatiaPeriodicRetentionFileAppender) Logger.getRootLogger().getAppender("F");
    }

    @Override
    protected void log(final String message) {
        Logger.getLogger("test").info(message);
    }

    @Override
    protected void log(final String message, final long millis) {
        final Logger logger = Logger.getLogger("test");
        // callAppenders hands the event to the appenders directly, and the event carries the
        // chosen millis as its timestamp.
        logger.callAppenders(new LoggingEvent(Logger.class.getName(), logger, millis, Level.INFO, message, null));
    }

    /** The appender counts the characters written (11 a record) plus the pending record's 11. */
    @Override
    protected String twoRecordsSize() {
        // After the first record the count is 11. The second record's 11 characters bring it to
        // 22, which reaches rotateSize and rotates before the write.
        return "22";
    }

    @Override
    protected void rollOver() {
        appender.rollOver();
    }

    @Override
    protected void clearAllLogFiles(final File file) {
        appender.clearAllLogFiles(file);
    }

    @Override
    protected String status() {
        return appender.toString();
    }

    @Override
    protected int logCount(final File file) {
        return appender.getLogCount(file);
    }

    @Override
    protected long totalRetentionSize(final File file) {
        return appender.getTotalRetentionSize(file);
    }

    @Test
    public void reportsAndRejectsBadSettings() {
        // Configure runs first because the appender field is only set there.
        configure();
        final PrintStream stderr = System.err;
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // log4j writes conversion errors to System.err, so they are captured here. The finally
        // block restores the real stream even if a setter throws.
        System.setErr(new PrintStream(errors, true));
        // An unreadable size falls back to the default the setter passes: the current value plus one.
        final long rotationSize = appender.getRotationSize();
        final long retentionSize = appender.getMaximumRetentionSize();
        try {
            appender.setRotateSize("10 MB");
            appender.setMaxRetentionSize("x");
        } finally {
            System.setErr(stderr);
        }
        assertEquals(rotationSize + 1, appender.getRotationSize());
        assertEquals(retentionSize + 1, appender.getMaximumRetentionSize());
        // "log4j:ERROR" is the prefix log4j puts on its internal error messages, and the bad value
        // appears in brackets.
        assertTrue(errors.toString(), errors.toString().contains("log4j:ERROR convertToFileSize: [10 MB]"));
        assertTrue(errors.toString(), errors.toString().contains("log4j:ERROR convertToFileSize: [x]"));

        appender.setRotateSize("512kb");
        // 512 × 1024 = 524288.
        assertEquals(524288, appender.getRotationSize());
        appender.setMaxRetentionSize("2GB");
        // 2 × 1024³ = 2147483648.
        assertEquals(2147483648L, appender.getMaximumRetentionSize());

        assertThrows(IllegalArgumentException.class, () -> appender.setRotatePeriod(".HH-mm-ss"));
        // '.s' is quoted literal text, so yyyy alone decides the period, which is YEAR.
        appender.setRotatePeriod("'.s'yyyy");
        assertEquals(JaltatiaPeriodicRetentionFileAppender.Period.YEAR, appender.getCalculatedRotatePeriod());
    }
}
