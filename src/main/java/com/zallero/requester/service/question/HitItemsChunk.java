/*
 * Immutable value naming one contiguous range of main items and one of gold items, each as a
 * starting offset plus a count, that a run of HITs consumes. Both mixers build it from cumulative
 * totals: the start is what earlier HITs used, and the count is what the requested HITs use.
 * Equality and hash cover all four fields.
 */
package com.zallero.requester.service.question;

/**
 * Object describes what chunk of main and gold items should be taken for specific HIT
 */
public class HitItemsChunk {

    /**
     * Both mixers set this to the number of main items used by all HITs before the chunk, so it is
     * zero for a chunk that starts at the first HIT.
     */
    private int mainStartingIndex;
    private int mainItemsCount;
    private int goldStartingIndex;
    private int goldItemsCount;

    public HitItemsChunk(int mainStartingIndex, int mainItemsCount, int goldStartingIndex, int goldItemsCount) {
        this.mainStartingIndex = mainStartingIndex;
        this.mainItemsCount = mainItemsCount;
        this.goldStartingIndex = goldStartingIndex;
        this.goldItemsCount = goldItemsCount;
    }

    public int getMainStartingIndex() {
        return mainStartingIndex;
    }

    public int getMainItemsCount() {
        return mainItemsCount;
    }

    public int getGoldStartingIndex() {
        return goldStartingIndex;
    }

    public int getGoldItemsCount() {
        return goldItemsCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + goldItemsCount;
        result = prime * result + goldStartingIndex;
        result = prime * result + mainItemsCount;
        result = prime * result + mainStartingIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass is never equal to a plain chunk.
        if (getClass() != obj.getClass())
            return false;
        HitItemsChunk other = (HitItemsChunk) obj;
        if (goldItemsCount != other.goldItemsCount)
            return false;
        if (goldStartingIndex != other.goldStartingIndex)
            return false;
        if (mainItemsCount != other.mainItemsCount)
            return false;
        if (mainStartingIndex != other.mainStartingIndex)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "HitItemsChunk [mainStartingIndex=" + mainStartingIndex + ", mainItemsCount=" + mainItemsCount + ", goldStartingIndex="
                + goldStartingIndex + ", goldItemsCount=" + goldItemsCount + "]";
    }

}
