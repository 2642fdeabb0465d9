/*
 * Holds the G4 fax version string and the same bad-input and failure codes as the G3 set.
 */
package com.sun.medialib.codec.g4fax;

/**
 * Constants used by G4FAX codec.
 */
public interface Constants {

    public static final String VERSION = "g4fax:0100:20030623:javawrapper";

    public static final int BADLENGTHOFINPUTVECTOR = 1;
    public static final int BADIMAGEDIMENSIONS = 2;

    public static final int FAILURE = -1;

}
