package com.sun.medialib.codec.png;

/**
 * A simple representation of a PNG "ancillary" chunk.
 * This class is effectively read-only, so there are no operations
 * which change the state of the object after construction.
 */
public final class PNGChunk {
    
    protected static final int PNG_sPLT = 0x73504c54; /* SuggestedPalette */

    /* Mask that clears bit 0x10 in each byte of a chunk ID. */
    static final int PNG_STRIPPED_MASK = 0xefefefef;
    
    private int chunkID;
    private byte[] chunkData;

    /**
     * Returns the ID code of the chunk, as an integer [i.e. four bytes].
     */
    public final int getID() { return this.chunkID; }

    /**
     *  Returns the raw data from the chunk.
     */
    public final byte[] getData() { return this.chunkData; }

    /**
     * Create a chunk of a specific chunkID and data array.
     */
    public PNGChunk(int chunkID, byte[] chunkData) {
        this.chunkID = chunkID;
        // The array is stored without copying, and getData returns this same reference, so later
        // changes the caller makes to it show through this chunk.
        this.chunkData = chunkData;
    }
    
} // end of PNGChunk
