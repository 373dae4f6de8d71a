/*
 * Two-argument form of the lazy single-instance holder. The first getOrCreate builds the instance
 * from both arguments, and later calls return it unchanged. Subclasses can react after creation
 * through a hook that runs under the lock.
 */
package app.singleton;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/** Lazily creates a single instance from two arguments, with double-checked locking. */
public class TwoArgSingletonHolder<T, A1, A2> {
    private volatile T instance;
    private Function2<? super A1, ? super A2, ? extends T> creator;

    public TwoArgSingletonHolder(Function2<? super A1, ? super A2, ? extends T> creator) {
        Intrinsics.checkNotNullParameter(creator, "creator");
        this.creator = creator;
    }

    /**
     * The unlocked read is the fast path. The volatile field guarantees that a non-null value seen
     * here is fully built.
     */
    public final T getOrCreate(A1 arg1, A2 arg2) {
        T current = this.instance;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            // The field is re-checked under the lock so that two racing threads cannot both invoke
            // the creator.
            T created = this.instance;
            if (created == null) {
                Function2<? super A1, ? super A2, ? extends T> creatorFunction = this.creator;
                Intrinsics.checkNotNull(creatorFunction);
                created = creatorFunction.invoke(arg1, arg2);
                this.instance = created;
                // The creator is released after success. If it throws instead, instance stays null
                // and the next call tries again.
                this.creator = null;
                onCreated(arg1, arg2);
            }
            current = created;
        }
        return current;
    }

    protected void onCreated(A1 arg1, A2 arg2) {
    }
}
