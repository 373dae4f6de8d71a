/*
 * Bound mutable property reference named keywordKey on one TagHolder; it reads and writes through
 * the static getKeywordsValue and setKeywordsValue helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class KeywordKeyProperty extends MutablePropertyReference0Impl {
    /**
     * The TagHolder given here is stored as the receiver that both get and set act on.
     */
    KeywordKeyProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "keywordKey", "getKeywordKey()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getKeywordsValue((KeywordViewModel.TagHolder) this.receiver);
    }

    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setKeywordsValue((KeywordViewModel.TagHolder) this.receiver, (String) obj);
    }
}
