/*
 * Two layout resource IDs, assigned in a static block rather than as constant expressions.
 */
package ui.ids;

public final class LayoutIds {
    public static final int layoutFirst;
    public static final int layoutSecond;

    static {
        layoutFirst = 2131492936;
        layoutSecond = 2131492937;
    }
}
