package com.apptimize;

/**
 * Which dynamic variables {@link ExperimentStore#getVariables} returns; {@link #create()} asks for all.
 */
final class VariableQuery {
    private VariableQuery() {
    }

    static VariableQuery create() {
        return new VariableQuery();
    }
}
