/*
 * Boolean LiveData that starts as false, so its value is non-null from construction, read and
 * written through flag accessors.
 */
package app.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

public class BooleanLiveData extends LiveData<Boolean> {
    /**
     * LiveData.setValue must run on the main thread, so this constructor has to as well.
     */
    public BooleanLiveData() {
        super.setValue(false);
    }

    public Boolean getFlag() {
        Boolean value = super.getValue();
        // This throws if the stored value is null, which setFlag alone can never produce.
        Intrinsics.checkNotNull(value);
        Intrinsics.checkNotNullExpressionValue(value, "super.getValue()!!");
        return value;
    }

    public void setFlag(boolean value) {
        super.setValue(Boolean.valueOf(value));
    }
}
