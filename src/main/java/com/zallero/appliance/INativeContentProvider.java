/*
 * Declares one lookup returning original line numbers for an id.
 */
package com.zallero.appliance;

import java.util.List;

public interface INativeContentProvider {
    List<Integer> getOriginalLineNumbers(Long id);
}
