/*
 * Bound reference named commentTag holding a ValueHolder; get and set go through TagHolder's
 * static getComment and setComment helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import app.media.model.ValueHolder;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class CommentTagProperty extends MutablePropertyReference0Impl {
    CommentTagProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "commentTag", "getCommentTag()Lcom/valsara/exifswissknife/model/bean/ExifData;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getComment((KeywordViewModel.TagHolder) this.receiver);
    }

    /**
     * The cast rejects a non-ValueHolder value with ClassCastException, and null passes through to
     * setComment.
     */
    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setComment((KeywordViewModel.TagHolder) this.receiver, (ValueHolder) obj);
    }
}
