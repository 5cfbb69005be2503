/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.dorvalia.hts;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorvalia.hts.permission.C2D_MESSAGE";
    }
}
