/*
 * Round-trips proxy settings through an InternetSettings.xml file. writeCurrent stores them in the
 * file set as the default config file, and getCurrent reads every value back, although the
 * password does not appear in plain text in the file. The second test writes a file by hand whose
 * password is DES-encrypted and Base64-encoded, and shows that load still decodes this form and
 * fills a missing port with 8080.
 */
package ch.abacus.lib.net.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.PropertiesUtil;
import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbacusProxySettingsFileTest {

    @Test
    void writeCurrentStoresEveryValueAndHidesThePassword(@TempDir Path dir) throws Exception {
        final File file = dir.resolve("InternetSettings.xml").toFile();
        // The file must be registered before writeCurrent, because both writeCurrent and
        // getCurrent below work on the default config file.
        PropertiesUtil.setDefaultProxyConfigFile(file);
        final MutableProxySettings m = new MutableProxySettings();
        m.setHttpHost("http.proxy.test");
        m.setHttpPort(3128);
        m.setHttpsHost("https.proxy.test");
        m.setHttpsPort(3129);
        // The exemptions go in as a List and come back from getNoProxyFor as a Set, so the
        // comparison does not depend on order.
        m.setNoProxyFor(List.of("localhost", "*.intra.test"));
        m.setUser("alice");
        m.setPassword("s3cret-pw");
        m.setPacUrl("http://pac.test/proxy.pac");

        CurrentAbacusProxySettings.writeCurrent(new ProxySettings(m));

        final String xml = Files.readString(file.toPath());
        // A PAC URL is also set, yet the mode is written as MANUAL and isPac is false below, so a
        // PAC URL alone does not select PAC mode. Each assertion message is the whole file, so a
        // failure shows what was written.
        assertTrue(xml.contains("<Setting>MANUAL</Setting>"), xml);
        // The password is absent in plain form, yet getPassword returns it, so it is stored
        // encoded and decoded on reading.
        assertFalse(xml.contains("s3cret-pw"), xml);
        final ProxySettings loaded = AbacusProxySettings.getCurrent().getProxySettings();
        assertFalse(loaded.isDirect());
        assertFalse(loaded.isPac());
        assertFalse(loaded.isUseHttpForAllProtocols());
        assertEquals("http.proxy.test", loaded.getHttpHost());
        assertEquals(3128, loaded.getHttpPort());
        assertEquals("https.proxy.test", loaded.getHttpsHost());
        assertEquals(3129, loaded.getHttpsPort());
        assertEquals(Set.of("localhost", "*.intra.test"), loaded.getNoProxyFor());
        assertEquals("alice", loaded.getUser());
        assertEquals("s3cret-pw", loaded.getPassword());
        assertEquals("http://pac.test/proxy.pac", loaded.getPacUrl());
    }

    @Test
    void legacyDesPasswordIsStillRead(@TempDir Path dir) throws Exception {
        // Encrypts the password with DES/ECB/PKCS5Padding. DESKeySpec takes the key from the first
        // eight bytes of the ASCII string.
        final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("KEY_PLACEHOLDR".getBytes(StandardCharsets.US_ASCII))));
        // The PW element holds the Base64 text of the cipher bytes.
        final String pw = Base64.getEncoder().encodeToString(cipher.doFinal("legacy-pw".getBytes(StandardCharsets.UTF_8)));
        final Path file = dir.resolve("InternetSettings.xml");
        // No HttpPort element is written, which makes load supply the default port.
        Files.writeString(file, "<InternetSettings><Proxy><Setting>MANUAL</Setting><HttpHost>p.test</HttpHost>"
                + "<User>bob</User><PW>" + pw + "</PW></Proxy></InternetSettings>");

        // load reads the given file directly, with no default config file registered.
        final ProxySettings loaded = AbacusProxySettingsFile.load(file.toFile());

        assertEquals("bob", loaded.getUser());
        assertEquals("legacy-pw", loaded.getPassword());
        assertEquals(8080, loaded.getHttpPort(), "a missing port defaults to 8080");
    }
}
