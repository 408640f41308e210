package com.apptimize;

/**
 * The variable of a code-block test: its value names the variant's method to run (without a value, the code block's name does).
 */
public class CodeBlockVariable extends TypedVariable {

    public CodeBlockVariable(String name, String codeBlockName, boolean useDefault, String type, Object value) {
        super(name, type, useDefault, value, codeBlockName);
    }

    public String getMethodName() {
        return getValue() != null ? String.valueOf(getValue()) : getCodeBlockName();
    }
}
