/*
 * Bound mutable property reference named titleKey on one TagHolder; reads and writes go to the
 * static getDescriptionValue and setDescriptionValue helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class TitleKeyProperty extends MutablePropertyReference0Impl {
    /**
     * The holder passed in is kept as the receiver for both get and set.
     */
    TitleKeyProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "titleKey", "getTitleKey()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getDescriptionValue((KeywordViewModel.TagHolder) this.receiver);
    }

    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setDescriptionValue((KeywordViewModel.TagHolder) this.receiver, (String) obj);
    }
}
