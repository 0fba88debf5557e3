/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.io.File;

import javax.annotation.Nullable;

public final class PropertiesUtil {

    @Nullable
    private static volatile File defaultProxyConfigFile;

    private PropertiesUtil() {
    }

    /**
     * @return the proxy settings file (InternetSettings.xml) of this JVM, null until it is set
     */
    @Nullable
    public static File getDefaultProxyConfigFile() {
        return defaultProxyConfigFile;
    }

    public static void setDefaultProxyConfigFile(@Nullable File file) {
        defaultProxyConfigFile = file;
    }
}
