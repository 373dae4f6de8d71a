/*
 * Bound mutable property reference named commentKey on one TagHolder; it reads and writes through
 * the static getCommentValue and setCommentValue helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class CommentKeyProperty extends MutablePropertyReference0Impl {
    /**
     * The TagHolder is kept as the receiver, so this reference always acts on that one holder.
     */
    CommentKeyProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "commentKey", "getCommentKey()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getCommentValue((KeywordViewModel.TagHolder) this.receiver);
    }

    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setCommentValue((KeywordViewModel.TagHolder) this.receiver, (String) obj);
    }
}
