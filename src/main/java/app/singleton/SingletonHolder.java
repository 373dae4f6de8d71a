/*
 * Base for companion objects that build one instance on the first getOrCreate and return it on
 * every later call. Arguments passed to later calls are ignored. Subclasses can hook the steps
 * just before and just after creation, both of which run under the lock.
 */
package app.singleton;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Lazily creates a single instance from one argument, with double-checked locking. */
public class SingletonHolder<T, A> {
    /**
     * Because the field is volatile, a thread that reads it non-null outside the lock also sees
     * the instance fully constructed.
     */
    private volatile T instance;
    private Function1<? super A, ? extends T> creator;

    public SingletonHolder(Function1<? super A, ? extends T> creator) {
        Intrinsics.checkNotNullParameter(creator, "creator");
        this.creator = creator;
    }

    /**
     * Returns null until a getOrCreate call has completed.
     */
    public final T getInstance() {
        return this.instance;
    }

    public final T getOrCreate(A arg) {
        T current = this.instance;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            // The field is read again under the lock because another thread may have created the
            // instance after the first check.
            T created = this.instance;
            if (created == null) {
                onCreating(arg);
                Function1<? super A, ? extends T> creatorFunction = this.creator;
                Intrinsics.checkNotNull(creatorFunction);
                // If the creator throws, instance stays null and the creator is kept, so a later
                // call retries.
                created = creatorFunction.invoke(arg);
                this.instance = created;
                // The creator is dropped after one use so anything it captured can be
                // garbage-collected. It is only read while instance is still null.
                this.creator = null;
                onCreated(arg);
            }
            current = created;
        }
        return current;
    }

    protected void onCreated(A arg) {
    }

    protected void onCreating(A arg) {
    }
}
