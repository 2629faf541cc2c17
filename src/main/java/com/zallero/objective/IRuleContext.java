package com.zallero.objective;

import com.zallero.requester.model.BusinessRule;

import java.io.Serializable;
import java.util.List;

import org.drools.runtime.rule.WorkingMemory;

/**
 * The facade between drools rule information retrieval context and drools rules engine for rules execution
 * 
 */
public interface IRuleContext extends Serializable {

    /**
     * Get drools session facts
     * 
     * @return
     */
    @Deprecated
    List<Object> getRuleFacts();

    /**
     * Create default Drools rule context to be executed 
     * 
     * @return
     */
    BusinessRule getRule();

    /**
     * Lets the engine hand its Drools WorkingMemory to the context. Because the interface is
     * Serializable, implementations must handle this non-serialized engine state.
     */
    void setWorkingMemory(WorkingMemory workingMemory);
    
    /**
     * @return - comparator to remove duplicate worker answers
     */
    @Deprecated
    ComparatorUtils getComparator();

    /**
     * Get data sources selected in task executed by current session
     * 
     * @return
     */
    List<Object[]> queryDataStore(String query, String tableName);

    /**
     * Get "rule in/rule by/authorized by" informative string
     * 
     * @return
     */
    String getInfoDescription();

    /**
     * Get info about session on debug level
     * 
     * @return
     */
    String getDebugDescription();

}
