/*
 * Turns a parsed mxGraph model into the top-level steps to match, each one carrying its nested
 * steps of allowed types.
 */
package com.zallero.requester.service.project.impl.matching;

import com.google.common.collect.Sets;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class StepMxCellProvider {

        private static final String ROOT_STEPS_LEVEL_INDEX = "1";
        private static final Set ALLOWED_TYPES = Sets.newHashSet("human_task", "machine_task", "sub_end", "business_process");

        public Set<StepMxCell> getStepCells(mxGraphModel graphModel) {
            Set<StepMxCell> result = new HashSet<>();
            for (Object cellObject :  graphModel.getCells().values()){
                mxCell  cell = (mxCell) cellObject;
                result.add(new StepMxCell(cell, getChildSteps(cell)));
            }
            // Every cell, nested ones included, is wrapped first; then only cells whose parent has
            // id "1" and whose type attribute is allowed are kept, so the rest are reachable only
            // as children.
            return result.stream()
                    .filter(
                            stepMxCell ->
                                    stepMxCell.getCell().getParent() != null
                                    && ALLOWED_TYPES.contains(stepMxCell.getCell().getAttribute("type"))
                                    && !"end".equals(stepMxCell.getCell().getAttribute("type"))
                                    && stepMxCell.getCell().getParent().getId().equals(ROOT_STEPS_LEVEL_INDEX)
                    )
                    .collect(Collectors.toSet());
        }

        /**
         * Recurses through child cells. A child whose type is not allowed is dropped along with
         * everything beneath it, so a human_task inside an unlisted container is never seen.
         */
        private Set<StepMxCell> getChildSteps(mxCell cell) {
            Set<StepMxCell> result = new HashSet<>();
            for (int i = 0; i < cell.getChildCount(); i++){
                mxCell childAt = (mxCell) cell.getChildAt(i);
                if (ALLOWED_TYPES.contains(childAt.getAttribute("type"))) {
                    result.add(new StepMxCell(childAt, getChildSteps(childAt)));
                }
            }
            return result;
        }
}
