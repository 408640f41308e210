package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The view changes that apply at one level of a view tree: the changes still on their way down
 * (ConditionMatch) and the property changes of the view at this level, most specific last.
 */
class BindingSet {
    private final Integer level;
    private final List<ConditionMatch> matches;
    private final List<UrlRequest> requests;
    private final List<BindingEntry> bindings;
    private final List<ViewAction> actions;

    private BindingSet(Integer level, List<ConditionMatch> matches, List<UrlRequest> requests, List<BindingEntry> bindings, List<ViewAction> actions) {
        this.level = level;
        this.matches = matches;
        this.requests = requests;
        this.bindings = bindings;
        this.actions = actions;
    }

    static BindingSet createDefault() {
        return new BindingSet(0, new ArrayList<ConditionMatch>(), new ArrayList<UrlRequest>(), new ArrayList<BindingEntry>(), new ArrayList<ViewAction>());
    }

    static BindingSet empty() {
        return new BindingSet(null, new ArrayList<ConditionMatch>(), new ArrayList<UrlRequest>(), new ArrayList<BindingEntry>(), new ArrayList<ViewAction>());
    }

    // The changes of the given experiments, as the next level of configuration after this one.
    BindingSet next(List<ExperimentInfo> experiments) throws JSONException {
        List<ConditionMatch> list = new ArrayList<ConditionMatch>();
        for (ExperimentInfo info : experiments) {
            List<UrlRequest> changes = new ArrayList<UrlRequest>();
            for (Request request : info.requests) {
                if (request instanceof UrlRequest) {
                    changes.add((UrlRequest) request);
                }
            }
            list.add(new ConditionMatch(info.getComponents(), changes));
        }
        return new BindingSet(level == null ? 1 : level + 1, list, new ArrayList<UrlRequest>(), bindings, actions);
    }

    Integer getLevel() {
        return level;
    }

    Integer getRevision() {
        return level;
    }

    boolean isEmpty() {
        return matches.isEmpty() && requests.isEmpty() && bindings.isEmpty() && actions.isEmpty();
    }

    List<BindingEntry> getBindings() {
        return bindings;
    }

    List<ViewAction> getActions() {
        return actions;
    }

    List<UrlRequest> getRequests() {
        return requests;
    }

    // The changes for the root of a view tree with the given scope.
    BindingSet withScope(PropertyMap scope, CompareConfig config) {
        return forChild(scope, config);
    }

    // Narrows the changes to the child with the given selector: a change whose next selector matches
    // moves one level down; one with no selector left applies its property changes here.
    BindingSet forChild(PropertyMap selector, Lookup source) {
        List<ConditionMatch> childMatches = new ArrayList<ConditionMatch>();
        final Map<ConditionMatch, Integer> specificities = new HashMap<ConditionMatch, Integer>();
        List<ConditionMatch> reached = new ArrayList<ConditionMatch>();
        for (ConditionMatch match : matches) {
            if (match.path.isEmpty()) {
                continue;
            }
            int specificity = match.path.get(0).countMatches(selector, source);
            if (specificity < 0) {
                continue;
            }
            ConditionMatch down = new ConditionMatch(match.path.subList(1, match.path.size()), match.requests);
            if (down.path.isEmpty()) {
                specificities.put(down, specificity);
                reached.add(down);
            } else {
                childMatches.add(down);
            }
        }
        Collections.sort(reached, new SpecificityComparator(this, specificities));
        List<UrlRequest> childRequests = new ArrayList<UrlRequest>();
        for (ConditionMatch match : reached) {
            childRequests.addAll(match.requests);
        }
        return new BindingSet(level, childMatches, childRequests, new ArrayList<BindingEntry>(), new ArrayList<ViewAction>());
    }
}
