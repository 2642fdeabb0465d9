/*
 * An unchecked argument error for the G3 fax codec that carries a numeric reason. toString picks a
 * message key from that reason, falls back to a stored key, and resolves the key through
 * G3FAXI18N.
 */
package com.sun.medialib.codec.g3fax;

/*
 * The G3FAXException class.
 */
public class G3FAXException
    extends    IllegalArgumentException
    implements Constants {

    /*
     * Reason codes: BADLENGTHOFINPUTVECTOR (1), BADIMAGEDIMENSIONS (2),
     * anything else falls back to the default message.
     */

    private int		reason;
    private String	default_mes;

    public G3FAXException() {

	super();

	reason = 0;
	default_mes = "G3FAXException0";
    }

    /**
     * The resolved text becomes the exception message, and s itself is kept as the fallback key
     * for toString.
     */
    public G3FAXException(String s) {

	super(G3FAXI18N.getString(s));

	reason = 0;
	default_mes = s;
    }

    /**
     * Leaves the message null, so only toString and getState reflect r.
     */
    public G3FAXException(int r) {

	super();

	reason = r;
	default_mes = "G3FAXException0";
    }

    public String toString() {

	String	description;
	String	name;

	switch (reason) {

	case 1	: description = "G3FAXException1";
		  break;

	case 2	: description = "G3FAXException2";
		  break;

	default	: description = default_mes;
		  break;
	}

	name = getClass().getName();

	return (name + ": " + G3FAXI18N.getString(description));
    }

    public int getState() {

	return reason;
    }
}
