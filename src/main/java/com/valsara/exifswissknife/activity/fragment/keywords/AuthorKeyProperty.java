/*
 * Bound mutable property reference named authorKey on one TagHolder; reads and writes go to
 * TagHolder's static getAuthorValue and setAuthorValue helpers, using the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class AuthorKeyProperty extends MutablePropertyReference0Impl {
    AuthorKeyProperty(KeywordViewModel.TagHolder tagHolder) {
        // The TagHolder given here is kept as the receiver for every get and set, and the name and
        // signature strings are what reflection reports for this reference.
        super(tagHolder, KeywordViewModel.TagHolder.class, "authorKey", "getAuthorKey()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getAuthorValue((KeywordViewModel.TagHolder) this.receiver);
    }

    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setAuthorValue((KeywordViewModel.TagHolder) this.receiver, (String) obj);
    }
}
