package com.valsara.exifswissknife.activity.widget;

import androidx.appcompat.widget.j0;

import g.z.c.l;

final class PopupFactory extends l<j0> implements g.z.b.a<j0> {
    final MultiValueTextInputLayout layout;

    PopupFactory(MultiValueTextInputLayout multi) {
        super(0);
        layout = multi;
    }

    /**
     * Builds a popup wired to the layout's input edit text and value adapter, with item clicks
     * handled by PopupItemClickListener.
     */
    @Override
    public final j0 e() {
        j0 popup = new j0(layout.getContext());
        popup.G(true);
        popup.A(MultiValueTextInputLayout.getInputEditText(layout));
        popup.F(2);
        popup.m(MultiValueTextInputLayout.getValueAdapter(layout));
        popup.I(new PopupItemClickListener(popup, this));
        return popup;
    }
}
