package com.jaltatia.logging.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JaltatiaPeriodicRetentionFileAppenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    /** Configures log4j the way log4j.properties does, with the given appender settings. */
    private JaltatiaPeriodicRetentionFileAppender configure(final String... settings) {
        LogManager.resetConfiguration();
        final Properties p = new Properties();
        p.setProperty("log4j.rootLogger", "INFO, F");
        p.setProperty("log4j.appender.F", JaltatiaPeriodicRetentionFileAppender.class.getName());
        p.setProperty("log4j.appender.F.File", log().getPath());
        p.setProperty("log4j.appender.F.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.F.layout.ConversionPattern", "%m%n");
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty("log4j.appender.F." + settings[i], settings[i + 1]);
        }
        PropertyConfigurator.configure(p);
        return (JaltatiaPeriodicRetentionFileAppender) Logger.getRootLogger().getAppender("F");
    }

    private File log() {
        return new File(tmp.getRoot(), "app.log");
    }

    private void log(final String message, final long millis) {
        final Logger logger = Logger.getLogger("test");
        logger.callAppenders(new LoggingEvent(Logger.class.getName(), logger, millis, Level.INFO, message, null));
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
        Logger.getLogger("test").info("hello");
        Logger.getLogger("test").info("world");
        assertEquals("hello\nworld\n", read(log()));
    }

    @Test
    public void rotatesBySizeWhenTheNextRecordWouldReachRotateSize() throws Exception {
        // Each record is 11 characters with its line end.
        configure("RotateSize", "22");
        Logger.getLogger("test").info("0123456789");
        assertEquals(0, rotated().length);
        Logger.getLogger("test").info("abcdefghij");
        assertEquals(1, rotated().length);
        assertTrue(rotated()[0], rotated()[0].matches("app\\.log\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d{3}"));
        assertEquals("0123456789\n", read(new File(tmp.getRoot(), rotated()[0])));
        Logger.getLogger("test").info("next");
        assertEquals("abcdefghij\nnext\n", read(log()));
    }
}
