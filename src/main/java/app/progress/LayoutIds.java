/*
 * Resource ids of the two layouts that ProgressDialog inflates, one per style.
 */
package app.progress;

public final class LayoutIds {
    public static final int horizontalLayout = 2131558530;
    public static final int spinnerLayout = 2131558529;
}
