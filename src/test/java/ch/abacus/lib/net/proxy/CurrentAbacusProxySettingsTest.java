/*
 * Steps the current settings through changes to the default config file: missing, then valid, then
 * unreadable, then valid again once custom settings are set. A file change is seen only after the
 * tracker's check interval, so each step sleeps before reading. The steps must run in order in one
 * JVM, with the default config file pointed at a fresh temporary path.
 */
package ch.abacus.lib.net.proxy;

import static ch.abacus.lib.net.proxy.PacTest.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.PropertiesUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The current settings are a singleton: the steps run in order in this JVM.
 */
class CurrentAbacusProxySettingsTest {

    /**
     * Use-for-all is on, so the HTTPS proxy read back is also 3128.
     */
    private static final String MANUAL_3128 = "<InternetSettings><Proxy><Setting>MANUAL</Setting>"
            + "<HttpHost>127.0.0.1</HttpHost><HttpPort>3128</HttpPort><UseForAll>true</UseForAll></Proxy></InternetSettings>";

    /** Waits for the tracker's check interval of 5 seconds. */
    private static void afterInterval() throws InterruptedException {
        // 200 ms beyond the 5-second interval, so the next getCurrent call is past it.
        Thread.sleep(5_200);
    }

    @Test
    void fileIsReloadedUntilCustomSettingsAreSet(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("InternetSettings.xml");
        PropertiesUtil.setDefaultProxyConfigFile(file.toFile());
        // The file does not exist yet, so the settings fall back to the platform default, which
        // this test expects to be direct.
        assertTrue(AbacusProxySettings.getCurrent().isDirectConnection(), "platform default for a missing file");

        Files.writeString(file, MANUAL_3128);
        afterInterval();
        assertEquals(http(3128), AbacusProxySettings.getCurrent().getHttpsProxy());

        // The tracker compares existence, modification time and size. This text is shorter than
        // MANUAL_3128, so the change is seen even when the modification time does not move.
        Files.writeString(file, "not xml");
        afterInterval();
        assertTrue(AbacusProxySettings.getCurrent().isDirectConnection(), "platform default for an unreadable file");

        // Once custom settings are set, later file changes no longer replace them.
        AbacusProxySettings.setCustom(AbacusProxySettings.createSimple("127.0.0.1", 8888));
        Files.writeString(file, MANUAL_3128);
        afterInterval();
        assertEquals(http(8888), AbacusProxySettings.getCurrent().getHttpProxy(), "custom settings override the file");
    }
}
