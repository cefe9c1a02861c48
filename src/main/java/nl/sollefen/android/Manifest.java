/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package nl.sollefen.android;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="nl.sollefen.android.permission.C2D_MESSAGE";
    }
}
