package app.media.model;

import g.z.c.k;

public final class ValueHolderUtils {

    /**
     * A null holder, or one with no second value, never counts as pending.
     */
    public static final boolean hasPendingChange(ValueHolder<?> valueHolder) {
        return (valueHolder == null || valueHolder.getSecond() == null || k.a(valueHolder.getFirst(), valueHolder.getSecond())) ? false : true;
    }
}
