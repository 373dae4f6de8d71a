/*
 * Bound reference named authorTag whose value is a ValueHolder; get and set go through TagHolder's
 * static getAuthor and setAuthor helpers, using the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import app.media.model.ValueHolder;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class AuthorTagProperty extends MutablePropertyReference0Impl {
    AuthorTagProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "authorTag", "getAuthorTag()Lcom/valsara/exifswissknife/model/bean/ExifData;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getAuthor((KeywordViewModel.TagHolder) this.receiver);
    }

    /**
     * The cast throws ClassCastException for a value that is not a ValueHolder, while null passes
     * the cast unchanged.
     */
    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setAuthor((KeywordViewModel.TagHolder) this.receiver, (ValueHolder) obj);
    }
}
