/*
 * Two image resource IDs, set in a static block, so they are not compile-time constants.
 */
package ui.ids;

public final class ImageResIds {
    public static final int iconId;
    public static final int logoId;

    static {
        iconId = 2131230813;
        logoId = 2131230846;
    }
}
