/*
 * Holds a committed first value and an optional pending second value; getValue prefers the pending
 * one, and commit promotes it. For example, with first "a" and second "b", getValue gives "b", and
 * commit leaves first "b" and second null. When second is null or equal to first, commit changes
 * nothing.
 */
package app.media.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ValueHolder<T> {
    private T first;
    private T second;

    public ValueHolder(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public ValueHolder(T first) {
        this(first, null);
    }

    public ValueHolder(Object first, Object second, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask drops second. Mask 2 gives a null second value, and mask 0 keeps second.
        this((T) first, (T) ((mask & 2) != 0 ? null : second));
    }

    public final T getFirst() {
        return this.first;
    }

    public final T getSecond() {
        return this.second;
    }

    public final T getValue() {
        T t = this.second;
        return t != null ? t : this.first;
    }

    public final void setSecond(T second) {
        this.second = second;
    }

    public final void commit() {
        if (ValueHolderUtils.hasPendingChange(this)) {
            this.first = this.second;
            this.second = null;
        }
    }
}
