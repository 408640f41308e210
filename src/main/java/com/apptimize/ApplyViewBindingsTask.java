/*
 * Applies the requested attribute values of a ViewNode to its Android View. A first pass builds a
 * binding for each request and hands the set to viewNode.applyChanges. A second pass builds
 * bindings again and, for each one, stores the value the view had before its first override in
 * viewNode.overrides. It then writes the requested value when it differs from the current one.
 * While reading and writing, viewNode.notifying is held true. The view asks for a new layout only
 * when something was actually written.
 */
package com.apptimize;

import android.view.View;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ApplyViewBindingsTask extends BaseTask {
    /**
     * Log texts used in run(); entry 0 is a format taking the view and the attribute, and entries
     * 1 and 2 are prefixes for parse and JSON errors.
     */
    private static final String[] TEXTS;

    static {
        // each entry decoded with the same rotating five-value XOR key
        String[] sources = {"", "", ""};
        String[] texts = new String[sources.length];
        // Every entry is decoded the same way, with the key position restarting at zero, so the
        // order of sources must match the TEXTS indexes used in run().
        for (int entry = 0; entry < sources.length; entry++) {
            char[] chars = sources[entry].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 20;
                        break;
                    default:
                        key = 81;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            texts[entry] = new String(chars).intern();
        }
        TEXTS = texts;
    }

    final View view;
    final ViewNode viewNode;

    ApplyViewBindingsTask(ViewNode viewNode, View view) {
        this.viewNode = viewNode;
        this.view = view;
    }

    @Override
    public void run() {
        // When RuntimeFlags.flag is set, each of the two loops stops after its first request.
        boolean breakEarly = RuntimeFlags.flag;
        // Being a HashSet, it keeps one binding among bindings that compare equal, even if several
        // requests produce them.
        Set bindings = new HashSet<>();
        for (UrlRequest request : this.viewNode.viewState.getRequests()) {
            ViewBinding binding = this.viewNode.attributeReader.createBinding(this.view, request.getAttribute());
            if (binding != null) {
                bindings.add(binding);
            }

            if (breakEarly) {
                break;
            }
        }

        // The node receives the full set before any value is written in the second pass.
        this.viewNode.applyChanges(bindings);
        boolean changed = false;
        for (UrlRequest request : this.viewNode.viewState.getRequests()) {
            ViewBinding binding = this.viewNode.attributeReader.createBinding(this.view, request.getAttribute());
            if (binding == null) {
                AppLog.warning(ViewNode.TAG, String.format(TEXTS[0], this.view.toString(), request.getAttribute()));
                // Without the early-exit flag, a request whose attribute yields no binding is
                // logged and skipped.
                if (!breakEarly) {
                    continue;
                }
            }

            // The earlier value is saved rather than reset to false, so a run nested inside
            // another notification leaves the flag as the outer caller set it; finally restores it
            // even when reading or writing throws.
            boolean wasNotifying = this.viewNode.notifying;
            this.viewNode.notifying = true;

            try {
                Object current = binding.getValue(this.view);
                // Only the first value seen for a binding is kept, so later runs do not replace
                // the view's pre-override value with an already-overridden one.
                if (!this.viewNode.overrides.containsKey(binding)) {
                    this.viewNode.overrides.put(binding, current);
                }

                // Writing only on a difference keeps changed false when every request already
                // matches; for example, a current value of 5 and a requested value of 5 skips
                // setValue.
                if (!Equality.valuesEqual(current, request.getValue())) {
                    binding.setValue(this.view, request.getValue());
                    changed = true;
                }
            } catch (JSONException e) {
                AppLog.errorWithThrowable(ViewNode.TAG, TEXTS[2] + binding.getName(), e);
            } catch (ParseException e) {
                AppLog.errorWithThrowable(ViewNode.TAG, TEXTS[1] + binding.getName(), e);
            } finally {
                this.viewNode.notifying = wasNotifying;
            }

            if (breakEarly) {
                break;
            }
        }

        // Layout is requested only when at least one value was written and overrides holds
        // entries.
        if (this.viewNode.overrides.isEmpty() || !changed) {
            return;
        }

        this.view.requestLayout();
    }
}
