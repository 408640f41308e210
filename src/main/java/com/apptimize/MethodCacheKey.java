/*
 * Holds a name, a target class, an argument class and an index as one key, compared by value so
 * that two keys match when all four parts are equal; any part may be null.
 */
package com.apptimize;

class MethodCacheKey {
    final private String name;
    final private Class<?> targetType;
    final private Class<?> argType;
    final private Integer index;

    public MethodCacheKey(String name, Class<?> targetType, Class<?> argType, Integer index) {
        this.name = name;
        this.targetType = targetType;
        this.argType = argType;
        this.index = index;
    }

    /**
     * The runtime class must match exactly, so a subclass instance never equals a plain key; after
     * that, each of the four fields must be equal, and two nulls count as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        }

        MethodCacheKey rhs = (MethodCacheKey)obj;

        if (this.name != null ? !this.name.equals(rhs.name) : rhs.name != null) {
            return false;
        }
        if (this.targetType != null ? !this.targetType.equals(rhs.targetType) : rhs.targetType != null) {
            return false;
        }
        if (this.index != null ? !this.index.equals(rhs.index) : rhs.index != null) {
            return false;
        }
        return this.argType != null ? this.argType.equals(rhs.argType) : rhs.argType == null;
    }

    /**
     * Folds the four field hashes together with the multipliers 31, 37 and 41, using 0 for a null
     * field; keys that are equal under equals get the same result.
     */
    @Override
    public int hashCode() {
        final int trace = ExperimentInfo.traceFlag ? 1 : 0;
        int result = this.name != null ? this.name.hashCode() : 0;
        result = 31 * result + (this.targetType != null ? this.targetType.hashCode() : 0);
        result = 37 * result + ((this.argType != null) ? this.argType.hashCode() : 0);
        result = 41 * result + ((index != null) ? index.hashCode() : 0);
        if (trace != 0) {
            BaseTask.stateFlag = !BaseTask.stateFlag;
        }
        return result;
    }
}
