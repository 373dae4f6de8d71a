/*
 * Unbound mutable property reference named comment for any TagHolder: get returns getCommentText,
 * and set sends the string to updateComment.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KMutableProperty1;

final class CommentProperty extends MutablePropertyReference1Impl {
    /**
     * One shared instance with no receiver; each get or set receives the TagHolder as its first
     * argument.
     */
    public static final KMutableProperty1 INSTANCE = new CommentProperty();

    CommentProperty() {
        super(KeywordViewModel.TagHolder.class, "comment", "getComment()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((KeywordViewModel.TagHolder) obj).getCommentText();
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((KeywordViewModel.TagHolder) obj).updateComment((String) obj2);
    }
}
