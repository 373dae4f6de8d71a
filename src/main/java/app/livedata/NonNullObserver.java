/*
 * Generic Observer adapter that passes each non-null change to a Kotlin function and drops null
 * updates.
 */
package app.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NonNullObserver<T> implements Observer<T> {
    private final Function1<T, Unit> observer;

    public NonNullObserver(Function1<? super T, Unit> observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        // The cast only narrows the wildcard, because a function accepting any supertype of T can
        // take a T.
        this.observer = (Function1<T, Unit>) observer;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(T t) {
        // A null update, for example from a LiveData that has been reset, never reaches the
        // callback.
        if (t != null) {
            this.observer.invoke(t);
        }
    }
}
