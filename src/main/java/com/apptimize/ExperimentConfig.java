/*
 * Built once from a tree and the enrolled tests. The constructor indexes tests by creation time
 * and collects the variables of their actions. It then fills the defaults from the tree's
 * ExperimentMetadata and maps each variable name to a test id. The getters return read-only views
 * of these maps, and getExperiments gathers the metrics of the enrolled actions. diff compares two
 * configs by test id and reports the tests left and entered.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of processing a tree: the test variants the user is enrolled in and the variables they set.
 */
public class ExperimentConfig {
    private final ExperimentTree tree;
    /**
     * Keyed by creation time in enrollment order; a second test with the same creation time
     * replaces the first but keeps its position.
     */
    private final Map<Long, TestDefinition> tests = new LinkedHashMap<Long, TestDefinition>();
    /**
     * An enrolled test wins; otherwise the first default test that sets the variable is used.
     */
    private final Map<String, Long> testIdsByVariable = new HashMap<String, Long>();
    private final Map<String, Variable> enrolledVariables = new HashMap<String, Variable>();
    private final Map<String, Variable> defaultVariables = new HashMap<String, Variable>();

    ExperimentConfig(ExperimentTree tree, List<TestDefinition> enrolled) {
        this.tree = tree;
        for (TestDefinition test : enrolled) {
            tests.put(test.getCreatedAtMillis(), test);
            for (Constants action : test.getActions()) {
                // Actions whose JSON is not a variable give null and are skipped.
                Variable variable = Variable.fromJson(action.toJson());
                if (variable != null) {
                    // A later enrolled test overwrites an earlier one. If tests A and B both set
                    // "color", the variable and the test id come from B.
                    enrolledVariables.put(variable.getName(), variable);
                    testIdsByVariable.put(variable.getName(), test.getCreatedAtMillis());
                }
            }
        }
        // With no tree, or a config of another type, there are no defaults.
        if (tree != null && tree.getConfig() instanceof ExperimentMetadata) {
            for (TestDefinition test : ((ExperimentMetadata) tree.getConfig()).collectValues()) {
                for (Constants action : test.getActions()) {
                    Variable variable = Variable.fromJson(action.toJson());
                    // Among the defaults the first one wins, unlike the enrolled variables, where
                    // the last wins.
                    if (variable != null && !defaultVariables.containsKey(variable.getName())) {
                        defaultVariables.put(variable.getName(), variable);
                        // A test id set by an enrolled test is not replaced by a default one.
                        if (!testIdsByVariable.containsKey(variable.getName())) {
                            testIdsByVariable.put(variable.getName(), test.getCreatedAtMillis());
                        }
                    }
                }
            }
        }
    }

    public ExperimentTree getTree() {
        return tree;
    }

    public Set<Long> getKeys() {
        return Collections.unmodifiableSet(tests.keySet());
    }

    public List<TestDefinition> getTests(Collection<Long> ids) {
        List<TestDefinition> result = new ArrayList<TestDefinition>();
        for (Long id : ids) {
            // Unknown ids are skipped, and the result follows the order of ids.
            TestDefinition test = tests.get(id);
            if (test != null) {
                result.add(test);
            }
        }
        return result;
    }

    public Map<String, Long> getTestIdsByVariable() {
        return Collections.unmodifiableMap(testIdsByVariable);
    }

    public Map<String, Variable> getEnrolledVariables() {
        return Collections.unmodifiableMap(enrolledVariables);
    }

    public Map<String, Variable> getDefaultVariables() {
        return Collections.unmodifiableMap(defaultVariables);
    }

    /** The changes of the enrolled variants. */
    public List<ExperimentInfo> getExperiments() {
        List<ExperimentInfo> result = new ArrayList<ExperimentInfo>();
        for (TestDefinition test : tests.values()) {
            for (Constants action : test.getActions()) {
                // Only MetricAction actions contribute.
                if (action instanceof MetricAction) {
                    result.add(((MetricAction) action).getMetric());
                }
            }
        }
        return result;
    }

    /** Tells the callback of each variant the user left and each one the user entered going from one state to the other. */
    static void diff(ExperimentConfig from, ExperimentConfig to, StateDiffCallback callback) {
        // A null config counts as empty, so diff(null, c) reports every test in c as entered.
        Map<Long, TestDefinition> before = from == null ? Collections.<Long, TestDefinition>emptyMap() : from.tests;
        Map<Long, TestDefinition> after = to == null ? Collections.<Long, TestDefinition>emptyMap() : to.tests;
        // All left variants are reported before any entered ones. Tests are compared by id alone,
        // so a test whose definition changed under the same id is reported as neither.
        for (Map.Entry<Long, TestDefinition> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                callback.onUnenrolled(entry.getValue());
            }
        }
        for (Map.Entry<Long, TestDefinition> entry : after.entrySet()) {
            if (!before.containsKey(entry.getKey())) {
                callback.onEnrolled(entry.getValue());
            }
        }
    }
}
