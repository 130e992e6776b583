package com.jaltatia.logging.jboss;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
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
import java.util.logging.ErrorManager;

import org.jboss.logmanager.ExtLogRecord;
import org.jboss.logmanager.handlers.FileHandler;

/**
 * A file handler which rotates when the file becomes a configurable minimum size or age, or immediately on server reboot.
 * 
 */
public class JaltatiaPeriodicRetentionFileHandler extends FileHandler {

    private static final String DEFAULT_ROTATE_SUFFIX = ".yyyy-MM-dd_HH-mm-ss-SSS";
    private static final String DEFAULT_ROTATE_PERIOD = ".yyyy-MM-dd";
    private static final long DEFAULT_ROTATE_SIZE = 10L * (1024 * 1024); // 10MB
    private static final boolean DEFAULT_ROTATE_ON_BOOT = true;
    /**
     * Ten files at the default rotate size, that is 104857600 bytes.
     */
    private static final long DEFAULT_MAX_RETENTION_SIZE = 10L * DEFAULT_ROTATE_SIZE; // Ten log files.
    /**
     * Counted in rotation periods, not days, so its meaning follows the rotate period pattern.
     */
    private static final int DEFAULT_MAX_RETENTION_TIME = 30; // rotation periods
    private static final boolean DEFAULT_FILE_APPEND = true;
    private static final boolean DEFAULT_USE_TIMESTAMP = true;
    private static final boolean DEFAULT_PRUNE_LOGS = true;
    private static final boolean DEFAULT_APPEND_ON_ROTATE_ERROR = true;

    /**
     * Encapsulates the supported rotation periods.
     */
    public enum Period {

        /**
         * Declaration order is significant: calcRotatePeriod picks the smallest of these by
         * ordinal.
         */
        MINUTE,
        HOUR,
        HALF_DAY,
        DAY,
        WEEK,
        MONTH,
        YEAR,
        /**
         * Log files no longer rotate based on time when the rotation period is NEVER.
         */
        NEVER;
    }

    private String rotateSuffix = DEFAULT_ROTATE_SUFFIX;
    private String rotatePeriod = DEFAULT_ROTATE_PERIOD;
    private long rotationSize = DEFAULT_ROTATE_SIZE; // 10MB
    private long maximumRetentionSize = DEFAULT_MAX_RETENTION_SIZE; // Ten log files.
    private int maxRetentionTime = DEFAULT_MAX_RETENTION_TIME; // rotation periods

    private boolean rotateOnBoot = DEFAULT_ROTATE_ON_BOOT;
    private boolean useTimeStamp = DEFAULT_USE_TIMESTAMP;
    private boolean append = DEFAULT_FILE_APPEND;
    private boolean pruneLogs = DEFAULT_PRUNE_LOGS;
    private boolean appendOnRotateError = DEFAULT_APPEND_ON_ROTATE_ERROR;

    private Period calculatedRotatePeriod = Period.DAY;
    private long nextRollover = Long.MAX_VALUE;
    private TimeZone timeZone = TimeZone.getDefault();
    private String nextSuffix;
    private long lastTotalRetentionSize = 0;

    /**
     * Built from the default suffix so nextSuffix can be formatted before setRotateSuffix is ever
     * called.
     */
    private SimpleDateFormat rolloverSuffixDateFormat = new SimpleDateFormat(rotateSuffix);

    private JaltatiaCountingOutputStream outputStream;

    /**
     * Creates a new size and time based rotating file handler with the default configuration.
     */
    public JaltatiaPeriodicRetentionFileHandler() {
        // Computes the period, nextRollover and nextSuffix from the default pattern. Without it
        // nextSuffix stays null and time rotation never fires.
        setRotatePeriod(rotatePeriod);
    }

    /**
     * Creates a new size and time based rotating file handler with the default configuration and the specified file.
     * 
     * @param fileName the name of the file configuration
     * @throws IOException if there is a problem setting the handler up
     */
    public JaltatiaPeriodicRetentionFileHandler(final String fileName) throws IOException {
        this(fileName, DEFAULT_ROTATE_SIZE, DEFAULT_MAX_RETENTION_SIZE, DEFAULT_MAX_RETENTION_TIME, DEFAULT_ROTATE_PERIOD, DEFAULT_ROTATE_SUFFIX, DEFAULT_ROTATE_ON_BOOT, DEFAULT_USE_TIMESTAMP, DEFAULT_FILE_APPEND);
    }

    /**
     * Creates a new size and time based rotating file handler with the default configuration and the specified file and append status.
     * 
     * @param fileName the name of the file configuration
     * @throws IOException if there is a problem setting the handler up
     */
    public JaltatiaPeriodicRetentionFileHandler(final String fileName, boolean fileAppend) throws IOException {
        this(fileName, DEFAULT_ROTATE_SIZE, DEFAULT_MAX_RETENTION_SIZE, DEFAULT_MAX_RETENTION_TIME, DEFAULT_ROTATE_PERIOD, DEFAULT_ROTATE_SUFFIX, DEFAULT_ROTATE_ON_BOOT, DEFAULT_USE_TIMESTAMP, fileAppend);
    }

    /**
     * Creates a new size and time based rotating file handler with full configuration.
     * <p/>
     * The rotation period determines when the logs will be rotated in addition to size based rotation. A rotation period of months, weeks, days (default), half days, hours, or minutes can be
     * specified. NEVER disables time based rotation.
     * <p/>
     * The file rotates on server reboot and error handling will append to the existing file. These two settings can be changed as needed.
     * 
     * @param fileName the name of the log file
     * @param rotateSize the size in bytes at which to rotate
     * @param retentionSize the size in bytes of total files allowable. If the current time is past the next rotation time the excess bytes of log files are pruned before rotate. If no rotation has
     *            occurred then log files are pruned in the next size rotations.
     * @param retentionCycle is the max number of rotation cycles. All of the log files are pruned which are older than the retention cycle. Pruning occurs before a size or time rotation.
     * @param period for time based rotation. NEVER disables time based rotation.
     * @param suffix for the rotation file name.
     * @param rotateOnBoot whether the file is rotated on server reboot.
     * @param useTimestamp of the log record to determine rotation. Otherwise the current time in millis is used.
     * @param append whether the file should be appended
     * @throws IOException if there is a problem setting the handler up
     */
    public JaltatiaPeriodicRetentionFileHandler(final String fileName, final long rotateSize, final long retentionSize, final int retentionCycle, final String period, final String suffix, final boolean rotateOnBoot,
            final boolean useTimestamp, final boolean append) throws IOException {
        setRotateOnBoot(rotateOnBoot);
        setRotationSize(rotateSize);
        setMaximumRetentionSize(retentionSize);
        setMaxRetentionTime(retentionCycle);
        setUseTimeStamp(useTimestamp);
        setAppend(append);
        // The suffix is set before the period because setRotatePeriod computes nextSuffix with the
        // suffix formatter.
        setRotateSuffix(suffix);
        setRotatePeriod(period);
        // The file is set last because setting it prunes and may rotate, and both read the
        // settings above.
        setFileName(fileName);
    }

    /**
     * Creates a new size and time based rotating file handler with full configuration.
     * <p/>
     * The rotation period determines when the logs will be rotated in addition to size based rotation. A rotation period of months, weeks, days (default), half days, hours, or minutes can be
     * specified. NEVER disables time based rotation.
     * <p/>
     * The file rotates on server reboot and error handling will append to the existing file. These two settings can be changed as needed.
     * 
     * @param fileName the name of the log file
     * @param rotateSize the size in bytes at which to rotate
     * @param retentionSize the size in bytes of total files allowable. If the current time is past the next rotation time the excess bytes of log files are pruned before rotate. If no rotation has
     *            occurred then log files are pruned in the next size rotations.
     * @param retentionCycle is the max number of rotation cycles. All of the log files are pruned which are older than the retention cycle. Pruning occurs before a size or time rotation.
     * @param period for time based rotation. NEVER disables time based rotation.
     * @param suffix for the rotation file name.
     * @param rotateOnBoot whether the file is rotated on server reboot.
     * @param useTimestamp of the log record to determine rotation. Otherwise the current time in millis is used.
     * @param append whether the file should be appended
     * @throws IOException if there is a problem setting the handler up
     */

    public JaltatiaPeriodicRetentionFileHandler(final String fileName, final String rotateSize, final String retentionSize, final int retentionCycle, final String period, final String suffix, final boolean rotateOnBoot,
            final boolean useTimestamp, final boolean append) throws IOException {
        setRotateOnBoot(rotateOnBoot);
        setRotateSize(rotateSize);
        setMaxRetentionSize(retentionSize);
        setMaxRetentionTime(retentionCycle);
        setUseTimeStamp(useTimestamp);
        setAppend(append);
        setRotateSuffix(suffix);
        setRotatePeriod(period);
        // The file is set last because setting it prunes and may rotate, and both read the
        // settings above.
        setFileName(fileName);
    }

    /**
     * @param file.
     * @return array of all log files including the passed in file. <br>
     *         If file is null then null is returned.
     */
    public File[] getAllLogFiles(File file) {
        if (file == null) return null;
        final String fname = file.getName();
        FilenameFilter fileFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Any file in the same directory whose name starts with the active file's name
                // matches. This covers the active file, its rotated copies, and unrelated files
                // that share the prefix.
                return name.startsWith(fname);
            }
        };
        File logDirectory = file.getAbsoluteFile().getParentFile();
        // listFiles returns null if the directory cannot be read, and callers treat null as no
        // files.
        return logDirectory.listFiles(fileFilter);
    }

    public boolean getAppend() {
        synchronized (outputLock) {
            return append;
        }
    }

    /**
     * Sets whether the file should append or not.
     * 
     * @see org.jboss.logmanager.handlers.FileHandler#setAppend(boolean)
     */
    @Override
    public void setAppend(final boolean append) {
        synchronized (outputLock) {
            this.append = append;
            super.setAppend(append);
        }
    }

    public boolean getAppendOnRotateError() {
        return appendOnRotateError;
    }

    /**
     * @param appendOnRotateError
     */
    public void setAppendOnRotateError(final boolean appendOnRotateError) throws IllegalArgumentException {
        this.appendOnRotateError = appendOnRotateError;
    }

    public Period getCalculatedRotatePeriod() {
        return calculatedRotatePeriod;
    }

    /**
     * Retrieves the earliest retention time for the current log files based on the configured retention cycles (retentionCycle).
     * 
     * @param retentionCycle is the number of rotation periods from current time to check if a file is out of date for pruning.
     * @return current system time in milliseconds minus the configured rotation periods (retentionCycle)
     */
    public long getEarliestRetentionTime(final int retentionCycle) {
        // With the default DAY period and 30 cycles, this is midnight 30 days before today. Files
        // last modified earlier are pruned.
        return computeTime(System.currentTimeMillis(), -retentionCycle);
    }

    /**
     * Sets the file that the handler should be logging to.
     * <p>
     * If log file does not have a last modified time greater than zero then the next rollover time is calculated from now.
     * 
     * @param logFile the file which should be used.
     * @throws FileNotFoundException if the log file cannot be found
     * @throws IllegalArgumentException see Period.
     * @see Period
     */
    @Override
    public void setFile(final File logFile) throws FileNotFoundException {
        synchronized (outputLock) {
            if (logFile != null) {
                // The steps run in this order. First the period is derived, then old files are
                // pruned, then a non-empty file is rotated on boot, and only then is the next
                // rollover timed from the file.
                calculateRotatePeriod();
                if (logFile.exists()) {
                    // prune before possible rotate
                    if (pruneLogs) {
                        lastTotalRetentionSize = logPrune(logFile, getMaxRetentionTime(), getMaximumRetentionSize());
                    }
                    if (rotateOnBoot && logFile.length() > 0) {
                        rotate(logFile);
                    }
                    // lastModified is 0 when the file is missing or unreadable, so the rollover is
                    // then timed from now.
                    final long fileLastModified = logFile.lastModified();
                    if (fileLastModified > 0) {
                        calcNextRollover(fileLastModified);
                    } else {
                        calcNextRollover(System.currentTimeMillis());
                    }
                }
                // Reapplies this handler's own append setting, since openFile switches the
                // parent's setting temporarily.
                super.setAppend(getAppend());
                super.setFile(logFile);
                // Seeds the counted length with the bytes already in the file, so size rotation
                // covers appended content too.
                if (outputStream != null) outputStream.outputStreamLength = logFile.length();
            } else {
                if (outputStream != null) outputStream.outputStreamLength = 0;
            }
        }
    }

    public long getLastTotalRetentionSize() {
        return lastTotalRetentionSize;
    }

    /**
     * @param file: log file used to get array of all log files and find the number of logs in use.
     * @return number of log files in use.
     */
    public int getLogCount(File file) {
        int logCount = 0;
        final File[] logs = getAllLogFiles(file);
        if (logs != null) logCount = logs.length;
        return logCount;
    }

    public long getMaximumRetentionSize() {
        synchronized (outputLock) {
            return maximumRetentionSize;
        }
    }

    /**
     * @param retentionSize in bytes.
     */
    public void setMaximumRetentionSize(final long retentionSize) {
        checkAccess(this);
        synchronized (outputLock) {
            this.maximumRetentionSize = retentionSize;
        }
    }

    public void setMaxRetentionSize(final String retentionSize) {
        setMaximumRetentionSize(convertToFileSize(retentionSize, getMaximumRetentionSize() + 1));
    }

    public int getMaxRetentionTime() {
        synchronized (outputLock) {
            return maxRetentionTime;
        }
    }

    /**
     * @param maxRetentionTime rotation periods
     */
    public void setMaxRetentionTime(final int maxRetentionTime) {
        checkAccess(this);
        synchronized (outputLock) {
            this.maxRetentionTime = maxRetentionTime;
        }
    }

    public boolean getPruneLogs() {
        synchronized (outputLock) {
            return pruneLogs;
        }
    }

    /**
     * @param pruneLogs
     */
    public void setPruneLogs(final boolean pruneLogs) throws IllegalArgumentException {
        checkAccess(this);
        synchronized (outputLock) {
            this.pruneLogs = pruneLogs;
        }
    }

    @Override
    public void setOutputStream(final OutputStream outputStream) {
        synchronized (outputLock) {
            // Every stream is wrapped in a counting stream so the bytes written can be compared
            // with rotationSize.
            this.outputStream = outputStream == null ? null : new JaltatiaCountingOutputStream(outputStream);
            super.setOutputStream(this.outputStream);
        }
    }

    public boolean getRotateOnBoot() {
        synchronized (outputLock) {
            return rotateOnBoot;
        }
    }

    public void setRotateOnBoot(final boolean rotateOnBoot) {
        checkAccess(this);
        synchronized (outputLock) {
            this.rotateOnBoot = rotateOnBoot;
        }
    }

    public String getRotatePeriod() {
        synchronized (outputLock) {
            return rotatePeriod;
        }
    }

    /**
     * @param rotatePeriod for time based rotation. Without a period, the file is rotated by size only.
     * @throws IllegalArgumentException
     * @see Period
     */
    public void setRotatePeriod(final String rotatePeriod) throws IllegalArgumentException {
        synchronized (outputLock) {
            this.rotatePeriod = rotatePeriod;
            calculateRotatePeriod();
        }
    }

    public long getRotationSize() {
        synchronized (outputLock) {
            return rotationSize;
        }
    }

    /**
     * @param rotationSize in bytes
     */
    public void setRotationSize(final long rotationSize) {
        checkAccess(this);
        synchronized (outputLock) {
            this.rotationSize = rotationSize;
        }
    }

    public void setRotateSize(final String rotationSize) {
        setRotationSize(convertToFileSize(rotationSize, getRotationSize() + 1));
    }

    public String getRotateSuffix() {
        synchronized (outputLock) {
            return rotateSuffix;
        }
    }

    /**
     * Sets the rotate suffix which is also used to construct rotated file name.
     * 
     * @param suffix to use for file rotation.
     */
    public void setRotateSuffix(final String suffix) {
        synchronized (outputLock) {
            this.rotateSuffix = suffix;
            this.rolloverSuffixDateFormat = new SimpleDateFormat(suffix);
        }
    }

    public TimeZone getTimeZone() {
        synchronized (outputLock) {
            return timeZone;
        }
    }

    public void setTimeZone(final TimeZone timeZone) {
        if (timeZone == null) {
            throw new NullPointerException("timeZone is null");
        }
        synchronized (outputLock) {
            this.timeZone = timeZone;
        }
    }

    /**
     * @param file: log file used to get array of all log files and find the total size.
     * @return total size of log files in bytes.
     */
    public long getTotalRetentionSize(File file) {
        long totalRetentionSize = 0;
        final File[] allLogFiles = getAllLogFiles(file);
        if (allLogFiles != null) {
            for (final File logfile : allLogFiles) {
                if (logfile.exists()) {
                    totalRetentionSize += logfile.length();
                }
            }
        }
        return totalRetentionSize;
    }

    public boolean getUseTimeStamp() {
        synchronized (outputLock) {
            return useTimeStamp;
        }
    }

    public void setUseTimeStamp(final boolean useTimeStamp) {
        synchronized (outputLock) {
            this.useTimeStamp = useTimeStamp;
        }
    }

    protected void calcNextRollover(final long fromTime) {
        // The suffix is taken from fromTime itself, with millisecond precision by default, and the
        // rollover time from the start of the next period. NEVER keeps the suffix but pushes the
        // rollover out to Long.MAX_VALUE.
        nextSuffix = rolloverSuffixDateFormat.format(fromTime);
        if (calculatedRotatePeriod == Period.NEVER) {
            nextRollover = Long.MAX_VALUE;
            return;
        }
        nextRollover = computeTime(fromTime, 1);
    }

    /**
     * Identifies the shortest Period time element in the specified period string.
     * 
     * @param period
     * @return The derived period.
     * @throws IllegalArgumentException If seconds or milliseconds elements were found that are not supported.
     */
    public Period calcRotatePeriod(final String period) throws IllegalArgumentException {
        // Built only so that an invalid pattern, including an unterminated quote, fails here with
        // IllegalArgumentException. This also keeps the quote-skipping loop below from running
        // past the end of the string.
        final SimpleDateFormat format = new SimpleDateFormat(period);
        format.setTimeZone(timeZone);
        final int len = period.length();
        Period rotationPeriod = Period.NEVER;
        // Scans the pattern and keeps the shortest period among its time letters. ".yyyy-MM-dd"
        // gives DAY and ".yyyy-MM-dd_HH" gives HOUR. A pattern with no time letters stays NEVER,
        // which turns off time based rotation.
        for (int i = 0; i < len; i++) {
            switch (period.charAt(i)) {
            // Text inside single quotes is a literal in SimpleDateFormat, so its letters must not
            // count as time fields.
            case '\'': {
                while (period.charAt(++i) != '\'') {
                }
                break;
            }
            case 'y':
                rotationPeriod = min(rotationPeriod, Period.YEAR);
                break;
            case 'M':
                rotationPeriod = min(rotationPeriod, Period.MONTH);
                break;
            case 'w':
            case 'W':
                rotationPeriod = min(rotationPeriod, Period.WEEK);
                break;
            case 'a':
                rotationPeriod = min(rotationPeriod, Period.HALF_DAY);
                break;
            case 'd':
            case 'E':
            case 'D':
            case 'F':
                rotationPeriod = min(rotationPeriod, Period.DAY);
                break;
            case 'k':
            case 'K':
            case 'h':
            case 'H':
                rotationPeriod = min(rotationPeriod, Period.HOUR);
                break;
            case 'm':
                rotationPeriod = min(rotationPeriod, Period.MINUTE);
                break;
            case 's':
            case 'S':
                // we do not really support a period shorter than a minute
                throw new IllegalArgumentException("Rotating by second or millisecond is not supported");
            default:
            }
        }
        return rotationPeriod;
    }

    /**
     * Calculates the current period for time based rotation.
     * 
     * @throws IllegalArgumentException
     * @see Period
     */
    public void calculateRotatePeriod() throws IllegalArgumentException {
        // The rollover is timed from the current file's last modification when it has one, so a
        // restart keeps the existing period boundary.
        calculatedRotatePeriod = calcRotatePeriod(getRotatePeriod());
        long now = System.currentTimeMillis();
        final File logFile = getFile();
        if (logFile != null) {
            final long fileLastModified = logFile.lastModified();
            if (fileLastModified > 0) now = fileLastModified;
        }
        calcNextRollover(now);
    }

    /**
     * Removes all of the log files. Then open current log file.
     * 
     * @param logFile: log file used to get array of all log files.
     */
    public void clearAllLogFiles(File logFile) {
        synchronized (outputLock) {
            final File[] allLogFiles = getAllLogFiles(logFile);
            if (allLogFiles == null) return;
            try {
                // The stream is closed before deleting. The file is then reopened without append, so
                // logging continues into an empty file.
                closeFile(logFile);
                for (final File logfile : allLogFiles) {
                    if (logfile.exists()) {
                        logfile.delete();
                    }
                }
            } catch (IOException ioe) {
                reportError("clearAllLogFiles: Unable to clear all log files. file=" + logFile, ioe, ErrorManager.OPEN_FAILURE);
            }
            try {
                openFile(logFile, false);
            } catch (IOException ioe) {
                reportError("clearAllLogFiles: Unable to open file after clearing all log files. file=" + logFile, ioe, ErrorManager.OPEN_FAILURE);
            }
        }
    }

    protected void closeFile(final File logFile) throws FileNotFoundException {
        super.setFile(null);
        // The counted length is cleared whenever no file is open.
        if (outputStream != null) outputStream.outputStreamLength = 0;
    }

    /**
     * Calculates the rotate date for the next rotate.
     * 
     * @param fromTime
     * @param retentionTime
     * @return rotate time in milliseconds.
     */
    protected long computeTime(final long fromTime, final int retentionTime) {
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(fromTime);

        // clear all fields used to extract the period
        Period period = getCalculatedRotatePeriod();

        // The cases fall through on purpose. Each period clears its own field and every finer one,
        // so the calendar lands on the start of the current period. For DAY, 14:37:12.345 becomes
        // 00:00:00.000 of the same day. Reordering the cases, or adding a break, changes which
        // fields are cleared.
        switch (period) {
        default: {
            // years
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
        }
        case MONTH: {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.clear(Calendar.WEEK_OF_MONTH);
        }
        case WEEK: {
            if (period == Period.WEEK) {
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            } else {
                calendar.clear(Calendar.DAY_OF_WEEK);
            }
            calendar.clear(Calendar.DAY_OF_WEEK_IN_MONTH);
        }
        case DAY: {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        // For HALF_DAY only the 12-hour HOUR is reset, which keeps AM_PM and starts the current
        // half day. Every coarser period also forces AM_PM to AM, so it lands on midnight.
        case HALF_DAY: {
            if (period == Period.HALF_DAY) {
                calendar.set(Calendar.HOUR, 0);
            } else {
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.AM_PM, Calendar.AM);
            }
        }
        case HOUR: {
            calendar.set(Calendar.MINUTE, 0);
        }
        case MINUTE: {
            break;
        }
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The period start is then moved by retentionTime whole periods. A value of 1 gives the
        // next rollover. A negative value reaches back in time, so DAY with -30 gives midnight 30
        // days before today. YEAR and NEVER both fall into the default, which moves by years.
        switch (period) {
        case MONTH:
            calendar.add(Calendar.MONTH, retentionTime);
            break;
        case WEEK:
            calendar.add(Calendar.WEEK_OF_YEAR, retentionTime);
            break;
        case DAY:
            calendar.add(Calendar.DATE, retentionTime);
            break;
        case HALF_DAY:
            calendar.add(Calendar.AM_PM, retentionTime);
            break;
        case HOUR:
            calendar.add(Calendar.HOUR_OF_DAY, retentionTime);
            break;
        case MINUTE:
            calendar.add(Calendar.MINUTE, retentionTime);
            break;
        default:
            calendar.add(Calendar.YEAR, retentionTime);
            break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * @param value: string of digits optionally appended by KB, MB or GB
     * @param defaultValue to use if value is null or conversion fails
     * @return if digits only then digits, else digits multiplied by 1024, (1024 * 1024) or (1024 * 1024 * 1024).
     */
    public long convertToFileSize(final String value, final long defaultValue) {
        if (value == null) return defaultValue;
        int index;
        long multiplier = 1;
        // Digits must directly precede the unit, and the unit may appear in any case. "512kb"
        // gives 524288 and "2GB" gives 2147483648. "10 MB" leaves "10 ", which fails to parse and
        // returns defaultValue.
        String s = value.trim().toUpperCase();
        if ((index = s.indexOf("KB")) != -1) {
            multiplier = 1024;
            s = s.substring(0, index);
        } else if ((index = s.indexOf("MB")) != -1) {
            multiplier = 1024 * 1024;
            s = s.substring(0, index);
        } else if ((index = s.indexOf("GB")) != -1) {
            // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, and the product with a
            // Long is computed as long.
            multiplier = 1024 * 1024 * 1024;
            s = s.substring(0, index);
        }
        if (s != null) {
            try {
                return Long.valueOf(s) * multiplier;
            } catch (NumberFormatException e) {
                reportError("convertToFileSize: [" + value + "] is not in expected format", e, ErrorManager.OPEN_FAILURE);
            }
        }
        return defaultValue;
    }

    protected void openFile(final File logFile, final boolean appendToFile) throws IOException {
        if (logFile == null) {
            closeFile(logFile);
        } else {
            // Append mode is switched only for this open and then restored, so the configured
            // append setting is unchanged afterwards.
            boolean saveAppend = getAppend();
            setAppend(appendToFile);
            super.setFile(logFile);
            setAppend(saveAppend);
            // Counting restarts from the length the file has on disk after opening.
            if (outputStream != null) outputStream.outputStreamLength = logFile.length();
        }
    }

    /**
     * @param logFile
     * @param maxRetentionTime removes any log file that has exceeded the retention time.
     * @param maxRetentionSize removes one or more least recently modified log files to bring size under maxRetentionSize.
     * @return current total size of log files in bytes.
     */
    protected long logPrune(final File logFile, final int maxRetentionTime, final long maxRetentionSize) {
        if (logFile == null) return 0;

        final File[] allLogFiles = getAllLogFiles(logFile);
        if (allLogFiles == null) return 0;
        long totalRetentionSize = 0;

        try {
            // The active file is closed during pruning because it matches the prefix and may
            // itself be deleted.
            closeFile(logFile);
            long earliestRetentionTime = getEarliestRetentionTime(maxRetentionTime);
            // First pass deletes files last modified before the retention window and totals the
            // size of the rest.
            for (final File logfile : allLogFiles) {
                if (logfile.exists()) {
                    // delete if log file has expired.
                    if (logfile.lastModified() < earliestRetentionTime) {
                        logfile.delete();
                    } else {
                        totalRetentionSize += logfile.length();
                    }
                }
            }
            // Second pass deletes the least recently modified files until the total is at or under
            // the limit. A limit of zero or less turns off size pruning.
            if (maxRetentionSize > 0 && totalRetentionSize > maxRetentionSize) {
                final File[] sortedLogFiles = sortFiles(allLogFiles);
                for (final File logfile : sortedLogFiles) {
                    if (logfile.exists()) {
                        totalRetentionSize -= logfile.length();
                        logfile.delete();
                    }
                    if (totalRetentionSize <= maxRetentionSize) {
                        break;
                    }
                }
            }
        } catch (IOException ioe) {
            if (ioe instanceof InterruptedIOException) Thread.currentThread().interrupt();
            reportError("logPrune: Unable to prune log files. file=" + logFile, ioe, ErrorManager.OPEN_FAILURE);
        }
        // Appends only if the active file survived pruning. Otherwise it is created afresh.
        boolean appendToFile = logFile.exists();
        try {
            openFile(logFile, appendToFile);
        } catch (IOException ioe) {
            reportError("logPrune: Unable to open file after pruning log files. file=" + logFile + ", appendToFile=" + appendToFile, ioe, ErrorManager.OPEN_FAILURE);
        }
        return totalRetentionSize;
    }

    protected void preWrite(final ExtLogRecord record) {

        final File logFile = getFile();
        if (logFile == null) return;

        final String pendingLogRecord = String.valueOf(record.getFormattedMessage());
        final int pendingLogRecordLen = pendingLogRecord.length();
        final long recordMillis;
        if (useTimeStamp) {
            recordMillis = record.getMillis();
        } else {
            recordMillis = System.currentTimeMillis();
        }
        // Time rotation wins over size rotation. Once the record's time reaches nextRollover, the
        // file is rotated whatever its size.
        if (recordMillis >= nextRollover) {

            // prune before possible rotate
            if (pruneLogs) {
                // The retention limit is reduced by the pending record's length, so room is left
                // for that record after pruning. If the reduced limit reaches zero or below, size
                // pruning is skipped in logPrune.
                lastTotalRetentionSize = logPrune(logFile, getMaxRetentionTime(), getMaximumRetentionSize() - pendingLogRecordLen);
            }
            // rotate before writing pending log record.
            rollover(logFile);
            // The rollover is recomputed from the record's time, not from now, so the next
            // boundary follows the timestamps being written.
            calcNextRollover(recordMillis);

        } else {

            // Long.MIN_VALUE makes the size test below always fail while no stream is open. The
            // pending length is in characters of the formatted message, not encoded bytes.
            long currentSize = (outputStream == null ? Long.MIN_VALUE : outputStream.outputStreamLength + pendingLogRecordLen);
            if (rotationSize > 0 && currentSize >= rotationSize) {

                // prune before possible rotate
                if (pruneLogs) {
                    lastTotalRetentionSize = logPrune(logFile, getMaxRetentionTime(), getMaximumRetentionSize() - pendingLogRecordLen);
                }
                // rotate before writing pending log record but not when outputStream is null to allow possible append and possible rotate later.
                rotate(logFile);
                calcNextRollover(recordMillis);

            } else if (pruneLogs && (lastTotalRetentionSize + currentSize >= getMaximumRetentionSize())) {

                lastTotalRetentionSize = logPrune(logFile, getMaxRetentionTime(), getMaximumRetentionSize() - pendingLogRecordLen);

            }
        }
    }

    /**
     * Rotates and opens a new log file if the current log file is not empty.
     * <p/>
     * When pruning is enabled the log files are pruned before the rotation.
     * <p/>
     * The next rollover time is then calculated from now.
     */
    public void rollOver() {
        synchronized (outputLock) {
            final File logFile = getFile();
            // An empty or missing file is not rotated, but the next rollover is still moved to the
            // period after now.
            if (logFile != null && logFile.exists() && logFile.length() > 0) {
                if (pruneLogs) {
                    lastTotalRetentionSize = logPrune(logFile, getMaxRetentionTime(), getMaximumRetentionSize());
                }
                rollover(logFile);
            }
            calcNextRollover(System.currentTimeMillis());
        }
    }

    protected void rollover(final File file) {
        rotate(file);
    }

    protected void rotate(final File logFile) {
        if (logFile != null && logFile.exists() && logFile.length() > 0) {
            // Stays false on success so the reopened file starts empty. It is set to true only
            // when the move fails and appendOnRotateError allows writing on into the old file.
            boolean appendToFile = false;
            try {
                // The file is closed before the move so nothing is still writing to it while it is
                // renamed.
                closeFile(logFile);
                // Rotated name is the active file's absolute path plus nextSuffix. With the
                // default suffix, "server.log" becomes "server.log.yyyy-MM-dd_HH-mm-ss-SSS" filled
                // with the time nextSuffix was computed from. REPLACE_EXISTING overwrites a
                // rotated file that has the same name.
                final Path target = Paths.get(logFile.getAbsolutePath() + nextSuffix);
                Files.move(logFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioe) {
                // Restores the interrupt flag that an InterruptedIOException consumed, so callers
                // up the stack can still see it.
                if (ioe instanceof InterruptedIOException) Thread.currentThread().interrupt();
                reportError("rotate: Unable to rotate log file. file=" + logFile + ", appendOnRotateError=" + appendOnRotateError, ioe, ErrorManager.OPEN_FAILURE);
                if (appendOnRotateError) {
                    appendToFile = true;
                }
            }
            try {
                openFile(logFile, appendToFile);
                // After reopening for append on a failed move, the counted length is reset to 0.
                // Size rotation is then not tried again until rotationSize more is written.
                if (appendToFile && outputStream != null) outputStream.outputStreamLength = 0;
            } catch (IOException ioe) {
                reportError("rotate: Unable to open file after rotate. file=" + logFile + ", appendToFile=" + appendToFile, ioe, ErrorManager.OPEN_FAILURE);
            }
        }
    }

    /**
     * Sort an array of files by last modified timestamp starting from the oldest.
     * 
     * @param a_FileList Array to sort
     */
    public File[] sortFiles(File[] a_FileList) {
        // Sorts the given array in place and returns that same array.
        Arrays.sort(a_FileList, new Comparator<File>() {

            @Override
            public int compare(File a_FileOne, File a_FileTwo) {
                long fileOneModified = a_FileOne.lastModified();
                long fileTwoModified = a_FileTwo.lastModified();
                // Ties on modification time fall back to name order, so the result is the same on
                // every call. The difference is reduced to -1, 0 or 1 before it is returned.
                long returnValue = fileOneModified - fileTwoModified;
                if (fileOneModified == fileTwoModified) {
                    returnValue = a_FileOne.getName().compareTo(a_FileTwo.getName());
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
        return a_FileList;
    }

    /**
     * Returns the minimum of the two values.
     * 
     * @param value1 The first value.
     * @param value2 The second value.
     * @return The minimum of the two values.
     */
    private static <T extends Comparable<? super T>> T min(final T value1, final T value2) {
        // Compares Period by declaration order, so MINUTE counts as the shortest and NEVER as the
        // longest. The constants of Period must stay ordered from shortest to longest.
        return value1.compareTo(value2) <= 0 ? value1 : value2;
    }

    @Override
    public String toString() {
        int logCount = 0;
        long totalRetentionSize = 0;
        final File logFile = getFile();
        String fileName = null;
        if (logFile != null) {
            fileName = logFile.getPath();
            logCount = getLogCount(logFile);
            totalRetentionSize = getTotalRetentionSize(logFile);
        }
        final TimeZone timeZone = getTimeZone();
        Calendar cal = Calendar.getInstance(timeZone);
        final Date currentTime = cal.getTime();
        cal.setTimeInMillis(getEarliestRetentionTime(maxRetentionTime));
        final Date earliestRetentionTime = cal.getTime();
        cal.setTimeInMillis(nextRollover);
        final Date nextRollover = cal.getTime();

        String str = "fileName=" + fileName + ",\n"
                + "logFile=" + logFile + ",\n"
                + "append=" + getAppend() + ", useTimeStamp=" + getUseTimeStamp() + ",\n"
                + "rotateSize=" + getRotationSize() + ", rotateOnBoot=" + getRotateOnBoot() + ", appendOnRotateError =" + getAppendOnRotateError() + ",\n"
                + "pruneLogs=" + getPruneLogs() + ", maxRetentionSize=" + getMaximumRetentionSize() + ", maxRetentionTime=" + getMaxRetentionTime() + ", currentTime=" + currentTime
                + ", earliestRetentionTime=" + earliestRetentionTime + ",\n"
                + "rotateSuffix=" + getRotateSuffix() + ", rotatePeriod=" + getRotatePeriod() + ", calculatedRotatePeriod=" + getCalculatedRotatePeriod() + ",\n"
                + "nextRollover=" + nextRollover + ", nextSuffix=" + nextSuffix + ",\n"
                + "timeZone=" + getTimeZone() + ", \n"
                + "lastTotalRetentionSize=" + getLastTotalRetentionSize() + ",\n"
                + "logCount=" + logCount + ", totalRetentionSize=" + totalRetentionSize;

        if (logCount > 0) {
            final File[] files = getAllLogFiles(logFile);
            str = str + "\nLog files:";
            for (final File log : files) {
                final Date lastModified = new Date(log.lastModified());
                str = str + "\n" + log.getPath();
                str = str + ", size=" + log.length() + ", modTime=" + lastModified + ", " + log.lastModified();
            }
        }
        return str;
    }

}
