package ch.abacus.lib.net.proxy;

import ch.abacus.java.StringUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstraction of the code required to handle different kind of authentications for HTTP and HTTPs communication.
 */
final class AuthenticationHandler {

  /**
   * Set to true after the first server authentication request.
   */
  private boolean serverAuthRequested;
  /**
   * Set to true after the first proxy authentication request.
   */
  private boolean proxyAuthRequested;

  /**
   * HTTP Server user.
   */
  @Nonnull
  private final String serverUser;
  /**
   * HTTP Server password.
   */
  @Nonnull
  private final char[] serverPw;

  /**
   * Proxy user.
   */
  @Nullable
  private final String proxyUser;
  /**
   * Proxy password.
   */
  @Nullable
  private final char[] proxyPw;

  /**
   * Creates the instance that will handle the authentication based on the given users and passwords.
   *
   * @param serverUser The server request user.
   * @param serverPw The server request password.
   * @param proxyUser The proxy user.
   * @param proxyPw The proxy password.
   */
  AuthenticationHandler(@Nonnull final String serverUser, @Nonnull final char[] serverPw, @Nullable final String proxyUser, @Nullable final char[] proxyPw) {
    this.serverUser = serverUser;
    this.serverPw = serverPw;
    this.proxyUser = proxyUser;
    this.proxyPw = proxyPw;
  }

  /**
   * Returns the password authentication.
   *
   * @param requestorType the authentication requestor type, e.g proxy or server.
   * @return the password authentication or null.
   */
  @Nullable
  PasswordAuthentication getAuthentication(@Nonnull final Authenticator.RequestorType requestorType) {
    switch (requestorType) {
      case PROXY:
        if (proxyAuthRequested) {
          throw new IllegalStateException("HTTP 401 unauthorized");
        }
        proxyAuthRequested = true;
        if (proxyUser == null || proxyPw == null) {
          return getProxyAuthentication();
        } else {
          return new PasswordAuthentication(proxyUser, proxyPw);
        }
      case SERVER:
        if (serverAuthRequested) {
          throw new IllegalStateException("HTTP 401 unauthorized");
        }
        serverAuthRequested = true;
        return new PasswordAuthentication(serverUser, serverPw);
      default:
        throw new UnsupportedOperationException("Not supported " + requestorType);
    }
  }

  @Nullable
  static PasswordAuthentication getProxyAuthentication() {
    final AbacusProxySettings settings = AbacusProxySettings.getCurrent();
    if (StringUtil.isEmpty(settings.getUser()) || StringUtil.isEmpty(settings.getPassword())) {
      return null;
    }
    return new PasswordAuthentication(settings.getUser(), settings.getPassword().toCharArray());
  }

}
