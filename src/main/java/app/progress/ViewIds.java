/*
 * Resource ids of the views that ProgressDialog looks up inside whichever layout it inflated.
 */
package app.progress;

public final class ViewIds {
    public static final int messageId = 2131362185;
    public static final int progressBarId = 2131362255;
    public static final int progressNumberId = 2131362261;
    public static final int progressPercentId = 2131362262;
}
