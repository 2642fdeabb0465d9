package com.sun.medialib.codec.png;

/**
 * Objects of this class holds the generic information associated with a
 * PNG file's Ancillary Chunks.
 */
public final
class PNGChunk {

    /**
     * Some chunk ID's as defined in the PNG Specification.
     */
    protected static final int PNG_sPLT   = 0x73504c54; // Suggested Palette


    /** bitmask for stripped chunks */
    static final int PNG_STRIPPED_MASK = 0xefefefef;


    /** PNG file's chunk's ID */
    private int chunkID;

    /** PNG file's chunk's data */
    private byte[] chunkData;

    /**
     * Creates a new PNGChunk object from the PNG file's Ancillary Chunk.
     */
    public
    PNGChunk(int chunkID, byte []chunkData) {
        this.chunkID = chunkID;
        // The array is kept by reference, not copied, so later changes made by the caller show up
        // in this chunk.
        this.chunkData = chunkData;
    }

    /**
     * Returns the chunkID.
     */
    public final int
    getID() {
        return chunkID;
    }

    /**
     * Returns an array of bytes representing the chunk's data.
     */
    public final byte[]
    getData() {
        // Returns the stored array itself, so writing into it changes this chunk's data.
        return chunkData;
    }
}
