/*
 * Bound mutable property reference named ratingKey on one TagHolder; reads and writes go to the
 * static getRatingValue and setRatingValue helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class RatingKeyProperty extends MutablePropertyReference0Impl {
    /**
     * The holder passed in is kept as the receiver for every later get and set.
     */
    RatingKeyProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "ratingKey", "getRatingKey()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getRatingValue((KeywordViewModel.TagHolder) this.receiver);
    }

    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setRatingValue((KeywordViewModel.TagHolder) this.receiver, (String) obj);
    }
}
