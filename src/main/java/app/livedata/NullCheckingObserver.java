/*
 * Generic Observer adapter that invokes a Kotlin function for each non-null change and drops null
 * updates.
 */
package app.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NullCheckingObserver<T> implements Observer<T> {
    private final Function1<T, Unit> observer;

    public NullCheckingObserver(Function1<? super T, Unit> observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        // The cast only narrows the wildcard, because a function accepting any supertype of T can
        // take a T.
        this.observer = (Function1<T, Unit>) observer;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(T t) {
        // Null values are filtered here, so the wrapped function can treat its argument as
        // non-null.
        if (t != null) {
            this.observer.invoke(t);
        }
    }
}
