/*
 * A plain mutable pair of a drawable and a path string, with no behavior.
 */
package com.velberia.filemanager.thumbnail;

import android.graphics.drawable.Drawable;

public final class ThumbnailHolder {
    public Drawable mDrawable;
    public String mPath;
}
