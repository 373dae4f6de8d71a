package com.valsara.exifswissknife.activity.fragment.keywords;

import app.media.model.ValueHolder;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class CopyrightTagProperty extends MutablePropertyReference0Impl {
    CopyrightTagProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "copyrightTag", "getCopyrightTag()Lcom/valsara/exifswissknife/model/bean/ExifData;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getCopyright((KeywordViewModel.TagHolder) this.receiver);
    }

    /**
     * The cast throws ClassCastException for anything other than a ValueHolder, while null is
     * passed through to setCopyright.
     */
    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setCopyright((KeywordViewModel.TagHolder) this.receiver, (ValueHolder) obj);
    }
}
