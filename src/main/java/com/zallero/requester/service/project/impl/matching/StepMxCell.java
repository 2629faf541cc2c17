/*
 * Wraps an mxCell together with the step cells nested under it; a step with any children counts as
 * composite and is matched through its children rather than on its own.
 */
package com.zallero.requester.service.project.impl.matching;

import com.mxgraph.model.mxCell;

import java.util.HashSet;
import java.util.Set;

public class StepMxCell {
    private mxCell cell;
    private Set<StepMxCell> children = new HashSet<>();

    public StepMxCell(mxCell cell, Set<StepMxCell> children) {
        this.cell = cell;
        this.children = children;
    }

    public mxCell getCell() {
        return cell;
    }

    public void setCell(mxCell cell) {
        this.cell = cell;
    }

    public Set<StepMxCell> getChildren() {
        return children;
    }

    public void setChildren(Set<StepMxCell> children) {
        this.children = children;
    }

    public boolean isComposite() {
        return !children.isEmpty();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StepMxCell that = (StepMxCell) o;

        // Equality and hash include the children, so changing the children set of an instance
        // already held in a HashSet or graph makes it unfindable there.
        return cell.equals(that.cell) && children.equals(that.children);
    }

    @Override
    public int hashCode() {
        int result = cell.hashCode();
        result = 31 * result + children.hashCode();
        return result;
    }
}
