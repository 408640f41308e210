package com.apptimize;

/**
 * A dynamic variable of a declared type; a variable declared inside a code block also carries the block's name.
 */
public class TypedVariable extends Variable {
    private final String codeBlockName;

    public TypedVariable(String name, String type, boolean useDefault, Object value, String codeBlockName) {
        super(name, type, useDefault, value);
        this.codeBlockName = codeBlockName;
    }

    public String getCodeBlockName() {
        return codeBlockName;
    }
}
