package com.telrator.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in for android.system.Os: the JVM host cannot duplicate a file descriptor, so dup fails with EBADF,
 * as on a device whose descriptor cannot be duplicated. It takes the place of Robolectric's own Os shadow, whose
 * offset keeping for lseek (SEEK_SET and SEEK_CUR) and sysconf (-1) it repeats.
 */
@Implements(Os.class)
public class ShadowOsNoDup {

    private static final Map<FileDescriptor, Long> offsets = new HashMap<>();

    @Implementation
    protected static FileDescriptor dup(FileDescriptor oldFd) throws ErrnoException {
        throw new ErrnoException("dup", OsConstants.EBADF);
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        // Unlike the real lseek, SEEK_END is taken as an absolute offset.
        long position = whence == OsConstants.SEEK_CUR ? offsets.getOrDefault(fd, 0L) + offset : offset;
        offsets.put(fd, position);
        return position;
    }

    @Implementation
    protected static long sysconf(int name) {
        return -1;
    }
}
