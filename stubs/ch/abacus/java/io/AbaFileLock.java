/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.io;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

/**
 * Keeps the readers and writers of one file in this JVM apart.
 */
public final class AbaFileLock {

    private static final Map<File, ReadWriteLock> LOCKS = new ConcurrentHashMap<>();

    @Nonnull
    private final Lock lock;

    private AbaFileLock(@Nonnull Lock lock) {
        this.lock = lock;
    }

    /**
     * Waits for the lock of the file and holds it until {@link #release()}.
     *
     * @param shared true to share the lock with other shared holders, false for an exclusive one
     */
    @Nonnull
    public static AbaFileLock lockForFile(@Nonnull File file, boolean shared) {
        final ReadWriteLock rw = LOCKS.computeIfAbsent(file.getAbsoluteFile(), f -> new ReentrantReadWriteLock());
        final Lock lock = shared ? rw.readLock() : rw.writeLock();
        lock.lock();
        return new AbaFileLock(lock);
    }

    public void release() {
        lock.unlock();
    }
}
