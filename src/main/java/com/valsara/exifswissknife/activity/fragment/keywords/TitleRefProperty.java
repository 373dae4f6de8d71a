/*
 * Unbound reference that reports the name title and takes its TagHolder per call; get reads
 * getDescriptionText, and set forwards the string to updateDescription.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class TitleRefProperty extends MutablePropertyReference1Impl {
    /**
     * Shared singleton; a value passed to set that is not a String fails the cast with
     * ClassCastException.
     */
    public static final KMutableProperty1 INSTANCE = new TitleRefProperty();

    TitleRefProperty() {
        super(KeywordViewModel.TagHolder.class, "title", "getTitle()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((KeywordViewModel.TagHolder) obj).getDescriptionText();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((KeywordViewModel.TagHolder) obj).updateDescription((String) obj2);
    }
}
