package com.jaltatia.logging.log4j;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * JaltatiaPeriodicRetentionFileAppender extends the log4j FileAppender class to add
 * rotation and retention of log files.
 * <p/>
 * The log file is rotated based on one or more of these conditions:
 * <p/>
 * <ul>
 * <li>the current size of the log file</li>
 * <li>an explicit rollover period</li>
 * <li>the application startup (boot)</li>
 * </ul>
 * <p/>
 * Rotated log files are renamed by appending a suffix generated from the rotateSuffix
 * date format, for example:
 * <p/>
 * <pre>
 *        /var/log/8881.log.2003-01-25_16-39-05-984
 * </pre>
 * <p/>
 * Log files sharing the base file name are pruned by age (maxRetentionTime) and by
 * total size (maxRetentionSize); the oldest files are deleted first.
 * <p/>
 * <pre>
 * Field name          Default value       Description
 * ----------          -------------       -----------
 * rotateOnBoot        true                Rotate a non-empty log file when the file is opened
 * rotateSize          "10MB"              Rotate the log file when size reaches this value
 * rotatePeriod        ".yyyy-MM-dd"       Rotate the log file at periodic intervals (specified by this property)
 * maxRetentionTime    30                  Retain only this many rotation periods of log files
 * maxRetentionSize    "100MB"             The maximum size in bytes that can be consumed by the log files
 * rotateSuffix        ".yyyy-MM-dd_HH-mm-ss-SSS"      Used to control the generated rolled over file name suffix
 * useTimestamp        true                Use the time of the log record to calculate rotation parameters
 * append              true                File append flag
 * pruneLogs           true                Prune log files by retention time and size
 * appendOnRotateError true                When true, log records are appended to the log file when a rotate error occurs.
 * </pre>
 * <p/>
 * <b>rotatePeriod</b>
 * <p/>
 * <pre>
 *     The smallest period named by the pattern letters is used:
 *     "m" minute, "H", "k", "h" or "K" hour, "a" half day, "d", "D", "F" or "E" day,
 *     "w" or "W" week, "M" month, "y" year. Quoted text is ignored.
 *     If the "S" or "s" character appears anywhere in the format, an IllegalArgumentException
 *     is thrown (rotating by second or millisecond is not supported).
 *     A format without any of these letters never rotates by time.
 *
 *     Examples:
 *        ".yyyy.MM.dd" ==> period = day
 *        ".yyyy.MM"    ==> period = month
 *        ""            ==> period = never
 *
 * rotateSize / maxRetentionSize
 *     A number of bytes, optionally followed by "KB", "MB" or "GB", e.g. "40KB".
 * </pre>
 */

public class JaltatiaPeriodicRetentionFileAppender extends FileAppender {

    /**
     * Constants run from the finest period to the coarsest, and min() compares by this declaration
     * order, so a lower ordinal means a finer period. Reordering them changes which pattern letter
     * wins in calcRotatePeriod. NEVER must stay last so that any letter found replaces it.
     */
    public enum Period {

        MINUTE,
        HOUR,
        HALF_DAY,
        DAY,
        WEEK,
        MONTH,
        YEAR,
        NEVER
    }

    /**
     * The default value for the rolloverSuffix (rotateSuffix) property.
     */
    private static final String DEFAULT_ROTATE_SUFFIX = ".yyyy-MM-dd_HH-mm-ss-SSS";
    /**
     * The default value for the rotateRollover (rotatePeriod) property.
     */
    private static final String DEFAULT_ROTATE_PERIOD = ".yyyy-MM-dd";
    /**
     * The default rollover size in bytes. The default file size is 10 megabytes.
     */
    private static final long DEFAULT_ROTATE_SIZE = 10 * 1024 * 1024;
    /**
     * The default value for the rotateOnBoot (rotateOnBoot) property.
     */
    private static final boolean DEFAULT_ROTATE_ON_BOOT = true;
    /**
     * The default maximum aggregate log file storage size. The default amount of disk space to use is 100 megabytes.
     */
    private static final long DEFAULT_MAX_RETENTION_SIZE = 100 * 1024 * 1024;
    /**
     * The default value for the maxRetentionTime (maxRetentionTime) property.
     */
    private static final int DEFAULT_MAX_RETENTION_TIME = 30;
    /**
     * The default value for the append property.
     */
    private static final boolean DEFAULT_FILE_APPEND = true;
    private static final boolean DEFAULT_USE_TIMESTAMP = true;
    private static final boolean DEFAULT_PRUNE_LOGS = true;
    private static final boolean DEFAULT_APPEND_ON_ROTATE_ERROR = true;
    // configuration attributes
    private String rotateSuffix = DEFAULT_ROTATE_SUFFIX;
    private String rotatePeriod = DEFAULT_ROTATE_PERIOD;
    private long rotationSize = DEFAULT_ROTATE_SIZE;
    private long maximumRetentionSize = DEFAULT_MAX_RETENTION_SIZE;
    private int maxRetentionTime = DEFAULT_MAX_RETENTION_TIME;
    private boolean rotateOnBoot = DEFAULT_ROTATE_ON_BOOT;
    private boolean useTimeStamp = DEFAULT_USE_TIMESTAMP;
    private boolean pruneLogs = DEFAULT_PRUNE_LOGS;
    private boolean appendOnRotateError = DEFAULT_APPEND_ON_ROTATE_ERROR;
    private Period calculatedRotatePeriod = Period.DAY;
    private long nextRollover = Long.MAX_VALUE;
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * The nextSuffix field holds the date stamp appendage that is used to rotate the log file.
     */
    private String nextSuffix;
    private long lastTotalRetentionSize = 0;
    private SimpleDateFormat rolloverSuffixDateFormat =
            new SimpleDateFormat(DEFAULT_ROTATE_SUFFIX);

    /**
     * The default constructor applies the default rotate period.
     */
    public JaltatiaPeriodicRetentionFileAppender() {
        // Sets calculatedRotatePeriod and nextRollover. Without this call, nextRollover would stay
        // at Long.MAX_VALUE and time rotation would never happen.
        setRotatePeriod(DEFAULT_ROTATE_PERIOD);
    }

    /**
     * Instantiate a <code>JaltatiaPeriodicRetentionFileAppender</code> and open the
     * file designated by <code>filename</code>. The opened filename will become the
     * ouput destination for this appender.
     */
    public JaltatiaPeriodicRetentionFileAppender(
            Layout layout,
            String filename)
            throws IOException {
        this(
                layout,
                filename,
                DEFAULT_ROTATE_SIZE,
                DEFAULT_MAX_RETENTION_SIZE,
                DEFAULT_MAX_RETENTION_TIME,
                DEFAULT_ROTATE_PERIOD,
                DEFAULT_ROTATE_SUFFIX,
                DEFAULT_ROTATE_ON_BOOT,
                DEFAULT_USE_TIMESTAMP,
                DEFAULT_FILE_APPEND);
    }

    /**
     * Instantiate a <code>JaltatiaPeriodicRetentionFileAppender</code> and open the
     * file designated by <code>filename</code>. The opened filename will become the
     * ouput destination for this appender.
     * <p/>
     * <p>If the append parameter is true, the file will be appended to. Otherwise, the
     * file designated by filename will be truncated before being opened.</p>
     */
    public JaltatiaPeriodicRetentionFileAppender(
            Layout layout,
            String filename,
            boolean append)
            throws IOException {
        this(
                layout,
                filename,
                DEFAULT_ROTATE_SIZE,
                DEFAULT_MAX_RETENTION_SIZE,
                DEFAULT_MAX_RETENTION_TIME,
                DEFAULT_ROTATE_PERIOD,
                DEFAULT_ROTATE_SUFFIX,
                DEFAULT_ROTATE_ON_BOOT,
                DEFAULT_USE_TIMESTAMP,
                append);
    }

    public JaltatiaPeriodicRetentionFileAppender(
            Layout layout,
            String filename,
            String rotateSize,
            String maxSize,
            int maxRetentionTime,
            String rotatePeriod,
            String rotateSuffix,
            boolean useRotateOnBoot,
            boolean useTimeStamp,
            boolean bAppend)
            throws IOException {
        // The file name is set before the rotate period, so calculateRotatePeriod can use the
        // file's modification time. activateOptions opens the file last, after all options are in
        // place.
        setLayout(layout);
        setFile(filename);
        setRotateOnBoot(useRotateOnBoot);
        setRotateSize(rotateSize);
        setMaxRetentionSize(maxSize);
        setMaxRetentionTime(maxRetentionTime);
        setUseTimeStamp(useTimeStamp);
        setAppend(bAppend);
        setRotateSuffix(rotateSuffix);
        setRotatePeriod(rotatePeriod);
        activateOptions();
    }

    /**
     * Instantiate a <code>JaltatiaPeriodicRetentionFileAppender</code> and open the
     * file designated by <code>filename</code>. The opened filename will become the
     * ouput destination for this appender.
     * <p/>
     * <p>If the append parameter is true, the file will be appended to. Otherwise, the
     * file designated by filename will be truncated before being opened.</p>
     */
    public JaltatiaPeriodicRetentionFileAppender(
            Layout layout,
            String filename,
            long rotateSize,
            long maximumRetentionSize,
            int maxRetentionTime,
            String rotatePeriod,
            String rotateSuffix,
            boolean useRotateOnBoot,
            boolean useTimeStamp,
            boolean bAppend)
            throws IOException {
        // Same order as the string-size constructor: the file name first, the rotate period after
        // it, then activateOptions opens the file.
        setLayout(layout);
        setFile(filename);
        setRotateOnBoot(useRotateOnBoot);
        setRotationSize(rotateSize);
        setMaximumRetentionSize(maximumRetentionSize);
        setMaxRetentionTime(maxRetentionTime);
        setUseTimeStamp(useTimeStamp);
        setAppend(bAppend);
        setRotateSuffix(rotateSuffix);
        setRotatePeriod(rotatePeriod);
        activateOptions();
    }

    /*
     * All writes to the log file MUST be performed by qw (QuietWriter) and NOT
     * the underlying Writer.
     */
    protected void setQWForFiles(Writer writer) {
        // subAppend, openFile, rotate and setFile cast qw to CountingQuietWriter. Any other writer
        // type would fail there.
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }

    /**
     * Get the boolean flag that tells the appender what to do in the case there is an error
     * rotating the log file. If an error is detected when attempting to rotate the log file,
     * and the appendOnRotateError flag is true, the current log record is appended to the same
     * log file.
     *
     * @return true means append to the same log file when there is a rotate error condition.
     */
    public boolean getAppendOnRotateError() {
        return appendOnRotateError;
    }

    public void setAppendOnRotateError(boolean appendOnRotateError)
            throws IllegalArgumentException {
        this.appendOnRotateError = appendOnRotateError;
    }

    // -----------------------------------------
    // Period getters and setters
    // -----------------------------------------

    /**
     * Return the value of the <b>RotatePeriod</b> option.
     *
     * @return The value of the rotatePeriod option.
     */
    public String getRotatePeriod() {
        return this.rotatePeriod;
    }

    /**
     * If there is a period change after calling this method successfully, subsequent
     * calls to getCalculatedRotatePeriod return the new period and the
     * nextRollover time is updated.
     * <p/>
     * <p/>
     * The rotatePeriod option takes a string value which should be a date format string.
     * The supported format letters are: <ul> <li>'m' - minute </li> <li> 'H', 'k', 'h' or 'K' -
     * Hour</li> <li> 'a' - half day, AM/PM</li> <li>'d', 'D' or 'E' - day </li> <li>'F' - same as
     * 'd'</li> <li> 'w' - week</li> <li>'W' - week </li> <li>'M' - month</li> <li>'y' - year</li> </ul>
     * <p/>
     * Use the following examples as a reference.
     * <p/>
     * <table><tr><td>Example DatePattern</td><td>Rollover Pattern</td>
     * <td>Period</td></tr> <tr><td>'.' h:mm: a</td><td>'.'yyyy-MM-dd-HH-mm</td><td>minute</td>
     * </tr> <tr><td>'.'yyyy-MM-dd-HH</td><td>'.'yyyy-MM-dd-HH</td><td>hour</td> </tr>
     * <tr><td>'.'yyyy-MM-dd-a</td><td>'.'yyyy-MM-dd-a</td><td>half-day</td>
     * </tr> <tr><td>'.'yyyy-MM-dd</td><td>'.'yyyy-MM-dd</td><td>day</td>
     * </tr> <tr><td>'.'yyyy-ww</td><td>'.'yyyy-ww</td><td>week</td>
     * </tr> <tr><td>'.'yyyy-MM</td><td>'.'yyyy-MM</td><td>month</td></tr>
     * </table>
     *
     * @param patternStr the format string used to split the log files on a per 'rotatePeriod'
     * @throws IllegalArgumentException if patternStr is not a valid date format or uses seconds
     *                                  or milliseconds
     */
    public void setRotatePeriod(String patternStr)
            throws IllegalArgumentException {
        this.rotatePeriod = patternStr;
        calculateRotatePeriod();
    }

    public Period getCalculatedRotatePeriod() {
        return this.calculatedRotatePeriod;
    }

    // -----------------------------------------
    // RotateOnBoot getters and setters
    // -----------------------------------------

    public boolean getRotateOnBoot() {
        return this.rotateOnBoot;
    }

    public void setRotateOnBoot(boolean rotateOnBoot) {
        this.rotateOnBoot = rotateOnBoot;
    }

    public long getRotationSize() {
        return rotationSize;
    }

    public void setRotationSize(long rotationSize) {
        this.rotationSize = rotationSize;
    }

    /**
     * Alternate version of setRotationSize() where the string values are converted to
     * a long using convertToFileSize(). See: convertToFileSize().
     *
     * @param value the size, optionally with a KB, MB or GB unit
     */
    public void setRotateSize(String value) {
        // The string is converted with convertToFileSize, which returns the second argument when
        // the value is null or not a number.
        setRotationSize(convertToFileSize(value, getRotationSize() + 1));
    }

    public String getRotateSuffix() {
        return rotateSuffix;
    }

    /**
     * Set the date format used to build the suffix of rotated log files. The
     * rolloverSuffixDateFormat is generated from the format.
     *
     * @param format specifies the date format used to rollover the log file
     *               See: java.text.SimpleDateFormat.
     */
    public void setRotateSuffix(String format) {
        rotateSuffix = format;
        rolloverSuffixDateFormat = new SimpleDateFormat(format);
    }

    public long getMaximumRetentionSize() {
        return maximumRetentionSize;
    }

    public void setMaximumRetentionSize(long maximumRetentionSize) {
        this.maximumRetentionSize = maximumRetentionSize;
    }

    /**
     * Alternate version of setMaximumRetentionSize() where the string values are converted to
     * a long using convertToFileSize(). See: convertToFileSize().
     *
     * @param value the size, optionally with a KB, MB or GB unit
     */
    public void setMaxRetentionSize(String value) {
        setMaximumRetentionSize(convertToFileSize(value, getMaximumRetentionSize() + 1));
    }

    public int getMaxRetentionTime() {
        return maxRetentionTime;
    }

    public void setMaxRetentionTime(int maxRetentionTime) {
        this.maxRetentionTime = maxRetentionTime;
    }

    public boolean getPruneLogs() {
        return pruneLogs;
    }

    public void setPruneLogs(boolean pruneLogs) throws IllegalArgumentException {
        this.pruneLogs = pruneLogs;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        // Changing the zone does not recompute nextRollover. That happens on the next
        // calculateRotatePeriod or rollover.
        if (timeZone == null) {
            throw new NullPointerException("timeZone is null");
        }
        this.timeZone = timeZone;
    }

    public boolean getUseTimeStamp() {
        return useTimeStamp;
    }

    public void setUseTimeStamp(boolean useTimeStamp) {
        this.useTimeStamp = useTimeStamp;
    }

    /**
     * Get reference to all log files that are other variants of the base log file
     * passed in the parameters. This method filters out all files that do not share the same
     * base name.
     *
     * @param baseFile - the base (original) log file where the log record is written to
     * @return array of all log files
     */
    public synchronized File[] getAllLogFiles(File baseFile) {
        if (baseFile == null) {
            return null;
        }
        final String fname = baseFile.getName();
        FilenameFilter fileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // This is a prefix match. It includes the base file itself and any name that
                // merely starts with it; for example, "app.log" also matches "app.log2".
                return name.startsWith(fname);
            }
        };
        File logDirectory = baseFile.getAbsoluteFile().getParentFile();
        // listFiles returns null when the directory cannot be read. Callers treat null as no
        // files.
        return logDirectory.listFiles(fileFilter);
    }

    /**
     * Get the number of log files that share the name of the base log file.
     *
     * @param baseFile - the base (original) log file where the log record is written to
     * @return number of log files
     */
    public int getLogCount(File baseFile) {
        int logCount = 0;
        if (baseFile != null) {
            File[] logs = getAllLogFiles(baseFile);
            if (logs != null) {
                logCount = logs.length;
            }
        }
        return logCount;
    }

    public long getLastTotalRetentionSize() {
        return lastTotalRetentionSize;
    }

    /**
     * Get the total log file size associated with the baseFile.
     *
     * @param baseFile - the base (original) log file where the log record is written to
     * @return total log file size for all files that share the name of the base log file
     */
    public long getTotalRetentionSize(File baseFile) {
        long totalRetentionSize = 0;
        if (baseFile != null) {
            File[] allLogFiles = getAllLogFiles(baseFile);
            if (allLogFiles != null) {
                for (File logfile : allLogFiles) {
                    if (logfile.exists()) {
                        totalRetentionSize += logfile.length();
                    }
                }
            }
        }
        return totalRetentionSize;
    }

    /**
     * Get the earliest time considered for retention.
     *
     * @return earliest retention time (start of the current rotation period minus
     *         maxRetentionTime periods)
     */
    public long getEarliestRetentionTime(int maxRetentionTime) {
        return computeTime(System.currentTimeMillis(), -maxRetentionTime);
    }

    /**
     * Open the file, then prune and rotate the existing log files and schedule the
     * next rollover.
     */
    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
            throws IOException {
        // super.setFile opens the file first. The pruning and rotation below close and reopen it
        // as needed.
        super.setFile(fileName, append, bufferedIO, bufferSize);
        if (fileName != null) {
            File logFile = new File(fileName);
            // The period is recalculated here because the file, and so its modification time, may
            // have changed since the period was set.
            calculateRotatePeriod();
            if (logFile.exists()) {
                if (pruneLogs) {
                    this.lastTotalRetentionSize = logPrune(
                            logFile,
                            getMaxRetentionTime(),
                            getMaximumRetentionSize());
                }
                // Only a non-empty file is rotated on open. An empty file is kept as is.
                if (rotateOnBoot && logFile.length() > 0) {
                    rotate(logFile);
                }
                // The next boundary counts from the file's last write. A file last written in an
                // earlier period therefore rotates on the first record after startup.
                long fileLastModified = logFile.lastModified();
                if (fileLastModified > 0) {
                    calcNextRollover(fileLastModified);
                } else {
                    calcNextRollover(System.currentTimeMillis());
                }
                // The count is seeded with the existing length so the size rotation includes what
                // was already in the file.
                if (append && (qw != null)) {
                    ((CountingQuietWriter) qw).setCount(logFile.length());
                }
            }
        }
    }

    /**
     * Same as setFile(String).
     */
    public void setFileName(String fileName) {
        setFile(fileName);
    }

    @Override
    public void activateOptions() {
        super.activateOptions();
    }

    protected void calcNextRollover(long value) {
        // The suffix stamps the time the current file starts (or was last modified), not the
        // rotation time. A rotated file is therefore named after the moment its records begin.
        this.nextSuffix = this.rolloverSuffixDateFormat.format(value);
        if (calculatedRotatePeriod == Period.NEVER) {
            this.nextRollover = Long.MAX_VALUE;
            return;
        }
        // Next rollover is the start of the period holding value, plus one period. For example,
        // with a DAY period and a value of 16:39 today, it is 00:00 tomorrow in timeZone.
        this.nextRollover = computeTime(value, 1);
    }

    /**
     * Calculate the rotation period based on the specified rotatePeriod.
     *
     * @param rotatePeriodStr the date format used as rotate period
     * @return the rotatePeriod: minute, hour, half day, day, week, month, year or never
     */
    public Period calcRotatePeriod(String rotatePeriodStr) throws IllegalArgumentException {
        // Built only so an invalid pattern throws IllegalArgumentException before any field
        // changes.
        SimpleDateFormat format = new SimpleDateFormat(rotatePeriodStr);
        format.setTimeZone(this.timeZone);
        int len = rotatePeriodStr.length();
        Period rotationPeriod = Period.NEVER;
        for (int i = 0; i < len; ++i) {
            switch (rotatePeriodStr.charAt(i)) {
                // Quoted literal text is skipped, so letters inside quotes do not set a period.
                case '\'':
                    do ++i; while (rotatePeriodStr.charAt(i) != '\'');
                    break;
                case 'M':
                    // Each letter can only narrow the period. For example, ".yyyy-MM-dd-HH" yields
                    // HOUR.
                    rotationPeriod = min(rotationPeriod, Period.MONTH);
                    break;
                case 'w':
                case 'W':
                    rotationPeriod = min(rotationPeriod, Period.WEEK);
                    break;
                case 'D':
                case 'd':
                case 'F':
                case 'E':
                    rotationPeriod = min(rotationPeriod, Period.DAY);
                    break;
                case 'a':
                    rotationPeriod = min(rotationPeriod, Period.HALF_DAY);
                    break;
                case 'H':
                case 'k':
                case 'h':
                case 'K':
                    rotationPeriod = min(rotationPeriod, Period.HOUR);
                    break;
                case 'm':
                    rotationPeriod = min(rotationPeriod, Period.MINUTE);
                    break;
                // Any 's' or 'S' outside quotes rejects the pattern, even alongside coarser
                // letters.
                case 'S':
                case 's':
                    throw new IllegalArgumentException("Rotating by second or millisecond is not supported");
                case 'y':
                    rotationPeriod = min(rotationPeriod, Period.YEAR);
                    break;
            }
        }
        return rotationPeriod;
    }

    public void calculateRotatePeriod() throws IllegalArgumentException {
        this.calculatedRotatePeriod = calcRotatePeriod(getRotatePeriod());
        long now = System.currentTimeMillis();
        String file = getFile();
        if (file != null) {
            File logFile = new File(file);
            if (logFile != null) {
                // The file's modification time is used when it exists. Otherwise the current time
                // is used, including before a file name is set.
                if (logFile.lastModified() > 0) {
                    now = logFile.lastModified();
                }
            }
        }
        calcNextRollover(now);
    }

    /**
     * Delete all log files sharing the base name and reopen the base log file.
     */
    public synchronized void clearAllLogFiles(File logFile) {
        File[] allLogFiles = getAllLogFiles(logFile);
        if (allLogFiles != null) {
            // The file is closed before the deletes and then reopened truncated.
            closeFile(logFile);
            for (File logfile : allLogFiles) {
                if (logfile.exists()) {
                    logfile.delete();
                }
            }
            try {
                openFile(logFile, false);
            } catch (IOException ioe) {
                LogLog.error("clearAllLogs: Unable to open file after clearing all log files." +
                        " file=" + logFile, ioe);
            }
        }
    }

    /**
     * Close the current file; the argument is not used.
     */
    protected void closeFile(File logFile) {
        super.closeFile();
    }

    /**
     * Truncate the time to the start of the calculated rotate period and add the
     * given number of periods.
     */
    protected long computeTime(long time, int multiplier) {
        Calendar cal = Calendar.getInstance(this.timeZone);
        cal.setTimeInMillis(time);
        Period period = getCalculatedRotatePeriod();
        // cases fall through so that every field below the period is reset
        switch (period) {
            // Year is the default, covering YEAR and also NEVER when called through
            // getEarliestRetentionTime. Each case falls through so every field finer than the
            // period is reset. MONTH clears the week fields so they do not override the day of
            // month when the calendar recomputes.
            default:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
            case MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.clear(Calendar.WEEK_OF_MONTH);
            case WEEK:
                if (period == Period.WEEK) {
                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                } else {
                    cal.clear(Calendar.DAY_OF_WEEK);
                }
                cal.clear(Calendar.DAY_OF_WEEK_IN_MONTH);
            case DAY:
                cal.set(Calendar.HOUR_OF_DAY, 0);
            // HOUR keeps AM_PM, so for HALF_DAY the time truncates to midnight or noon. Coarser
            // periods also force AM so the result lands on midnight.
            case HALF_DAY:
                if (period == Period.HALF_DAY) {
                    cal.set(Calendar.HOUR, 0);
                } else {
                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.AM_PM, Calendar.AM);
                }
            case HOUR:
                cal.set(Calendar.MINUTE, 0);
                break;
            case MINUTE:
                break;
        }
        // Seconds and milliseconds are always zeroed. This lets a MINUTE period, for example
        // 10:47:13.500, truncate to 10:47:00.000 before the add.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A negative multiplier goes back in time. With DAY and a multiplier of -30, the result is
        // midnight today minus 30 days.
        switch (period) {
            case MINUTE:
                cal.add(Calendar.MINUTE, multiplier);
                break;
            case HOUR:
                cal.add(Calendar.HOUR_OF_DAY, multiplier);
                break;
            case HALF_DAY:
                // Adding to AM_PM moves 12 hours per unit. For example, 14:20 truncates to 12:00,
                // and one unit gives 00:00 of the next day.
                cal.add(Calendar.AM_PM, multiplier);
                break;
            case DAY:
                cal.add(Calendar.DAY_OF_MONTH, multiplier);
                break;
            case WEEK:
                cal.add(Calendar.WEEK_OF_YEAR, multiplier);
                break;
            case MONTH:
                cal.add(Calendar.MONTH, multiplier);
                break;
            default:
                cal.add(Calendar.YEAR, multiplier);
                break;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Parse up a string with units in KB, MB or GB and convert to an actual number representing
     * the entire number of bytes.
     * example: convertToFileSize("15kb", 0) = 15360
     * example: convertToFileSize("10MB", 0)  = 10485760
     *
     * @param value The value to convert to bytes
     * @param def   The default value to use if value is null or not a number
     * @return long representing the size in bytes
     */
    public long convertToFileSize(String value, long def) {
        if (value == null) {
            return def;
        }
        String s = value.trim().toUpperCase();
        long multiplier = 1;
        int index;
        // Only the first unit found is used, and any text after it is dropped. Matching ignores
        // case.
        if ((index = s.indexOf("KB")) != -1) {
            multiplier = 1024L;
            s = s.substring(0, index);
        } else if ((index = s.indexOf("MB")) != -1) {
            multiplier = 1024L * 1024L;
            s = s.substring(0, index);
        } else if ((index = s.indexOf("GB")) != -1) {
            multiplier = 1024L * 1024L * 1024L;
            s = s.substring(0, index);
        }
        if (s != null) {
            try {
                // A blank or non-integer number such as "1.5MB" throws NumberFormatException here
                // and yields def.
                return Long.valueOf(s).longValue() * multiplier;
            } catch (NumberFormatException e) {
                LogLog.error("convertToFileSize: [" + value + "] is not in expected format", e);
            }
        }
        return def;
    }

    /**
     * A pass thru to open the File and ensure that the protected fields are properly
     * set to the correct state.
     */
    protected void openFile(File logFile, boolean append) throws IOException {
        if (logFile == null) {
            closeFile(logFile);
        } else {
            String fileName = logFile.getPath();
            // log4j's FileAppender.setFile stores the append argument in the appender. The
            // configured flag is restored so internal reopens do not change it.
            boolean saveAppend = getAppend();
            super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
            setAppend(saveAppend);
            if (qw != null) {
                ((CountingQuietWriter) qw).setCount(logFile.length());
            }
        }
    }

    /**
     * Delete log files older than the retention time, then delete the oldest
     * modified files until the total size fits the retention size.
     *
     * @param baseFile - the base log file to use when retention pruning log files
     * @return the total size of the remaining log files
     */
    protected synchronized long logPrune(File baseFile, int maxRetentionTime, long maxRetentionSize) {
        if (baseFile == null) {
            return 0;
        }
        File[] allLogFiles = getAllLogFiles(baseFile);
        if (allLogFiles == null) {
            return 0;
        }
        long totalRetentionSize = 0;
        // close file before pruning log files
        closeFile(baseFile);
        // calculate the earliest allowable modification timestamp for a log file
        long earliestRetentionTime = getEarliestRetentionTime(maxRetentionTime);
        // The base file is closed above because it is among these candidates. Files last modified
        // before the earliest retention time are deleted; the rest are summed.
        for (File logfile : allLogFiles) {
            if (logfile.exists()) {
                if (logfile.lastModified() < earliestRetentionTime) {
                    logfile.delete();
                } else {
                    totalRetentionSize += logfile.length();
                }
            }
        }
        // A maxRetentionSize of zero or less turns off the size check. subAppend subtracts the
        // pending record length, so a small limit can become negative here and skip the check.
        if (maxRetentionSize > 0) { // do a size check
            if (totalRetentionSize > maxRetentionSize) {
                // sort by date modified from earliest to latest
                File[] sortedLogFiles = sortFiles(allLogFiles);
                // Files are deleted oldest first until the total fits. For example, with a 100MB
                // limit and files of 40, 30, 50 and 10MB (oldest first, 130MB in total), only the
                // 40MB file goes. The base file is one of the candidates and may be deleted as
                // well.
                for (File logfile : sortedLogFiles) {
                    if (logfile.exists()) {
                        totalRetentionSize -= logfile.length();
                        logfile.delete();
                    }
                    if (totalRetentionSize <= maxRetentionSize) {
                        break;
                    }
                }
            }
        }
        // re-open the current log file
        boolean appendToFile = baseFile.exists();
        // baseFile may have been deleted above. In that case it is reopened as a new file;
        // otherwise it is appended to, so surviving records are kept.
        try {
            openFile(baseFile, appendToFile);
        } catch (IOException ioe) {
            LogLog.error("logPrune: Unable to open file after pruning log files." +
                    " file=" + baseFile + ", appendToFile=" + appendToFile, ioe);
        }
        return totalRetentionSize;
    }

    /**
     * Rotate a non-empty log file now, pruning the log files first if enabled,
     * and schedule the next rollover.
     */
    public void rollOver() {
        String file = getFile();
        if (file != null) {
            File logFile = new File(file);
            if (logFile.exists() && logFile.length() > 0) {
                if (pruneLogs) {
                    this.lastTotalRetentionSize = logPrune(
                            logFile,
                            getMaxRetentionTime(),
                            getMaximumRetentionSize());
                }
                rollover(logFile);
            }
        }
        // Rescheduled from the current time even when nothing was rotated.
        this.calcNextRollover(System.currentTimeMillis());
    }

    /**
     * Rollover on a period change; rotates the log file.
     */
    synchronized protected void rollover(File logFile) {
        rotate(logFile);
    }

    /**
     * If a non-zero length log file exists, rename it using the rotateSuffix property.
     */
    synchronized protected void rotate(File logFile) {
        if (logFile != null && logFile.exists()) {
            if (logFile.length() > 0) {
                // On success the base file is recreated empty. On a failed move with
                // appendOnRotateError false, the old file is reopened without append, which
                // truncates it.
                boolean appendToFile = false;
                try {
                    closeFile(logFile);
                    Path target = Paths.get(logFile.getAbsolutePath() + this.nextSuffix);
                    // REPLACE_EXISTING lets a rotated file with the same suffix be overwritten.
                    // This can happen when two rotations format to the same stamp.
                    Files.move(logFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ioe) {
                    // The interrupt status is restored so callers further up the stack can still
                    // see the interruption.
                    if (ioe instanceof InterruptedIOException) {
                        Thread.currentThread().interrupt();
                    }
                    LogLog.error("rotate: Unable to rotate log file." +
                            " file=" + logFile + ", appendOnRotateError=" + appendOnRotateError, ioe);
                    if (appendOnRotateError) {
                        appendToFile = true;
                    }
                }
                try {
                    openFile(logFile, appendToFile);
                    // The count is reset to 0 after a failed rotation. The size test then starts
                    // over instead of trying to rotate again on the very next record of a file
                    // that is still over the limit.
                    if (appendToFile && (qw != null)) {
                        ((CountingQuietWriter) qw).setCount(0);
                    }
                } catch (IOException ioe) {
                    LogLog.error("rotate: Unable to open file after rotate." +
                            " file=" + logFile + ", appendToFile=" + appendToFile, ioe);
                }
            }
        }
    }

    /**
     * Generate a log record and decide if a log file rotation is required.
     * <p/>
     * The log file is rotated prior to writing the pending log record, either when the
     * record time reaches the next rollover time or when the file would reach the
     * rotation size. An empty log file is never rotated.
     * <p/>
     * When pruning is enabled, the log files are pruned before a rotation, and also
     * when the total size of the log files reaches the maximum retention size.
     *
     * @param event the event to log
     */
    @Override
    protected void subAppend(LoggingEvent event) {
        String file = getFile();
        if (file == null) {
            return;
        }
        File logFile = new File(file);
        //  rotate the log file
        String pendingLogRecord = this.layout.format(event);
        int pendingLogRecordLen = pendingLogRecord.length();
        long recordMillis;
        if (useTimeStamp) {
            recordMillis = event.getTimeStamp();
        } else {
            recordMillis = System.currentTimeMillis();
        }
        // rollover based on time
        if (recordMillis >= nextRollover) {
            // The pending record length is taken off the limit so that room is left for it once it
            // is written.
            if (pruneLogs) {
                this.lastTotalRetentionSize = logPrune(
                        logFile,
                        getMaxRetentionTime(),
                        getMaximumRetentionSize() - pendingLogRecordLen);
            }
            // nextSuffix still holds the stamp from when this file started, so the rotated file is
            // named with that time. It is recalculated only after the rename.
            rollover(logFile);
            // Scheduling from the record's time makes the new file's suffix and its next boundary
            // follow the first record written to it.
            calcNextRollover(recordMillis);
        } else {
            // With no writer, the value is Long.MIN_VALUE, so neither the size rotation nor the
            // emergency prune below fires. The record's character count is used as its size.
            long currentSize = (qw == null) ? Long.MIN_VALUE : ((CountingQuietWriter) qw).getCount() + pendingLogRecordLen;
            // rollover based on size
            if (rotationSize > 0 && currentSize >= rotationSize) {
                if (pruneLogs) {
                    this.lastTotalRetentionSize = logPrune(
                            logFile,
                            getMaxRetentionTime(),
                            getMaximumRetentionSize() - pendingLogRecordLen);
                }
                rotate(logFile);
                calcNextRollover(recordMillis);
            } else if (pruneLogs) {
                // do an emergency log prune check per log record append
                if (this.lastTotalRetentionSize + currentSize >= getMaximumRetentionSize()) {
                    // Runs only when no rotation happened. lastTotalRetentionSize is the total
                    // from the last prune, and the current file's count is added to it.
                    this.lastTotalRetentionSize = logPrune(
                            logFile,
                            getMaxRetentionTime(),
                            getMaximumRetentionSize() - pendingLogRecordLen);
                }
            }
        }
        // Written after any rotation, so the record lands in the new file.
        super.subAppend(event);
    }

    /**
     * Sort an array of log files based on the lastModified stamp. The earliest
     * modification time is earlier in the list. The latest modification time is
     * later in the list. Files with equal stamps are ordered by name.
     *
     * @param fileList the files to sort in place
     * @return the sorted array
     */
    public File[] sortFiles(File[] fileList) {
        // Sorts the given array in place. The result is oldest first, which logPrune relies on.
        Arrays.sort(fileList, new Comparator<File>() {
            public int compare(File fileOne, File fileTwo) {
                long fileOneModified = fileOne.lastModified();
                long fileTwoModified = fileTwo.lastModified();
                // Only the sign of the difference is used, as the branches below reduce it to -1,
                // 0 or 1.
                long returnValue = fileOneModified - fileTwoModified;
                // Equal stamps fall back to the file name so the order is deterministic.
                if (fileOneModified == fileTwoModified) {
                    // compare by name if there is an ambiguous returnValue
                    returnValue = fileOne.getName().compareTo(fileTwo.getName());
                }
                if (returnValue > 0) {
                    return 1;
                } else if (returnValue < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return fileList;
    }

    /**
     * Returns the lesser of two values.
     */
    private static <T extends Comparable<? super T>> T min(T val1, T val2) {
        // On a tie, the first argument is returned.
        return val1.compareTo(val2) <= 0 ? val1 : val2;
    }

    @Override
    public String toString() {
        int logCount = 0;
        long totalRetentionSize = 0;
        File logFile = null;
        String fileName = getFile();
        if (fileName != null) {
            logFile = new File(fileName);
            logCount = this.getLogCount(logFile);
            totalRetentionSize = this.getTotalRetentionSize(logFile);
        }
        TimeZone timeZone = getTimeZone();
        Calendar cal = Calendar.getInstance(timeZone);
        // format the current time
        Date currentTime = cal.getTime();
        // format the earliestRetentionTime time
        cal.setTimeInMillis(getEarliestRetentionTime(maxRetentionTime));
        Date earliestRetentionTime = cal.getTime();
        // format the nextRollover time
        cal.setTimeInMillis(nextRollover);
        Date nextRollover = cal.getTime();
        String result =
                "fileName=" + fileName +
                        ",\nlogFile=" + logFile +
                        ",\nlayout=" + getLayout() +
                        ",\nappend=" + getAppend() +
                        ", useTimeStamp=" + getUseTimeStamp() +
                        ",\nrotateSize=" + getRotationSize() +
                        ", rotateOnBoot=" + getRotateOnBoot() +
                        ", appendOnRotateError =" + getAppendOnRotateError() +
                        ",\npruneLogs=" + getPruneLogs() +
                        ", maxRetentionSize=" + getMaximumRetentionSize() +
                        ", maxRetentionTime=" + getMaxRetentionTime() +
                        ", currentTime=" + currentTime +
                        ", earliestRetentionTime=" + earliestRetentionTime +
                        ",\nrotateSuffix=" + getRotateSuffix() +
                        ", rotatePeriod=" + getRotatePeriod() +
                        ", calculatedRotatePeriod=" + getCalculatedRotatePeriod() +
                        ",\nnextRollover=" + nextRollover +
                        ", nextSuffix=" + this.nextSuffix +
                        ",\ntimeZone=" + getTimeZone() +
                        ", \nlastTotalRetentionSize=" + getLastTotalRetentionSize() +
                        ",\nlogCount=" + logCount +
                        ", totalRetentionSize=" + totalRetentionSize;
        // The file list is fetched again, so it may differ from the count taken above.
        if (logCount > 0) {
            File[] files = getAllLogFiles(logFile);
            result += "\nLog files:";
            for (File log : files) {
                Date lastModified = new Date(log.lastModified());
                result += "\n" + log.getPath();
                result += ", size=" + log.length() +
                        ", modTime=" + lastModified + ", " + log.lastModified();
            }
        }
        return result;
    }

}
