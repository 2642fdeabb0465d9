package com.sun.medialib.codec.g3fax;

import java.util.ResourceBundle;

/**
 *  Package-private class required to handle ResourceBundle
 *  access for the G3FAX environment.
 */
class G3FAXI18N {
    /**
     * The bundle is looked up on every call. A missing key throws MissingResourceException.
     */
    static String getString(String key) {
        ResourceBundle bundle =
            ResourceBundle.getBundle(
                "com.sun.medialib.codec.g3fax.G3FAXExceptionStrings"
            );
        return bundle.getString(key);
    }
} // end of G3FAXI18N
