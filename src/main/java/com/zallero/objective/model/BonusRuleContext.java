/*
 * Rule context for bonus rules that carries a run and a list of statistics-assignment contexts,
 * offers that list as the rule facts, and lets saveResult stamp the chosen bonus and all-pay flag
 * onto each entry.
 */
package com.zallero.objective.model;

import com.zallero.objective.ComparatorUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Run;

import java.util.ArrayList;
import java.util.List;

public class BonusRuleContext extends RuleContextSupport {

    private static final long serialVersionUID = 8659917346054408303L;

    private Run run;

    private List<StatisticsAssignmentContext> statisticsAssignmentContext = new ArrayList<>();

    public BonusRuleContext(BusinessRule businessRule) {
	super(businessRule);
    }

    @Override
    public List<Object> getRuleFacts() {
	// A new list is returned, so adding or removing facts does not change this context's own list.
	return new ArrayList<>(statisticsAssignmentContext);
    }

    @Override
    public ComparatorUtils<StatisticsAssignmentContext> getComparator() {
	return new ComparatorUtils<>();
    }

    public Run getRun() {
	return run;
    }

    public void setRun(Run run) {
	this.run = run;
    }

    public List<StatisticsAssignmentContext> getStatisticsAssignmentContext() {
	return statisticsAssignmentContext;
    }

    public void setStatisticsAssignmentContext(List<StatisticsAssignmentContext> statisticsAssignmentContext) {
	this.statisticsAssignmentContext = statisticsAssignmentContext;
    }

    /**
     * The given list replaces the current one before the loop, so bonus and flag go onto the items
     * of list, and earlier entries not in it are dropped.
     */
    public void saveResult(List<StatisticsAssignmentContext> list, Double bonus, boolean allPay) {
	this.setStatisticsAssignmentContext(list);
	for (StatisticsAssignmentContext item : this.getStatisticsAssignmentContext()) {
	    item.setBonus(bonus);
	    item.setAllAssignGiveBonus(allPay);
	}
    }
}
