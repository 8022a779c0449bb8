/*
 * Holds a start offset, an end offset and a Block reference, which are zero and null when created,
 * and gives a toString for diagnostics. blockPool is one ScratchBuffer shared by every instance.
 */
package app.ble.gatt;

/**
 * Start and end offsets with their blocks
 */
class OffsetBlocks implements DeviceMarker {
    static ScratchBuffer blockPool = new ScratchBuffer();
    private Block blocks;
    private int endOffset;
    private int startOffset;

    OffsetBlocks() {
        blocks = null;
        startOffset = 0;
        endOffset = 0;
    }

    /**
     * Used for diagnosis
     *
     * @return display string
     */
    @Override
    public String toString() {
        // String.valueOf prints null for an unset block reference instead of throwing.
        return String.format("startOffset=%d, endOffset=%d, blocks=%s", startOffset, endOffset,
                String.valueOf(blocks));
    }

    interface Block {

    }

    private enum BlockMode {
        Basic,
        Optim1
    };
}
