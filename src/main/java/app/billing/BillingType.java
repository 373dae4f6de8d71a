/*
 * Two billing kinds, product and subscription. Each constant's getTypeKey override returns its
 * key, because the constructor discards its string argument.
 */
package app.billing;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum BillingType {
    PRODUCT("inapp") {
        @Override
        public String getTypeKey() {
            return "inapp";
        }
    },
    SUBSCRIPTION("subs") {
        @Override
        public String getTypeKey() {
            return "subs";
        }
    };

    BillingType(String str) {
    }

    BillingType(String str, DefaultConstructorMarker marker) {
        this(str);
    }

    public abstract String getTypeKey();
}
