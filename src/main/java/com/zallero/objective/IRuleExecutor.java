package com.zallero.objective;

/**
 * Runs and validates rules through any IRuleContext. validateRule may throw any Exception, so
 * callers must treat an exception as a separate outcome from a false return.
 */
public interface IRuleExecutor {
    /**
     * @param baseRuleContext - declaration of context for rule to process
     */
    void executeRules(IRuleContext baseRuleContext);

    /**
     * Validates rule text collection before evaluation on rule context
     * 
     * @param rule
     * @return
     * @throws Exception
     */
    boolean validateRule(String rule) throws Exception;
}
