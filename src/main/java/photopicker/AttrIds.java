/*
 * Holds two fixed int constants that other classes read by name.
 */
package photopicker;

public final class AttrIds {

    public static final int attrIdFirst = 2130772007;
    public static final int attrIdSecond = 2130772008;

}
