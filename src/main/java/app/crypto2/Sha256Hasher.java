/*
 * Computes SHA-256 digests of byte arrays through one shared instance built in the static
 * initializer. Each call to hash gets its own MessageDigest, so calls never share digest state.
 */
package app.crypto2;

import kotlin.jvm.internal.Intrinsics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Hasher {
    public static final Sha256Hasher INSTANCE;

    private final MessageDigest createDigest() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Intrinsics.checkNotNullExpressionValue(digest, "MessageDigest.getInstance(\"SHA-256\")");
            return digest;
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run; if it does, it surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public final byte[] hash(byte[] contents) {
        Intrinsics.checkNotNullParameter(contents, "contents");
        // A fresh digest per call means concurrent callers never touch the same MessageDigest,
        // which is not thread-safe.
        MessageDigest createDigest = createDigest();
        createDigest.update(contents);
        byte[] digest = createDigest.digest();
        Intrinsics.checkNotNullExpressionValue(digest, "digest.digest()");
        return digest;
    }

    private Sha256Hasher() {
    }

    static {
        Sha256Hasher sha256Hasher = new Sha256Hasher();
        INSTANCE = sha256Hasher;
    }
}
