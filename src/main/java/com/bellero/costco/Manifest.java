/*
 * Holds the app's custom permission name for cloud-to-device messages.
 */
package com.bellero.costco;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bellero.costco.permission.C2D_MESSAGE";
    }
}
