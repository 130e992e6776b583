package com.jaltatia.logging.jboss;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on to the wrapped stream and counts the bytes written in outputStreamLength,
 * which JaltatiaPeriodicRetentionFileHandler compares with its rotation size.
 */
public class JaltatiaCountingOutputStream extends OutputStream {

    private final OutputStream delegate;

    /**
     * Bytes written so far. The handler seeds it with the file's length on open and clears it on
     * close.
     */
    long outputStreamLength;

    public JaltatiaCountingOutputStream(final OutputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(final int b) throws IOException {
        delegate.write(b);
        outputStreamLength++;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        delegate.write(b, off, len);
        outputStreamLength += len;
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
