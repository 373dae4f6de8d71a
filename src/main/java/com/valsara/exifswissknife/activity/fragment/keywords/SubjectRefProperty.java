/*
 * Unbound reference that reports the name subject and receives its TagHolder on every call;
 * reading uses getSubjectText, and writing uses updateSubject.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class SubjectRefProperty extends MutablePropertyReference1Impl {
    /**
     * Shared singleton; set casts its value to String, so any other type throws
     * ClassCastException.
     */
    public static final KMutableProperty1 INSTANCE = new SubjectRefProperty();

    SubjectRefProperty() {
        super(KeywordViewModel.TagHolder.class, "subject", "getSubject()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((KeywordViewModel.TagHolder) obj).getSubjectText();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((KeywordViewModel.TagHolder) obj).updateSubject((String) obj2);
    }
}
