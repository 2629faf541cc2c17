package com.zallero.requester.service.project.impl.matching;

import java.util.Objects;

/**
 * A pair of step cells, one of the existing process and one of the replacement, used as a key of the matched
 * sub-graphs of composite steps.
 */
public class MxCellEdge {

    private final StepMxCell source;
    private final StepMxCell target;

    public MxCellEdge(StepMxCell source, StepMxCell target) {
        this.source = source;
        this.target = target;
    }

    public StepMxCell getSource() {
        return source;
    }

    public StepMxCell getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MxCellEdge that = (MxCellEdge) o;
        // Order matters: (a, b) and (b, a) are different keys. Key equality also rests on the
        // equals and hashCode of StepMxCell.
        return Objects.equals(source, that.source) && Objects.equals(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target);
    }

    @Override
    public String toString() {
        return "MxCellEdge [source=" + source + ", target=" + target + "]";
    }
}
