/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.io.File;

import javax.annotation.Nonnull;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * @return a tracker of the file's current state
     */
    @Nonnull
    public static FileModificationTracker trackFileChange(@Nonnull File file) {
        return new FileModificationTracker(file);
    }

    /**
     * Tells when a file's modification time, size or existence changed.
     */
    public static final class FileModificationTracker {

        @Nonnull
        private final File file;
        private long checkIntervalMS;
        private long lastCheck;
        private String state;

        FileModificationTracker(@Nonnull File file) {
            this.file = file;
            this.state = stateOf(file);
            this.lastCheck = System.currentTimeMillis();
        }

        /**
         * @param seconds the file is looked at no more than once within this time
         */
        public synchronized void setCheckInterval(int seconds) {
            this.checkIntervalMS = seconds * 1000L;
        }

        /**
         * @return true once after the file changed, false while the check interval has not passed
         */
        public synchronized boolean isChanged() {
            final long now = System.currentTimeMillis();
            if (now - lastCheck < checkIntervalMS) {
                return false;
            }
            lastCheck = now;
            final String current = stateOf(file);
            if (current.equals(state)) {
                return false;
            }
            state = current;
            return true;
        }

        @Nonnull
        private static String stateOf(@Nonnull File file) {
            return file.exists() + "/" + file.lastModified() + "/" + file.length();
        }
    }
}
