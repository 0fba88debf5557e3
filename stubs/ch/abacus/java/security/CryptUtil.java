/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Reversible encoding that keeps a stored text (such as a password in a settings file)
 * from being read at a glance. It is no encryption.
 */
public final class CryptUtil {

    private static final byte[] MASK = "ch.abacus.java.security".getBytes(StandardCharsets.US_ASCII);

    private CryptUtil() {
    }

    @Nonnull
    public static String obfuscate(@Nonnull String text) {
        return Base64.getEncoder().encodeToString(mask(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @throws IllegalArgumentException when the value is no output of {@link #obfuscate(String)}
     */
    @Nonnull
    public static String deobfuscate(@Nonnull String obfuscated) {
        return new String(mask(Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
    }

    @Nonnull
    private static byte[] mask(@Nonnull byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= MASK[i % MASK.length];
        }
        return bytes;
    }
}
