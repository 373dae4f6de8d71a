/*
 * Returns true only for a non-null holder whose second value is non-null and unequal to its first.
 */
package app.media.model;

import kotlin.jvm.internal.Intrinsics;

public final class ValueHolderUtils {

    public static final boolean hasPendingChange(ValueHolder<?> valueHolder) {
        return !(valueHolder == null || valueHolder.getSecond() == null || Intrinsics.areEqual(valueHolder.getFirst(), valueHolder.getSecond()));
    }
}
