package com.prirevik.stream;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** REPLACEMENT (see README): a stream over a file, opened to read or to write. */
public class FileStream extends Stream {
    public enum Access {
        READ, WRITE
    }

    private final File mFile;

    public FileStream(String path, Access access) {
        mFile = new File(path);
        if (access == Access.READ && !mFile.isFile()) {
            throw new UncheckedIOException(new IOException("no file " + path));
        }
        if (access == Access.WRITE) write(new byte[0]);
    }

    @Override
    public byte[] readAll() {
        try {
            return Files.readAllBytes(mFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(byte[] bytes) {
        try {
            Files.write(mFile.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
