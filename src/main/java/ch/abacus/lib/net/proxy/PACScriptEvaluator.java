/*
 * Evaluates a PAC script fetched from a configured URL inside a Rhino scope and answers
 * FindProxyForURL queries with the script's raw result string. Building a scope means running the
 * helper functions from the ProxyAutoConfigHelpers.js resource, then the fetched script, then
 * looking up its FindProxyForURL function. Before each query, at most once per reload interval,
 * the script is fetched again, and the scope is rebuilt only when its text changed. When setup
 * fails or no script is found, queries return null.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.StringUtil;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class PACScriptEvaluator {

  private static final Logger LOG = Logger.getLogger(PACScriptEvaluator.class.getSimpleName());

  /**
   * Scope and function are replaced together by init, and a query uses whichever pair is current.
   */
  private Scriptable mScope;
  private Function mFindProxyForURLFunction;
  private String mAutoProxyScript;

  private final String mPacConfigURL;

  /**
   * Time of the last reload check, set after the constructor's init and after every check.
   */
  private volatile long mLastScriptCheck;

  /**
   * time in milliseconds within no additional reload check is made.
   */
  private int mReloadCheckIntervallMS = 5 * 1000;

  public PACScriptEvaluator(final String pacConfigURL) {
    mPacConfigURL = pacConfigURL;
    init();
    mLastScriptCheck = System.currentTimeMillis();
  }

  /**
   * @return the URL the PAC script is read from
   */
  public String getPacConfigURL() {
    return mPacConfigURL;
  }

  private void init() {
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

      // Stored even when empty so later checks have text to compare against; if the helper
      // resource fails first, the previous text stays.
      mAutoProxyScript = readAutoProxyScript();
      if (!StringUtil.isEmpty(mAutoProxyScript)) {
        final Script compiledAutoProxyScript = cx.compileString(
              mAutoProxyScript, "CustomersAutoProxyScript", 1, null);
        compiledAutoProxyScript.exec(cx, scope);

        // A value that is not a Function makes this cast throw, and the catch below turns that
        // into a warning with a null function.
        findProxyForURL = (Function) scope.get("FindProxyForURL", scope);
      }
    } catch (final Throwable e) {
      LOG.log(Level.WARNING, "Unexpected error while init auto proxy config", e);
    } finally {
      Context.exit();
    }

    // Assigned even after a failure, so a failed init leaves queries returning null until a later
    // rebuild succeeds.
    mScope = scope;
    mFindProxyForURLFunction = findProxyForURL;
  }

  public String readAutoProxyScript() {
    return new Wpad(mPacConfigURL).getAutoProxyConfigScript(1000);
  }

  public String getAutoProxyScript() {
    return mAutoProxyScript;
  }

  private void checkForNewScript() {
    final long delta = System.currentTimeMillis() - mLastScriptCheck;
    final int checkIntervallMS = getReloadCheckIntervallMS();

    // An interval of 0 checks on every call, and a negative delta, as after the clock moves back,
    // forces a check too; with 5000 ms and a last check 6000 ms ago, the script is fetched again.
    if (checkIntervallMS == 0 || delta > checkIntervallMS || delta < 0) {
      String autoScript = null;
      try {
        autoScript = readAutoProxyScript();
      } catch (final RuntimeException e) {
        LOG.log(Level.WARNING, "Could not reload auto proxy config, keeping the current one", e);
      }
      // A null or failed fetch keeps the current scope, and only changed text triggers a full
      // rebuild.
      if (autoScript != null) {
        if (!autoScript.equals(mAutoProxyScript)) {
          init();
        }
      }
      // Updated even when the fetch failed, so a failing source is tried again only after another
      // interval.
      mLastScriptCheck = System.currentTimeMillis();
    }
  }

  public String findProxyForURL(final URL url) {
    return findProxyForURL(url.toExternalForm(), url.getHost());
  }

  public String findProxyForURL(final String url, final String host) {
    // Runs before the null check, so a script that becomes available later can still be picked up.
    checkForNewScript();
    if (mFindProxyForURLFunction == null) {
      return null;
    }
    final Context cx = Context.enter();
    try {
      final Object result = mFindProxyForURLFunction.call(cx, mScope, null, new Object[]{url, host});
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(url + " , " + host + " -> " + result);
      }
      return result != null ? result.toString() : null;
    } finally {
      Context.exit();
    }
  }

  public int getReloadCheckIntervallMS() {
    return mReloadCheckIntervallMS;
  }

  public void setReloadCheckIntervallMS(final int reloadCheckIntervallMS) {
    // Zero is allowed and means a check on every query.
    if (reloadCheckIntervallMS < 0) {
      throw new IllegalArgumentException("must not be negative");
    }
    mReloadCheckIntervallMS = reloadCheckIntervallMS;
  }
}
