/*
 * Bound reference named subjectTag holding a ValueHolder; get and set use TagHolder's static
 * getSubject and setSubject helpers on the stored receiver.
 */
package com.valsara.exifswissknife.activity.fragment.keywords;

import app.media.model.ValueHolder;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class SubjectTagProperty extends MutablePropertyReference0Impl {
    SubjectTagProperty(KeywordViewModel.TagHolder tagHolder) {
        super(tagHolder, KeywordViewModel.TagHolder.class, "subjectTag", "getSubjectTag()Lcom/valsara/exifswissknife/model/bean/ExifData;", 0);
    }

    @Override
    public Object get() {
        return KeywordViewModel.TagHolder.getSubject((KeywordViewModel.TagHolder) this.receiver);
    }

    /**
     * The cast throws ClassCastException for a value that is not a ValueHolder, while null passes
     * through to setSubject.
     */
    @Override
    public void set(Object obj) {
        KeywordViewModel.TagHolder.setSubject((KeywordViewModel.TagHolder) this.receiver, (ValueHolder) obj);
    }
}
