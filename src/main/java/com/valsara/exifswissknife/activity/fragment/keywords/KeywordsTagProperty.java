/*
 * Bound reference named keywordsTag holding a ValueHolder; get and set go through TagHolder's
 * static getKeywords and setKeywords helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import app.media.model.ValueHolder;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class KeywordsTagProperty extends MutablePropertyReference0Impl {
    KeywordsTagProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "keywordsTag", "getKeywordsTag()Lcom/valsara/exifswissknife/model/bean/ExifData;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getKeywords((KeywordViewModel.TagHolder) this.receiver);
    }

    /**
     * The cast throws ClassCastException for a value that is not a ValueHolder, while null passes
     * through to setKeywords.
     */
    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setKeywords((KeywordViewModel.TagHolder) this.receiver, (ValueHolder) obj);
    }
}
