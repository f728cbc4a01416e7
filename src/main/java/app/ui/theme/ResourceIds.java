/*
 * Defines two integer resource identifiers as shared compile-time constants.
 */
package app.ui.theme;

public final class ResourceIds {
  public static final int FIRST_RESOURCE = 2131427330;
  public static final int SECOND_RESOURCE = 2131427350;
}
