package com.apptimize;

import java.util.List;

/**
 * A node that carries targeting conditions.
 */
public interface ConfigSource {
    List<TargetingCondition> getSourceFilters();

    List<TargetingCondition> getTargetFilters();
}
