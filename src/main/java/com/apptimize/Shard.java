package com.apptimize;

import java.lang.reflect.Method;

// Where the runtime keeps a method's access flags: a field index, or none known.
class Shard {
    static final Shard UNASSIGNED = new Shard(-1);

    final int index;

    private Shard(int index) {
        this.index = index;
    }

    static Shard withIndex(int index) {
        return new Shard(index);
    }

    static Shard fromReflection(Class<?> type, Method modifiersMethod, int fieldModifiers) {
        return type.isPrimitive() ? withIndex(fieldModifiers) : UNASSIGNED;
    }
}
