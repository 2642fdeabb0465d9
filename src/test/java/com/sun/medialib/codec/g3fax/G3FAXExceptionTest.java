/*
 * Checks that G3FAXException builds its message from a numeric reason or from a resource key, and
 * what getState reports in each case.
 */
package com.sun.medialib.codec.g3fax;

import static org.junit.Assert.*;

import org.junit.Test;

public class G3FAXExceptionTest {

    static final String NAME = "com.sun.medialib.codec.g3fax.G3FAXException: ";

    @Test
    public void messagesByReasonAndKey() {
	assertEquals(NAME + "Bad length of the input vector",
		     new G3FAXException(Constants.BADLENGTHOFINPUTVECTOR).toString());
	assertEquals(NAME + "Bad image dimensions", new G3FAXException(2).toString());
	assertEquals(2, new G3FAXException(2).getState());
	// Reason 7 and the no-argument form share the generic failure text.
	assertEquals(NAME + "G3 fax codec failure", new G3FAXException(7).toString());
	assertEquals(NAME + "G3 fax codec failure", new G3FAXException().toString());

	// A string argument is taken as a resource key, not as the message itself, and the state then
	// stays 0.
	G3FAXException e = new G3FAXException("G3FAXException2");
	assertEquals("Bad image dimensions", e.getMessage());
	assertEquals(NAME + "Bad image dimensions", e.toString());
	assertEquals(0, e.getState());
    }
}
