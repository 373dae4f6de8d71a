/*
 * Unbound reference that reports the name keywords and receives its TagHolder per call; reading
 * uses getKeywordsText, and writing uses updateKeywords.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class KeywordsRefProperty extends MutablePropertyReference1Impl {
    /**
     * Shared singleton; set casts its value to String, so a value of any other type throws
     * ClassCastException.
     */
    public static final KMutableProperty1 INSTANCE = new KeywordsRefProperty();

    KeywordsRefProperty() {
        super(KeywordViewModel.TagHolder.class, "keywords", "getKeywords()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((KeywordViewModel.TagHolder) obj).getKeywordsText();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((KeywordViewModel.TagHolder) obj).updateKeywords((String) obj2);
    }
}
