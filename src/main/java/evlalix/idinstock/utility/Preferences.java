/*
 * Shared mutable filter settings: a byte mask, match values and certification flag.
 */
package evlalix.idinstock.utility;

public class Preferences {
    /* Filters */
    public static byte[] mask = null;
    public static int maskMatch = 2, startMatchPosition = 0;
    public static boolean sIsCertification = false;
}
