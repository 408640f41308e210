/*
 * Keeps one static registry of variables grouped by name, and hands back the variable already
 * registered when both name and qualifier match.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableRegistry {

    private static final String tag = VariableRegistry.class.getSimpleName();
    private static final Map<String, List<ApptimizeVar<?>>> registry = new HashMap<String, List<ApptimizeVar<?>>>();

    private static final String prefix = "";

    /**
     * A repeated name is logged, then that name's list is searched for a variable with an equal
     * qualifier, where null matches only null. The first match is returned in place of the
     * argument; otherwise the argument is added and returned.
     */
    public synchronized static <T> ApptimizeVar<T> register(final ApptimizeVar<T> var) {
        final String key = VariableAccessor.getName(var);
        if(registry.containsKey(key)) {
            AppLog.debugForced(tag, prefix + Constants.formatName(key));
        } else {
            registry.put(key, new ArrayList<ApptimizeVar<?>>());
        }

        for(final ApptimizeVar<?> variable : registry.get(key)) {
            if(null == VariableAccessor.getQualifier(var)
                    ? null == VariableAccessor.getQualifier(variable)
                    : VariableAccessor.getQualifier(var).equals(VariableAccessor.getQualifier(variable))) {
                @SuppressWarnings("unchecked") final ApptimizeVar<T> existing = (ApptimizeVar<T>)variable;
                return existing;
            }
        }
        registry.get(key).add(var);
        return var;
    }

    /**
     * Returns the internal map itself, not a copy, so changes made later by register show through
     * it.
     */
    public synchronized static Map<String, List<ApptimizeVar<?>>> getRegistry() {
        return registry;
    }
}
