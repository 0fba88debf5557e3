package ch.abacus.lib.net.proxy;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Helper class to get the correct Proxy to use for a given URL.
 *
 */
final class AutoProxyConfig {

  private static final Scriptable mScope;
  private static final Function mFindProxyForURLFunction;
  private static final AtomicReference<PACScriptEvaluator> EVALUATOR_INSTANCE_HOLDER;

  static {
    Scriptable scope = null;
    Function findProxyForURL = null;

    final Context cx = Context.enter();
    try {

      scope = cx.initStandardObjects();

      final Script configHelperFunctions;
      try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(AutoProxyConfig.class.getResourceAsStream("ProxyAutoConfigHelpers.js")))) {
        configHelperFunctions = cx.compileReader(reader, "ProxyAutoConfigHelpers", 1, null);
      }
      configHelperFunctions.exec(cx, scope);

      final String autoProxyScript = new Wpad().getAutoProxyConfigScript(1000);
      if (autoProxyScript != null) {
        final Script compiledAutoProxyScript = cx.compileString(autoProxyScript, "CustomersAutoProxyScript", 1, null);
        compiledAutoProxyScript.exec(cx, scope);

        findProxyForURL = (Function) scope.get("FindProxyForURL", scope);
      }
    } catch (final Throwable e) {
      getLogger().log(Level.WARNING, "Unexpected error while init auto proxy config", e);
    } finally {
      Context.exit();
    }

    mScope = scope;
    mFindProxyForURLFunction = findProxyForURL;
    EVALUATOR_INSTANCE_HOLDER = new AtomicReference<>();
  }

  private static String findProxyForURL(final String url, final String host) {
    if (mFindProxyForURLFunction == null) {
      return null;
    } else {
      final Context cx = Context.enter();
      try {
        final Object result = mFindProxyForURLFunction.call(cx, mScope, null, new Object[]{url, host});
        return result != null ? result.toString() : null;
      } finally {
        Context.exit();
      }
    }
  }

  /**
   * Parses a "host:port" string into a socket address.
   *
   * @param serverPort Example: "proxy.example:10655".
   * @return the socket address for the given host and port.
   */
  private static InetSocketAddress socketAddressFromString(final String serverPort) {
    if (serverPort == null) {
      throw new IllegalArgumentException("serverPort is null");
    }
    final String[] ss = serverPort.split(":");
    if (ss.length != 2) {
      throw new IllegalArgumentException("missing port: " + serverPort);
    }

    try {
      return new InetSocketAddress(ss[0], Integer.parseInt(ss[1]));
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("port must be a number: " + serverPort);
    }
  }

  /**
   * singular Proxy from config
   *
   * @param proxyString Example: "SOCKS proxy.example:10655"
   * @return Example: a Proxy with type {@link Proxy.Type#SOCKS}
   * and proxy.example:10655.
   */
  private static Proxy configStringToProxy(String proxyString) {
    if (proxyString == null) {
      throw new IllegalArgumentException("proxyString is null");
    }

    proxyString = proxyString.trim();

    if (proxyString.equals("DIRECT")) {
      return Proxy.NO_PROXY;
    } else {
      final String[] ss = proxyString.split(" ");
      if (ss.length != 2) {
        throw new IllegalArgumentException("missing server: " + proxyString);
      }

      if (ss[0].equals("PROXY")) {
        return new Proxy(Proxy.Type.HTTP, socketAddressFromString(ss[1]));
      } else if (ss[0].equals("SOCKS")) {
        return new Proxy(Proxy.Type.SOCKS, socketAddressFromString(ss[1]));
      } else {
        throw new IllegalArgumentException("unsupported proxy type: " + proxyString);
      }
    }
  }

  /**
   * Auto proxy config can return (possibly) more than one result, separated by ";".
   *
   * @param proxiesString Example: "PROXY proxy.example:8080; SOCKS proxy.example:1080; DIRECT"
   * @return Example: an HTTP proxy, a SOCKS proxy and {@link Proxy#NO_PROXY}, in that order
   */
  @Nonnull
  private static Proxy[] configStringToProxies(final String proxiesString) {
    if (proxiesString == null) {
      throw new IllegalArgumentException("proxiesString is null");
    }

    final String[] ss = proxiesString.split(";");
    final Proxy[] result = new Proxy[ss.length];
    for (int i = 0; i < ss.length; ++i) {
      result[i] = configStringToProxy(ss[i]);
    }
    return result;
  }

  static Proxy getFirstAutoProxyForURL(final URL url) {
    return getFirstAutoProxyForURL(findProxyForURL(url.toExternalForm(), url.getHost()));
  }

  /**
   * Same as {@link #configStringToProxies(String)} except we only want the
   * first one (the one with highest priority).
   *
   * @param proxiesString the auto proxy config result, may be null
   * @return the first proxy, or {@link Proxy#NO_PROXY} if there is none
   */
  static Proxy getFirstAutoProxyForURL(final String proxiesString) {
    if (proxiesString == null) {
      return Proxy.NO_PROXY;
    }
    final Proxy[] proxies = configStringToProxies(proxiesString);
    if (proxies.length == 0) {
      return Proxy.NO_PROXY;
    }
    return proxies[0];
  }

  @Nonnull
  private static Logger getLogger() {
    return Logger.getLogger(AutoProxyConfig.class.getName());
  }

  public static Proxy getFirstAutoProxyForURL(final URL url, @Nonnull final String pacUrl) {
    PACScriptEvaluator pacScriptEvaluator = EVALUATOR_INSTANCE_HOLDER.get();
    if (null == pacScriptEvaluator) {
      pacScriptEvaluator = new PACScriptEvaluator(pacUrl);
      EVALUATOR_INSTANCE_HOLDER.set(pacScriptEvaluator);
    } else if (!pacUrl.equals(pacScriptEvaluator.getPacConfigURL())) {
      pacScriptEvaluator = new PACScriptEvaluator(pacUrl);
      EVALUATOR_INSTANCE_HOLDER.set(pacScriptEvaluator);
    }
    return getFirstAutoProxyForURL(pacScriptEvaluator.findProxyForURL(url.toExternalForm(), url.getHost()));
  }
}
