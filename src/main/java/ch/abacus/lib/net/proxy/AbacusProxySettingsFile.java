/*
 * Converts proxy settings to and from an XML file with an InternetSettings root that holds one
 * Proxy element, whose children carry the mode, hosts, ports, bypass list, user and password.
 * Reading and writing each hold an AbaFileLock around the file access and rethrow parse or I/O
 * failures as unchecked exceptions, while load(Document) and createDocument do the mapping in each
 * direction. The Setting text picks the mode: DIRECT or PAC sets the matching flag, and any other
 * text leaves both flags off, which is how MANUAL comes back. Passwords are written only to the
 * Password element through CryptUtil, and a file with only the older PW element is read through a
 * DES decrypt.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.io.AbaFileLock;
import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;
import ch.abacus.java.security.CryptUtil;
import ch.abacus.java.xml.DOMUtil;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.ParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * ProxySettings file reading / writing.
 */
final class AbacusProxySettingsFile {

  //<editor-fold defaultstate="collapsed" desc="XML tags">
  private static final String XML_INTERNET_SETTINGS = "InternetSettings";
  private static final String XML_PROXY = "Proxy";
  private static final String XML_USER = "User";
  /**
   * Older password element: it is read only when Password is absent, and createDocument never
   * writes it.
   */
  private static final String XML_PW = "PW";
  private static final String XML_PASSWORD = "Password";
  private static final String XML_PAC_URL = "PacUrl";
  private static final String XML_HTTP_HOST = "HttpHost";
  private static final String XML_HTTP_PORT = "HttpPort";
  private static final String XML_HTTPS_HOST = "HttpsHost";
  private static final String XML_HTTPS_PORT = "HttpsPort";
  private static final String XML_NO_PROXY_HOSTS = "NoProxyHosts";
  /**
   * The bypass list is joined with this string on write and split on the char below on read, so
   * both must stay the same character.
   */
  private static final String XML_NO_PROXY_HOSTS_SEPARATOR = "|";
  private static final char XML_NO_PROXY_HOSTS_SEPARATOR_CHAR = '|';
  private static final String XML_SETTING = "Setting";
  /**
   * Written when neither direct nor PAC is set; load never compares against it, since both flags
   * simply come back false.
   */
  private static final String XML_SETTING_MANUAL = "MANUAL";
  private static final String XML_SETTING_DIRECT = "DIRECT";
  private static final String XML_SETTING_PAC = "PAC";
  private static final String XML_USE_FOR_ALL = "UseForAll";
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="load">
  /**
   * Read the file.
   *
   * @param xml The xml file.
   * @return The loaded settings or null if file does not exist.
   */
  @Nullable
  static ProxySettings load(@Nonnull final File xml) {
    // The lock is taken before the existence check and released in finally, so it is also released
    // on the null return and when parsing fails.
    final AbaFileLock l = AbaFileLock.lockForFile(xml, false);
    try {
      if (!xml.exists()) {
        return null;
      }
      return new ProxySettings(load(new Document(xml)));
    } catch (ParseException ex) {
      // ParseException is checked, so it is rethrown unchecked and callers need not declare it.
      throw ExceptionUtil.toUnchecked(ex);
    } finally {
      l.release();
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="write">
  /**
   * Writes the given settings into file.
   *
   * @param xml
   * The destination XML file.
   * @param settings
   * The settings to write.
   */
  static void write(@Nonnull final File xml, @Nonnull final ProxySettings settings) {
    final AbaFileLock l = AbaFileLock.lockForFile(xml, false);
    try {
      // The document is built before the output stream is opened, so an exception from
      // createDocument leaves the existing file untouched.
      final Document doc = createDocument(settings);
      final FileOutputStream fos = new FileOutputStream(xml);
      try {
        doc.write(xml);
      } finally {
        StreamUtil.close(fos);
      }
    } catch (IOException ex) {
      throw ExceptionUtil.toUnchecked(ex);
    } finally {
      l.release();
    }
  }
  //</editor-fold>

  @Nonnull
  static MutableProxySettings load(@Nonnull final Document doc) {
    final Element internetSettings = doc.getElement(XML_INTERNET_SETTINGS);
    final Element proxy = internetSettings.getElement(XML_PROXY);

    final MutableProxySettings ret = new MutableProxySettings();

    // getString trims the text, and an absent or empty Setting gives null, which makes both flags
    // below false.
    final String setting = getString(proxy, XML_SETTING);

    ret.setDirect(XML_SETTING_DIRECT.equals(setting));
    ret.setPac(XML_SETTING_PAC.equals(setting));

    ret.setHttpHost(getString(proxy, XML_HTTP_HOST));
    // An absent or empty HttpPort gives null here, and StringUtil.parseInt is given 8080 as its
    // fallback; the HTTPS port works the same way.
    ret.setHttpPort(StringUtil.parseInt(getString(proxy, XML_HTTP_PORT), 8080));

    // Only the text true, in any letter case, turns the flag on; an absent element or any other
    // text leaves it false.
    ret.setUseHttpForAllProtocols("true".equalsIgnoreCase(getString(proxy, XML_USE_FOR_ALL)));

    ret.setHttpsHost(getString(proxy, XML_HTTPS_HOST));
    ret.setHttpsPort(StringUtil.parseInt(getString(proxy, XML_HTTPS_PORT), 8080));

    // For example, "localhost|*.intra" splits on '|' into two entries, matching the join done in
    // createDocument.
    ret.setNoProxyFor(StringUtil.split(getString(proxy, XML_NO_PROXY_HOSTS), XML_NO_PROXY_HOSTS_SEPARATOR_CHAR));

    // password
    ret.setUser(getString(proxy, XML_USER));
    // The presence of the Password element, not its content, picks the format: an empty Password
    // element still wins and gives a null password without PW being read.
    final Element pwe = proxy.getElement(XML_PASSWORD);
    if (pwe != null) {
      ret.setPassword(deobfuscate(getString(proxy, XML_PASSWORD)));
    } else {
      // Files without Password are read in the older PW format, and a missing PW gives a null
      // password.
      ret.setPassword(legacyDecrypt(getString(proxy, XML_PW)));
    }
    ret.setPacUrl(getString(proxy, XML_PAC_URL));

    return ret;
  }

  /**
   * Each value goes into its own child of Proxy in the fixed order below, and the document is only
   * built in memory here.
   */
  @Nonnull
  static Document createDocument(@Nonnull final ProxySettings settings) {
    final Document ret = new Document();

    ret.setEncoding("UTF-8");
    final Element internetSettings = new Element(XML_INTERNET_SETTINGS);
    ret.appendChild(internetSettings);
    final Element proxy = new Element(XML_PROXY);
    internetSettings.appendChild(proxy);

    // simulate non standard enumeration
    String setting = XML_SETTING_MANUAL;
    // Direct is tested first, so settings flagged both direct and PAC are written as DIRECT and
    // read back with PAC false.
    if (settings.isDirect()) {
      setting = XML_SETTING_DIRECT;
    } else if (settings.isPac()) {
      setting = XML_SETTING_PAC;
    }
    DOMUtil.addElement(proxy, XML_SETTING, setting);
    DOMUtil.addElement(proxy, XML_HTTP_HOST, settings.getHttpHost());
    DOMUtil.addElement(proxy, XML_HTTP_PORT, String.valueOf(settings.getHttpPort()));
    DOMUtil.addElement(proxy, XML_USE_FOR_ALL, String.valueOf(settings.isUseHttpForAllProtocols()));
    DOMUtil.addElement(proxy, XML_HTTPS_HOST, settings.getHttpsHost());
    DOMUtil.addElement(proxy, XML_HTTPS_PORT, String.valueOf(settings.getHttpsPort()));
    DOMUtil.addElement(proxy, XML_NO_PROXY_HOSTS,
        StringUtil.listToString(settings.getNoProxyFor(), XML_NO_PROXY_HOSTS_SEPARATOR));
    DOMUtil.addElement(proxy, XML_USER, settings.getUser());
    // Only the Password element is written, so a file read in the PW format is stored in the newer
    // format on its next write.
    DOMUtil.addElement(proxy, XML_PASSWORD, obfuscate(settings.getPassword()));
    DOMUtil.addElement(proxy, XML_PAC_URL, settings.getPacUrl());
    return ret;
  }

  /**
   * Returns the trimmed text of the named child, or null when the parent or child is missing or
   * the text is empty per StringUtil.isEmpty; for example, " 8080 " gives "8080".
   */
  @Nullable
  private static String getString(@Nullable final Element parent, @Nonnull final String name) {
    if (parent == null) {
      return null;
    }
    final Element e = parent.getElement(name);
    if (e == null) {
      return null;
    }
    final String ret = e.getString();
    if (StringUtil.isEmpty(ret)) {
      return null;
    } else {
      return ret.trim();
    }
  }

  /**
   * Keeps null as null instead of handing it to CryptUtil.
   */
  @Nullable
  private static String obfuscate(@Nullable final String value) {
    if (value == null) {
      return null;
    } else {
      return CryptUtil.obfuscate(value);
    }
  }

  /**
   * Keeps null as null instead of handing it to CryptUtil.
   */
  @Nullable
  private static String deobfuscate(@Nullable final String value) {
    if (value == null) {
      return null;
    } else {
      return CryptUtil.deobfuscate(value);
    }
  }

  /**
   * Old decrypt method, for backwards compatibility.
   *
   * @param pw The encrypted password.
   * @return The decrypted password.
   */
  @Nullable
  private static String legacyDecrypt(@Nullable final String pw) {
    // A null PW means no password is stored.
    if (pw == null) {
      return null;
    }
    try {
      // The MIME decoder skips line breaks and any other characters outside the Base64 alphabet in
      // the stored text.
      final Base64.Decoder decoder = Base64.getMimeDecoder();
      // DESKeySpec takes only the first eight bytes of this array as the key.
      final DESKeySpec desKeySpec = new DESKeySpec(new byte[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O',
          'L', 'D', 'R'});
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      final SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
      // ECB with PKCS5 padding must match how the value was encrypted, and the padding is removed
      // by doFinal.
      final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      // The decrypted bytes become text using the platform default charset.
      return new String(cipher.doFinal(decoder.decode(pw)));
    } catch (Exception ex) {
      // Any failure, such as bad Base64, wrong padding or a missing algorithm, is rethrown
      // unchecked, so a corrupt PW makes the whole load fail.
      throw ExceptionUtil.toUnchecked(ex);
    }
  }
}
