/*
 * Groups a single permission name constant under a nested permission class.
 */
package com.obvalor.cncinime3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obvalor.cncinime3.permission.C2D_MESSAGE";
    }
}
