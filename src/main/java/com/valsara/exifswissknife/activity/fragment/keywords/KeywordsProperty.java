/*
 * Unbound mutable property reference named keywords for any TagHolder: get returns
 * getKeywordsText, and set hands the string to updateKeywords.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class KeywordsProperty extends MutablePropertyReference1Impl {
    /**
     * One shared instance; it holds no receiver, so the TagHolder comes in as an argument on each
     * call.
     */
    public static final KMutableProperty1 INSTANCE = new KeywordsProperty();

    KeywordsProperty() {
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
