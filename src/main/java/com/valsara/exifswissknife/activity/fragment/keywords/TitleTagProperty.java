/*
 * Bound reference named titleTag whose value is a ValueHolder; get and set go through TagHolder's
 * static getDescription and setDescription helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import app.media.model.ValueHolder;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class TitleTagProperty extends MutablePropertyReference0Impl {
    TitleTagProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "titleTag", "getTitleTag()Lcom/valsara/exifswissknife/model/bean/ExifData;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getDescription((KeywordViewModel.TagHolder) this.receiver);
    }

    /**
     * The cast throws ClassCastException for anything other than a ValueHolder, while null is
     * passed to setDescription unchanged.
     */
    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setDescription((KeywordViewModel.TagHolder) this.receiver, (ValueHolder) obj);
    }
}
