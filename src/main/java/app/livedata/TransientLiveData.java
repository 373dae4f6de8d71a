package app.livedata;

import androidx.lifecycle.LiveData;

/** Delivers each value once, then resets to null. */
public class TransientLiveData<T> extends LiveData<T> {
    @Override // androidx.lifecycle.LiveData
    public void setValue(T value) {
        super.setValue(value);
        // Active observers get the value, then null. An observer that attaches later sees only
        // null.
        super.setValue(null);
    }
}
