package com.jaltatia.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that both plug-ins share, each run through the plug-in's host on app.log in a
 * temporary folder. A subclass joins its plug-in to its host.
 */
public abstract class PeriodicRetentionFileTestBase {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Configures the host with these setting names and values (file name last) and keeps the plug-in. */
    protected abstract void configure(String... settings) throws Exception;

    /** Logs a record through the host's logger as a program does. */
    protected abstract void log(String message);

    /** Logs a record with this time through the host's logger. */
    protected abstract void log(String message, long millis);

    /** The rotateSize that the second of two 10-character records reaches, as the plug-in counts. */
    protected abstract String twoRecordsSize();

    protected abstract void rollOver();

    protected abstract void clearAllLogFiles(File file);

    protected abstract String status();

    protected abstract int logCount(File file);

    protected abstract long totalRetentionSize(File file);

    protected File log() {
        return file("app.log");
    }

    protected File file(final String name) {
        return new File(tmp.getRoot(), name);
    }

    /** Writes a file in the folder and sets its last modified time that far back. */
    protected void write(final String name, final String content, final long age) throws IOException {
        Files.write(file(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        file(name).setLastModified(System.currentTimeMillis() - age);
    }

    protected String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The number of records in a file, one a line. */
    private long records(final File file) throws IOException {
        return read(file).chars().filter(c -> c == '\n').count();
    }

    /** Names of the other files that share app.log's name, sorted. */
    protected String[] rotated() {
        final String[] names = tmp.getRoot().list((dir, name) -> name.startsWith("app.log."));
        Arrays.sort(names);
        return names;
    }

    /** Names of every file in the folder, sorted. */
    private String[] all() {
        final String[] names = tmp.getRoot().list();
        Arrays.sort(names);
        return names;
    }

    /** The start of tomorrow in the default time zone. */
    private long tomorrow() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    @Test
    public void writesRecordsToTheConfiguredFile() throws Exception {
        configure();
        log("hello");
        log("world");
        assertEquals("hello\nworld\n", read(log()));
        // A record without a message is written too, in the host's form for it.
        log(null);
        assertEquals(3, records(log()));
    }

    @Test
    public void rotatesBySizeWhenTheNextRecordWouldReachRotateSize() throws Exception {
        configure("rotateSize", twoRecordsSize());
        log("0123456789");
        assertEquals(0, rotated().length);
        log("abcdefghij");
        assertEquals(1, rotated().length);
        assertTrue(rotated()[0], rotated()[0].matches("app\\.log\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d{3}"));
        assertEquals("0123456789\n", read(file(rotated()[0])));
        log("next");
        assertEquals("abcdefghij\nnext\n", read(log()));
    }

    @Test
    public void rotatesWhenARecordReachesTheNextPeriod() throws Exception {
        configure();
        log("first");
        log("last of today", tomorrow() - 1);
        assertEquals(0, rotated().length);
        log("tomorrow", tomorrow());
        log("tomorrow too", tomorrow() + 1);
        assertEquals(1, rotated().length);
        // The stamp is the time the file started.
        assertTrue(rotated()[0], rotated()[0].startsWith("app.log" + new SimpleDateFormat(".yyyy-MM-dd_").format(new Date())));
        assertEquals("first\nlast of today\n", read(file(rotated()[0])));
        assertEquals("tomorrow\ntomorrow too\n", read(log()));
    }

    @Test
    public void periodWithoutTimeLettersNeverRotatesByTime() throws Exception {
        configure("rotatePeriod", "'.keep'");
        log("now");
        log("later", Instant.parse("2100-01-01T00:00:00Z").toEpochMilli());
        assertEquals(0, rotated().length);
        assertEquals("now\nlater\n", read(log()));
    }

    @Test
    public void rotatesANonEmptyFileOnBootOnlyWhenRotateOnBoot() throws Exception {
        write("app.log", "old\n", 0);
        configure("rotateOnBoot", "false");
        log("new");
        assertEquals(0, rotated().length);
        assertEquals("old\nnew\n", read(log()));

        configure("rotateOnBoot", "true");
        assertEquals(1, rotated().length);
        assertEquals("old\nnew\n", read(file(rotated()[0])));
        log("boot");
        assertEquals("boot\n", read(log()));
    }

    @Test
    public void prunesByAgeThenOldestBySizeUnlessPruneLogsIsFalse() throws Exception {
        final String[][] cases = {
            {"false", "15", "app.log app.log.expired app.log.newer app.log.older other.log"},
            {"true", "100", "app.log app.log.newer app.log.older other.log"},
            {"true", "15", "app.log app.log.newer other.log"}};
        for (final String[] c : cases) {
            write("app.log", "", 0);
            write("app.log.expired", "x", 5 * DAY);
            write("app.log.older", "0123456789", 2 * DAY);
            write("app.log.newer", "0123456789", DAY);
            write("other.log", "x", 5 * DAY);
            configure("pruneLogs", c[0], "maxRetentionTime", "3", "maxRetentionSize", c[1]);
            assertEquals(c[2], String.join(" ", all()));
        }
    }

    @Test
    public void rotateErrorAppendsOrStartsAfreshAsAppendOnRotateErrorSays() throws Exception {
        // A folder that is not empty stands at the rotated name, so the rename fails.
        file("app.log.old").mkdir();
        write("app.log.old/keep", "x", 0);
        for (final String appendOnRotateError : new String[] {"true", "false"}) {
            write("app.log", "old\n", 0);
            configure("rotateSuffix", "'.old'", "rotateOnBoot", "false", "rotateSize", "5", "appendOnRotateError", appendOnRotateError);
            log("record");
            assertEquals(appendOnRotateError.equals("true") ? "old\nrecord\n" : "record\n", read(log()));
        }
    }

    @Test
    public void rollOverRotatesNowAndClearAllLogFilesDeletesThemAll() throws Exception {
        configure();
        log("a");
        rollOver();
        assertEquals(1, rotated().length);
        assertEquals("a\n", read(file(rotated()[0])));
        log("b");
        clearAllLogFiles(log());
        assertArrayEquals(new String[] {"app.log"}, all());
        assertEquals(0, log().length());
        log("c");
        assertEquals("c\n", read(log()));

        // A rollOver while another thread logs loses no record.
        final Thread writer = new Thread(() -> {
            for (int i = 0; i < 5000; i++) log("record " + i);
        });
        writer.start();
        while (writer.isAlive()) {
            rollOver();
            Thread.sleep(1);
        }
        writer.join();
        long records = 0;
        for (final String name : all()) {
            records += records(file(name));
        }
        assertEquals(5001, records);
    }

    @Test
    public void reportsSettingsNextRolloverAndEachLogFile() throws Exception {
        write("app.log.1", "xyz", 0);
        configure("rotateSize", "1KB", "maxRetentionTime", "7");
        log("hello");
        final String status = status();
        assertTrue(status, status.contains("rotateSize=1024,"));
        assertTrue(status, status.contains("maxRetentionTime=7,"));
        assertTrue(status, status.contains("nextRollover=" + new Date(tomorrow()) + ","));
        for (final String name : all()) {
            assertTrue(status, status.contains(file(name).getPath() + ", size=" + file(name).length() + ","));
        }
        assertEquals(2, logCount(log()));
        assertEquals(file("app.log.1").length() + log().length(), totalRetentionSize(log()));
    }
}
