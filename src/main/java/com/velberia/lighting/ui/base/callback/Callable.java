/*
 * Empty marker interface with no methods; implementing it adds no behavior.
 */
package com.velberia.lighting.ui.base.callback;

public interface Callable {
}
