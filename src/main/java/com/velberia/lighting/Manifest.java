/*
 * Holds the push-receive permission name as a string constant.
 */
package com.velberia.lighting;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.velberia.lighting.permission.MIPUSH_RECEIVE";
    }
}
