package com.sun.medialib.codec.png;

import java.util.ResourceBundle;

/**
 *  Package-private class required to handle ResourceBundle
 *  access for the PNG environment.
 */
class PNGI18N {
    static String getString(String key) {
        // The bundle is looked up on every call; a missing bundle or key throws
        // MissingResourceException.
        ResourceBundle bundle =
            ResourceBundle.getBundle(
                "com.sun.medialib.codec.png.PNGExceptionStrings"
            );
        return bundle.getString(key);
    }
} // end of PNGI18N
