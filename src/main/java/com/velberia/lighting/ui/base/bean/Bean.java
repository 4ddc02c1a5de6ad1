/*
 * Empty base type that makes every subclass Serializable by inheritance.
 */
package com.velberia.lighting.ui.base.bean;

import java.io.Serializable;

public class Bean implements Serializable {
}
