/*
 * LiveData whose value must be non-null. It skips setValue when the new value is the very same
 * object as the current one, so observers are not notified again for it.
 */
package app.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

public class DistinctLiveData<T> extends LiveData<T> {
    public DistinctLiveData(T value) {
        super(value);
    }

    @Override // androidx.lifecycle.LiveData
    public T getValue() {
        T value = super.getValue();
        // The constructor argument must be non-null, or every read throws.
        Intrinsics.checkNotNull(value);
        return value;
    }

    @Override // androidx.lifecycle.LiveData
    public void setValue(T value) {
        T cur = super.getValue();
        Intrinsics.checkNotNull(cur);
        // This is a reference comparison, so an equal but distinct object still replaces the value
        // and notifies observers.
        if (value == cur) {
            return;
        }
        super.setValue(value);
    }
}
