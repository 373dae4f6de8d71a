/*
 * Unbound reference that reports the name rating and takes its TagHolder per call; get reads
 * getRatingText, and set forwards the string to updateRating.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class RatingRefProperty extends MutablePropertyReference1Impl {
    /**
     * Shared singleton; a value passed to set that is not a String makes the cast throw
     * ClassCastException.
     */
    public static final KMutableProperty1 INSTANCE = new RatingRefProperty();

    RatingRefProperty() {
        super(KeywordViewModel.TagHolder.class, "rating", "getRating()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((KeywordViewModel.TagHolder) obj).getRatingText();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((KeywordViewModel.TagHolder) obj).updateRating((String) obj2);
    }
}
