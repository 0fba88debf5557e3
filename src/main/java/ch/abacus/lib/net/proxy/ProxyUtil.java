/*
 * Public entry point, restricted to the ch.abacus.abaclient packages, handing out the default
 * proxy settings built by ProxyInternalUtil.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.annotation.RestrictedTo;

import javax.annotation.Nonnull;

@RestrictedTo("ch.abacus.abaclient.**")
public final class ProxyUtil {

    private ProxyUtil() {
        // no instances
    }

    @Nonnull
    public static AbacusProxySettings createDefault() {
        return ProxyInternalUtil.createDefault();
    }

}
