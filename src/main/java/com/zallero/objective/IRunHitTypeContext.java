package com.zallero.objective;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The class holds Run info for Drools execution further
 * 
 */
public interface IRunHitTypeContext {
    /**
     * Filters the given HIT types by request type against the compareTo timestamp.
     */
    List<String> getHitTypesByRequestTimestamp(List<String> hitTypes, List<String> requestType, LocalDateTime compareTo);
}
