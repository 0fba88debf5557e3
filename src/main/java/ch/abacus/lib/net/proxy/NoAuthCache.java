package ch.abacus.lib.net.proxy;

import ch.abacus.java.annotation.Enclosed;

import sun.net.www.protocol.http.AuthCache;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * Authentication cache that stores nothing, so HTTP credentials are never reused from a cache.
 */
@Enclosed(excludes = {"ch.abacus.java.**", "java.**", "sun.net.www.protocol.http.*"})
final class NoAuthCache implements AuthCache
{
	@Override
	public void put(String key, AuthCacheValue value)
	{
	}

	@Override
	public void remove(String key, AuthCacheValue value)
	{
	}

	@Override
	public AuthCacheValue get(String key, String subKey)
	{
		return null;
	}

	static void init()
	{
		AuthCacheValue.setAuthCache(new NoAuthCache());
	}
}
