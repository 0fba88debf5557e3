/*
 * Makes credentials available per thread to the JDK's default Authenticator. init installs an
 * inner Authenticator as the JVM-wide default, and set stores a handler with server and optional
 * proxy credentials in a ThreadLocal. When the JDK asks for a password, the inner class lets the
 * calling thread's handler answer for the requestor type. Without a handler, it answers only proxy
 * requests, through a static handler method. The execute variants bind credentials, run the task
 * and clear them in a finally block.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.Checks;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.Throwing;
import ch.abacus.java.annotation.Reviewed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default {@link Authenticator} serving thread-bound server and proxy credentials.
 */
public final class AbacusAuthenticator {
    
    /**
     * Each thread sees only the handler it set itself, so credentials bound on one thread are
     * never served to connections opened by another.
     */
    @Reviewed("CR-ATK-262")
    private static final ThreadLocal<AuthenticationHandler> AUTH = new ThreadLocal<>();
    
    private AbacusAuthenticator() {
    }
    
    /**
     * The JDK consults only the default Authenticator, so this must run before authenticated
     * connections are opened.
     */
    public static void init() {
        Authenticator.setDefault(new AuthenticatorImpl());
        NoAuthCache.init();
    }
    
    public static void set(@Nonnull String serverUser, @Nonnull String serverPassword) {
        set(serverUser, serverPassword.toCharArray());
    }
    
    public static void set(@Nonnull String serverUser, @Nonnull char[] serverPassword) {
        set(serverUser, serverPassword, null, null);
    }
    
    /**
     * Replaces any handler already set on this thread; proxy user and password may be null, and
     * the String overloads reach here after toCharArray.
     */
    static void set(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nullable String proxyUser, @Nullable char[] proxyPassword) {
        Checks.checkNotNull(serverUser, "No server user");
        Checks.checkNotNull(serverPassword, "No server password");
        AUTH.set(new AuthenticationHandler(serverUser, serverPassword, proxyUser, proxyPassword));
    }
    
    /**
     * remove drops the thread's entry entirely, which matters on pooled threads that outlive the
     * call.
     */
    public static void clear() {
        AUTH.remove();
    }
    
    public static void execute(@Nonnull String serverUser, @Nonnull String serverPassword, @Nonnull Runnable runnable) {
        execute(serverUser, serverPassword.toCharArray(), runnable);
    }
    
    public static void execute(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nonnull Runnable runnable) {
        set(serverUser, serverPassword);
        // The finally clears the credentials even when the task throws, so a reused thread does
        // not keep serving them to later connections.
        try {
            runnable.run();
        } finally {
            clear();
        }
    }
    
    public static void executeSafe(@Nonnull String serverUser, @Nonnull String serverPassword, @Nonnull Throwing throwing) {
        executeSafe(serverUser, serverPassword.toCharArray(), throwing);
    }
    
    /**
     * For callers that cannot declare Exception: any exception from the task is passed to
     * ExceptionUtil.toUnchecked and the result is thrown.
     */
    public static void executeSafe(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nonnull Throwing throwing) {
        try {
            execute(serverUser, serverPassword, throwing);
        } catch (Exception e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    public static void execute(@Nonnull String serverUser, @Nonnull String serverPassword, @Nonnull Throwing throwing) throws Exception {
        execute(serverUser, serverPassword.toCharArray(), throwing);
    }
    
    public static void execute(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nonnull Throwing throwing) throws Exception {
        set(serverUser, serverPassword);
        try {
            throwing.run();
        } finally {
            clear();
        }
    }
    
    @Nonnull
    public static <V> V executeSafe(@Nonnull String serverUser, @Nonnull String serverPassword, @Nonnull Callable<V> callable) {
        return executeSafe(serverUser, serverPassword.toCharArray(), callable);
    }
    
    @Nonnull
    public static <V> V executeSafe(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nonnull Callable<V> callable) {
        try {
            return execute(serverUser, serverPassword, callable);
        } catch (Exception e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    @Nonnull 
    public static <V> V execute(@Nonnull String serverUser, @Nonnull String serverPassword, @Nonnull Callable<V> callable) throws Exception {
        return execute(serverUser, serverPassword.toCharArray(), callable);
    }
    
    /**
     * Returns whatever the callable returns; executeNullable below has the same body and differs
     * only in its annotation.
     */
    @Nonnull 
    public static <V> V execute(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nonnull Callable<V> callable) throws Exception {
        set(serverUser, serverPassword);
        try {
            return callable.call();
        } finally {
            clear();
        }
    }
    
    @Nullable
    public static <V> V executeNullableSafe(@Nonnull String serverUser, @Nonnull String serverPassword, @Nonnull Callable<V> callable) {
        return executeNullableSafe(serverUser, serverPassword.toCharArray(), callable);
    }
    
    @Nullable
    public static <V> V executeNullableSafe(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nonnull Callable<V> callable) {
        try {
            return executeNullable(serverUser, serverPassword, callable);
        } catch (Exception e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    @Nullable
    public static <V> V executeNullable(@Nonnull String serverUser, @Nonnull String serverPassword, @Nonnull Callable<V> callable) throws Exception {
        return executeNullable(serverUser, serverPassword.toCharArray(), callable);
    }
    
    @Nullable
    public static <V> V executeNullable(@Nonnull String serverUser, @Nonnull char[] serverPassword, @Nonnull Callable<V> callable) throws Exception {
        set(serverUser, serverPassword);
        try {
            return callable.call();
        } finally {
            clear();
        }
    }
    
    private static class AuthenticatorImpl extends Authenticator {
        
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            
            // Runs on the thread that opened the connection, so this lookup finds the credentials
            // bound there by set or execute.
            AuthenticationHandler handler = AUTH.get();
            if (handler != null) {
                return handler.getAuthentication(getRequestorType());
            }
            
            // Without thread credentials only proxy challenges get an answer; server challenges
            // return null, which the JDK treats as no credentials available.
            if (Authenticator.RequestorType.PROXY.equals(getRequestorType())) {
                return AuthenticationHandler.getProxyAuthentication();
            }
            
            return null;
        }
    }
}
