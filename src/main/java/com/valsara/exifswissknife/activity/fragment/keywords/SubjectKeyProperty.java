/*
 * Bound mutable property reference named subjectKey on one TagHolder; it reads and writes through
 * the static getSubjectValue and setSubjectValue helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class SubjectKeyProperty extends MutablePropertyReference0Impl {
    /**
     * The TagHolder given here becomes the fixed receiver that both get and set act on.
     */
    SubjectKeyProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "subjectKey", "getSubjectKey()Ljava/lang/String;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getSubjectValue((KeywordViewModel.TagHolder) this.receiver);
    }

    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setSubjectValue((KeywordViewModel.TagHolder) this.receiver, (String) obj);
    }
}
