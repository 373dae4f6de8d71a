package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class CopyrightKeyProperty extends MutablePropertyReference0Impl {
    /**
     * The holder passed in becomes the fixed receiver used by both get and set.
     */
    CopyrightKeyProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "copyrightKey", "getCopyrightKey()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getCopyrightValue((KeywordViewModel.TagHolder) this.receiver);
    }

    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setCopyrightValue((KeywordViewModel.TagHolder) this.receiver, (String) obj);
    }
}
