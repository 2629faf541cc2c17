/*
 * Describes the items of one HIT: how many main and gold items it holds and, optionally, which
 * indices they come from. Counts and index lists are set independently, so getTotalCount sums the
 * two counts and never looks at list sizes. equals and hashCode compare both counts and both
 * lists, while toString shows only the counts.
 */
package com.zallero.requester.service.question;

import java.util.ArrayList;
import java.util.List;

public class HitItemsDescriptor {

    private int mainItemsCount;
    private int goldItemsCount;
    /**
     * Defaults to an empty list so the count-only and main-only constructors leave the getters
     * returning a list rather than null.
     */
    private List<Integer> mainIndices = new ArrayList<>(1);
    private List<Integer> goldIndices = new ArrayList<>(1);

    public HitItemsDescriptor(int mainItemsCount, int goldItemsCount) {
        this.mainItemsCount = mainItemsCount;
        this.goldItemsCount = goldItemsCount;
    }

    /**
     * Gold count stays zero and the gold index list stays empty.
     */
    public HitItemsDescriptor(int mainItemsCount, List<Integer> mainIndices) {
        this.mainItemsCount = mainItemsCount;
        // Keeps the caller's list reference, so later changes to that list show through
        // getMainIndices.
        this.mainIndices = mainIndices;
    }

    public HitItemsDescriptor(int mainItemsCount, List<Integer> mainIndices, int goldItemsCount, List<Integer> goldIndices) {
        this.mainItemsCount = mainItemsCount;
        this.mainIndices = mainIndices;
        this.goldItemsCount = goldItemsCount;
        this.goldIndices = goldIndices;
    }

    public int getMainItemsCount() {
        return mainItemsCount;
    }

    public int getGoldItemsCount() {
        return goldItemsCount;
    }

    public int getTotalCount() {
        return mainItemsCount + goldItemsCount;
    }

    public List<Integer> getMainIndices() {
        return mainIndices;
    }

    public List<Integer> getGoldIndices() {
        return goldIndices;
    }

    @Override
    public String toString() {
        return "HitItemContent [mainItems=" + mainItemsCount + ", goldItems=" + goldItemsCount + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((goldIndices == null) ? 0 : goldIndices.hashCode());
        result = prime * result + goldItemsCount;
        result = prime * result + ((mainIndices == null) ? 0 : mainIndices.hashCode());
        result = prime * result + mainItemsCount;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HitItemsDescriptor other = (HitItemsDescriptor) obj;
        // Null checks are kept because the list constructors store whatever reference they are
        // given, including null.
        if (goldIndices == null) {
            if (other.goldIndices != null)
                return false;
        } else if (!goldIndices.equals(other.goldIndices))
            return false;
        if (goldItemsCount != other.goldItemsCount)
            return false;
        if (mainIndices == null) {
            if (other.mainIndices != null)
                return false;
        } else if (!mainIndices.equals(other.mainIndices))
            return false;
        if (mainItemsCount != other.mainItemsCount)
            return false;
        return true;
    }

}
