package com.sun.medialib.mlib;

/**
 * Constants shared by the mediaLib codecs; the codecs keep their own in their packages.
 */
public interface Constants {
}
