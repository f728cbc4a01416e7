/*
 * Holds a single fixed int constant that other classes read by name.
 */
package photopicker;

public final class DrawableIds {

    public static final int drawablePlaceholder = 2131623937;

}
