package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class CopyrightRefProperty extends MutablePropertyReference1Impl {
    /**
     * Shared singleton; a value passed to set that is not a String fails the cast with
     * ClassCastException.
     */
    public static final KMutableProperty1 INSTANCE = new CopyrightRefProperty();

    CopyrightRefProperty() {
        super(KeywordViewModel.TagHolder.class, "copyright", "getCopyright()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((KeywordViewModel.TagHolder) obj).getCopyrightText();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((KeywordViewModel.TagHolder) obj).updateCopyright((String) obj2);
    }
}
