/*
 * Holds three fixed int constants that other classes read by name.
 */
package photopicker;

public final class ColorIds {

    public static final int colorFirst = 2131099869;
    public static final int colorSecond = 2131099872;
    public static final int colorThird = 2131099877;

}
