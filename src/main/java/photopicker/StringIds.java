/*
 * Holds a single fixed int constant that other classes read by name.
 */
package photopicker;

public final class StringIds {

    public static final int titleString = 2131886335;

}
