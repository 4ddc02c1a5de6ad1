package com.velberia.lighting.zxing.encode;

/**
 * <p>
 * Interface which defines how a String's contents can be formatted according to some rules. This is
 * used for contents which have a fixed format, such as contact information encoded into a barcode,
 * check-in URLs encoded into a barcode, etc.
 * 
 */
interface Formatter {

    /**
     * Implementations return the formatted text for input; offset is handed to them as given.
     */
    CharSequence format(CharSequence input, int offset);

}
