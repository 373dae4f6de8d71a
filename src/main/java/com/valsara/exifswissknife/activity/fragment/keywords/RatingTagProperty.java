/*
 * Bound reference named ratingTag whose value is a ValueHolder; get and set go through TagHolder's
 * static getRating and setRating helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import app.media.model.ValueHolder;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class RatingTagProperty extends MutablePropertyReference0Impl {
    RatingTagProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "ratingTag", "getRatingTag()Lcom/valsara/exifswissknife/model/bean/ExifData;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getRating((KeywordViewModel.TagHolder) this.receiver);
    }

    /**
     * The cast rejects a non-ValueHolder value with ClassCastException, while null is handed to
     * setRating unchanged.
     */
    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setRating((KeywordViewModel.TagHolder) this.receiver, (ValueHolder) obj);
    }
}
