/*
 * Observer adapter that forwards each non-null Boolean change to a Kotlin function and drops null
 * updates.
 */
package app.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BooleanNonNullObserver implements Observer<Boolean> {
    private final Function1<Boolean, Unit> observer;

    public BooleanNonNullObserver(Function1<? super Boolean, Unit> observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        // The cast only narrows the wildcard type, because a function that accepts any supertype
        // of Boolean can take a Boolean.
        this.observer = (Function1<Boolean, Unit>) observer;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Boolean t) {
        // Nulls are filtered here, so the callback only ever sees true or false.
        if (t != null) {
            this.observer.invoke(t);
        }
    }
}
