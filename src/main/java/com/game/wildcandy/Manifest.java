/*
 * Holds this package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.game.wildcandy;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.game.wildcandy.permission.C2D_MESSAGE";
    }
}
