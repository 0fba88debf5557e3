package ch.abacus.lib.net.proxy;

import ch.abacus.java.FileUtil;
import ch.abacus.java.LogLevel;
import ch.abacus.java.PropertiesUtil;
import ch.abacus.java.ReflectionUtil;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.net.ProxySettings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The settings currently loaded.
 */
@RestrictedTo({"ch.abacus.lib.net.proxy.AbacusProxySettings", "ch.abacus.atk.servicemanager.ui.interactive.proxy.PageProxy",
  "ch.abacus.publ.ulc.lib.menu.ProxySettingsPane"})
public final class CurrentAbacusProxySettings {

  private static final Logger LOG = Logger.getLogger(CurrentAbacusProxySettings.class.getName());

  @Reviewed("CR-ATK-262")
  private static final CurrentAbacusProxySettings INSTANCE = new CurrentAbacusProxySettings();

  /**
   * Keeps track of changes of file {@link #file}.<br>
   * Is only created in first {@link #get()} call.
   */
  private volatile FileUtil.FileModificationTracker tracker;

  /**
   * Contains the file that has been tracked from within {@link #tracker} and has been evaluated for {@link #settings} content.
   */
  private volatile File file;

  /**
   * If true, proxy settings are no longer loaded from {@link #file}.<br>
   * Set to true when settings are set directly via {@link #set(ch.abacus.lib.net.proxy.AbacusProxySettings)}.
   */
  private volatile boolean disableLoadFromFile;

  /**
   * The settings last loaded from {@link #file} or set via {@link #set(ch.abacus.lib.net.proxy.AbacusProxySettings)}.
   */
  private volatile AbacusProxySettings settings;

  private CurrentAbacusProxySettings() {
  }

  //<editor-fold defaultstate="collapsed" desc="get / set">
  /**
   * @return Reloads settings from file if necessary.
   */
  @Nonnull
  private AbacusProxySettings getImpl() {
    if (disableLoadFromFile) {
      return this.settings;
    }
    if (this.tracker == null) {
      synchronized (INSTANCE) {
        if (this.tracker == null) {
          this.file = getDefaultProxyConfigFile();
          this.settings = load(true);
          this.tracker = FileUtil.trackFileChange(file);
          this.tracker.setCheckInterval(5);
          return this.settings;
        }
      }
    }
    if (this.tracker.isChanged()) {
      this.settings = load(false);
    }
    return this.settings;
  }

  private void setImpl(@Nonnull AbacusProxySettings settings) {
    this.settings = settings;
    this.disableLoadFromFile = true;
  }
  //</editor-fold>

  @Nonnull
  private AbacusProxySettings load(boolean first) {
    if (this.file.exists()) {
      try {
        final ProxySettings loaded = AbacusProxySettingsFile.load(this.file);
        if (loaded != null) {
          LOG.log(LogLevel.ALWAYS, "Proxy settings " + (first ? "" : "re-") + "loaded from " + this.file);
          return new AbacusProxySettings(loaded);
        }
      } catch (final Exception ex) {
        LOG.log(Level.SEVERE, "Could not read " + this.file, ex);
      }
    }
    LOG.log(LogLevel.ALWAYS, "Default proxy settings " + (first ? "" : "re-") + "loaded");
    return ProxyInternalUtil.createDefault();
  }

  /**
   * @return Rereads file changes of the current settings.
   */
  @Nonnull
  static AbacusProxySettings get() {
    return INSTANCE.getImpl();
  }

  /**
   * Overrides current settings.
   *
   * @param settings The settings to set.
   */
  static void set(@Nonnull AbacusProxySettings settings) {
    INSTANCE.setImpl(settings);
  }

  /**
   * Stores the given settings into the file.
   *
   * @param settings The settings to write.
   */
  public static void writeCurrent(@Nonnull final ProxySettings settings) {
    AbacusProxySettingsFile.write(getDefaultProxyConfigFile(), settings);
  }

  /**
   * Gets the file containing the proxy settings.
   * Uses ch.abacus.java.PropertiesUtil.getDefaultProxyConfigFile()
   *
   * @return The path to InternetSettings.xml for the current environment. <br>
   * If no such path is configured, it looks for a method ch.abacus.lib.system.AbaSystemPaths.getAbacSystemDirectory() and calls it,
   * logging a severe message.<br>
   * If this fails, throw {@link IllegalStateException}.
   */
  @Nonnull
  private static File getDefaultProxyConfigFile() {
    final File path = PropertiesUtil.getDefaultProxyConfigFile();
    if (path != null) {
      return path;
    }
    final Class<?> abaPathClass = ReflectionUtil.classForNameLenient("ch.abacus.lib.system.AbaSystemPaths");
    if (abaPathClass == null) {
      throw new IllegalStateException("Legacy workaround not possible. No default proxy config file property. You have to call ch.abacus.lib.tools.AbacusSecurityManager.register() (or ch.abacus.lib.proxy.DefaultProxyConfigFile.init() if you JVM needs to run without AbacusSecurityManager, or ch.abacus.java.PropertiesUtil.setDefaultProxyConfigFile() if you can not add atk_abalib_core as a dependency)");
    }
    try {
      final Method getAbacSystemDirectory = abaPathClass.getDeclaredMethod("getAbacSystemDirectory", String[].class);
      final File ret = (File) getAbacSystemDirectory.invoke(null, new Object[]{new String[]{"InternetSettings.xml"}});
      LOG.severe("Legacy workaround active. No default proxy config file property. You have to call ch.abacus.lib.tools.AbacusSecurityManager.register() (or ch.abacus.lib.proxy.DefaultProxyConfigFile.init() if you JVM needs to run without AbacusSecurityManager, or ch.abacus.java.PropertiesUtil.setDefaultProxyConfigFile() if you can not add atk_abalib_core as a dependency)");
      return ret;
    } catch (final Exception ex) {
      throw new IllegalStateException("Legacy workaround failed. No default proxy config file property. You have to call ch.abacus.lib.tools.AbacusSecurityManager.register() (or ch.abacus.lib.proxy.DefaultProxyConfigFile.init() if you JVM needs to run without AbacusSecurityManager, or ch.abacus.java.PropertiesUtil.setDefaultProxyConfigFile() if you can not add atk_abalib_core as a dependency)");
    }
  }

}
