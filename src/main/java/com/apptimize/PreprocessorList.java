package com.apptimize;

import java.util.List;

/**
 * Immutable list of the preprocessors that run before and after metadata is applied; null is the empty list.
 */
final class PreprocessorList {
    private final CallbackHandler first;
    private final PreprocessorList rest;

    private PreprocessorList(CallbackHandler first, PreprocessorList rest) {
        this.first = first;
        this.rest = rest;
    }

    static PreprocessorList of(List<CallbackHandler> handlers) {
        PreprocessorList list = null;
        for (int i = handlers.size() - 1; i >= 0; i--) {
            list = new PreprocessorList(handlers.get(i), list);
        }
        return list;
    }

    CallbackHandler first() {
        return first;
    }

    PreprocessorList rest() {
        return rest;
    }
}
