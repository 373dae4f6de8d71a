/*
 * Unbound mutable property reference named author that works on any TagHolder passed in: get reads
 * getAuthorText, and set hands the string to updateAuthor.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class AuthorProperty extends MutablePropertyReference1Impl {
    /**
     * Single shared instance; it holds no receiver, so the caller passes the TagHolder on each get
     * or set.
     */
    public static final KMutableProperty1 INSTANCE = new AuthorProperty();

    AuthorProperty() {
        super(KeywordViewModel.TagHolder.class, "author", "getAuthor()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((KeywordViewModel.TagHolder) obj).getAuthorText();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((KeywordViewModel.TagHolder) obj).updateAuthor((String) obj2);
    }
}
