/*
 * Keeps the experiment tree and enrollment config in force and turns downloaded or reprocessed
 * metadata into enrollments. processEvent skips an unchanged ETag; otherwise it numbers a new
 * ExperimentTree and runs the preprocessor chain into ApplyResultsTask and then the completion
 * task. applyResults saves the tree, and processResults computes enrolled variants, swaps tree and
 * config under the instance lock, reuses tracked items, and runs the switch and notify tasks.
 * submit and flush pass metadata from a live session to the store.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Processes metadata: runs the preprocessors around it, keeps the tree in force, decides which test variants the
 * user is enrolled in and tells the state listeners.
 */
class ExperimentProcessor {
    static final String TAG = ExperimentProcessor.class.getSimpleName();

    /**
     * Set only by the constructor and processResults; getCurrentTree reads it without taking the
     * lock.
     */
    final AtomicReference<ExperimentTree> metaMetaDataHolder = new AtomicReference<ExperimentTree>();

    final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();

    private final TreeStorage treeStore;
    private final PreprocessorList preprocessors;
    private final ExperimentStore store;
    private volatile String userId;
    private volatile ExperimentConfig currentConfig;
    private volatile boolean initializing = true;
    /**
     * Continues the numbering of the stored tree: with a stored sequence number of 7, the next
     * processEvent uses 8; with no stored tree it starts at 0, so the first gets 1.
     */
    private int sequenceNumber;
    private ExperimentMetadata pending;

    ExperimentProcessor(TreeStorage treeStore, AppContext calculatorContext, AppContext eventContext,
                        List<CallbackHandler> configProviders, ExperimentStore store, PlatformInfo platformInfo,
                        FeatureFlagStore featureFlags, String apiKey, String userId, String sdkPrefix,
                        TaskQueue sdkContext, Map<String, Set<String>> categories) {
        this.treeStore = treeStore;
        this.preprocessors = PreprocessorList.of(configProviders);
        this.store = store;
        this.userId = userId;
        // Restoring the saved tree lets getCurrentTree and process work before any download, but
        // currentConfig stays null until the first processing, so getEnrolledIds returns an empty
        // set until then.
        ExperimentTree tree = treeStore.getTree();
        if (tree != null) {
            this.sequenceNumber = tree.getHeader().getSequenceNumber();
            this.metaMetaDataHolder.set(tree);
        }
    }

    void setProcessCallback(StateListener listener) {
        stateListeners.add(listener);
    }

    ExperimentTree getCurrentTree() {
        return metaMetaDataHolder.get();
    }

    ExperimentConfig getCurrentConfig() {
        return currentConfig;
    }

    Set<Long> getEnrolledIds() {
        ExperimentConfig config = currentConfig;
        return config == null ? Collections.<Long>emptySet() : config.getKeys();
    }

    /** True until the first results have been processed. */
    boolean getResults() {
        return initializing;
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
        // The registration task runs synchronously while this lock is held.
        new RegisterSyncTask(this).run();
    }

    /** Processes the tree in force again, for changed attributes or forced variants. */
    synchronized void process(ConfigUpdate results, Set<Long> variantsForced, EvalContext filterState, BaseTask callback) {
        ExperimentTree tree = metaMetaDataHolder.get();
        // With no tree in force, this returns without running the callback.
        if (tree == null) {
            return;
        }
        // Reprocessing reuses the tree's metadata and sequence number, copying the tree with the
        // new forced ids, and goes straight to applying without the preprocessor chain.
        new ApplyMetaDataTask(this, tree.getConfig(), results, tree.copyWith(variantsForced), variantsForced, filterState,
                new LoggedCompletionTask(this, callback)).run();
    }

    /** Processes newly downloaded metadata; unless forced, metadata with the ETag of the tree in force is not processed again. */
    synchronized void processEvent(ExperimentMetadata metaData, String urlHash, String etag, boolean force, ConfigUpdate results,
                                   Set<Long> variantsForced, EvalContext filterState, BaseTask callback) {
        ExperimentTree current = metaMetaDataHolder.get();
        // A null callback is replaced so that the skip path and the completion chain always have a
        // task to run.
        if (callback == null) {
            callback = new NoOpTask(store);
        }
        // The skip happens only when not forced, a tree exists and the ETag is non-null and equal;
        // a null ETag is always processed, and on a skip the callback runs at once.
        if (!force && current != null && etag != null && etag.equals(current.etag)) {
            callback.run();
            return;
        }
        // The number is taken before the chain runs and is passed to ApplyResultsTask together
        // with the tree carrying it.
        int sequence = ++sequenceNumber;
        ExperimentTree tree = new ExperimentTree(sequence, metaData, Exceptions.defaultSource(), variantsForced, userId, urlHash, etag);
        BaseTask complete = new PreprocessAndCompleteTask(preprocessors, new LoggedCompletionTask(this, callback), metaData);
        // The same preprocessor list is used twice: once in front of ApplyResultsTask, and once
        // inside the completion task that wraps the logged callback.
        new PreprocessChainTask(preprocessors,
                new ApplyResultsTask(this, sequence, tree, metaData, results, variantsForced, filterState, complete), metaData).run();
    }

    void processEventWithCallback(ExperimentMetadata metaData, String urlHash, String etag, ConfigUpdate results,
                                  Set<Long> variantsForced, EvalContext filterState, BaseTask callback) {
        processEvent(metaData, urlHash, etag, false, results, variantsForced, filterState, callback);
    }

    /** Keeps metadata pushed by a live session until it is flushed. */
    synchronized void submit(ExperimentMetadata metaData) {
        pending = metaData;
    }

    void flush() {
        runPending();
    }

    void runPending() {
        ExperimentMetadata metaData;
        // Taking and clearing pending under the lock and recording outside it means only the
        // latest submit is recorded once; a flush with nothing pending does nothing.
        synchronized (this) {
            metaData = pending;
            pending = null;
        }
        if (metaData != null) {
            store.recordEvent(metaData, null, null, true);
        }
    }

    static BaseTask chainCallback(ExperimentBase metaData, PreprocessorList rest, BaseTask completionCallback) {
        return new PreprocessChainTask(rest, completionCallback, metaData);
    }

    static BaseTask wrapCallback(ExperimentBase metaData, PreprocessorList rest, BaseTask completionCallback) {
        return new PreprocessAndCompleteTask(rest, completionCallback, metaData);
    }

    static void applyResults(ExperimentProcessor processor, ExperimentMetadata metaData, ConfigUpdate results,
                             ExperimentTree metaMetaData, Set variantsForced, EvalContext filterState) {
        // The tree is saved before the results are computed and published.
        processor.treeStore.saveTree(metaMetaData);
        processResults(processor, metaData, results, metaMetaData, variantsForced, filterState);
    }

    static void processResults(ExperimentProcessor processor, ExperimentBase metaData, ConfigUpdate results,
                               ExperimentTree metaMetaData, Set variantsForced, EvalContext filterState) {
        List<TestDefinition> enrolled = new ArrayList<TestDefinition>();
        // A config that is not ExperimentMetadata enrolls nothing, so the new config is empty.
        if (metaData instanceof ExperimentMetadata) {
            enrolled = enroll((ExperimentMetadata) metaData, variantsForced, filterState, processor.userId);
        }
        ExperimentConfig from;
        ExperimentConfig to = new ExperimentConfig(metaMetaData, enrolled);
        // Tree and config are replaced together under the processor lock; from is the previous
        // config, which is null on the first run.
        synchronized (processor) {
            processor.metaMetaDataHolder.set(metaMetaData);
            from = processor.currentConfig;
            processor.currentConfig = to;
        }
        // the new results: per enrolled test its previous tracked item, else a new one
        Map<Long, TrackedItem> items = new HashMap<Long, TrackedItem>();
        for (TestDefinition test : enrolled) {
            // Items are keyed by the test's creation millis; an item from the incoming results is
            // reused, otherwise a new one is made from the creation millis and test name.
            TrackedItem item = results.getGeneratedItems().get(test.getCreatedAtMillis());
            items.put(test.getCreatedAtMillis(), item != null ? item
                    : new TrackedItem(String.valueOf(test.getCreatedAtMillis()), test.getTestName()));
        }
        new ProcessSwitchTask(processor, from, to, null).run();
        new NotifyResultsTask(processor, new ConfigUpdate(items, results.getEventItems(), results.getVersion())).run();
        // Cleared only after the switch and notification tasks have run.
        processor.initializing = false;
    }

    /**
     * The variants the user is enrolled in: every variant of an override whose filters all hold, and per experiment
     * (rule or bucketed targeting block) one variant: a forced one, else the first whose conditions all hold.
     */
    private static List<TestDefinition> enroll(ExperimentMetadata config, Set variantsForced, EvalContext context, String userId) {
        List<TestDefinition> enrolled = new ArrayList<TestDefinition>();
        // Experiment-level filters gate rules and targeting blocks but not overrides.
        boolean targeted = holds(config, context);
        for (TreeNode node : config.getChildren()) {
            List<TreeNode> variants;
            if (node instanceof OverrideDefinition) {
                // An override whose filters all pass adds every one of its variants, so it can add
                // several.
                if (allTrue(((OverrideDefinition) node).getFilters(), context)) {
                    for (TreeNode child : node.getChildren()) {
                        enrolled.add((TestDefinition) child);
                    }
                }
                continue;
            } else if (node instanceof RuleDefinition) {
                // When the rule fails, the candidates are empty, but forced variants among its
                // children can still be enrolled.
                variants = targeted && holds((ConfigSource) node, context) ? node.getChildren() : Collections.<TreeNode>emptyList();
                addChosen(enrolled, node.getChildren(), variants, variantsForced, context);
            } else if (node instanceof Targeting) {
                List<TreeNode> branches = node.getChildren();
                List<TreeNode> all = new ArrayList<TreeNode>();
                for (TreeNode branch : branches) {
                    all.addAll(branch.getChildren());
                }
                variants = Collections.<TreeNode>emptyList();
                // Without a user id there is no bucket, so only forced variants of a targeting
                // block can be enrolled.
                Integer bucket = userId == null ? null : ((Targeting) node).bucket(userId, null);
                if (targeted && holds((ConfigSource) node, context) && bucket != null && !branches.isEmpty()) {
                    // The long product scaled by 2^30 spreads buckets in [0, 2^30) evenly over the
                    // branches: bucket 2^29 with 3 branches gives (2^29*3)>>30 = 1; the long cast
                    // keeps the product from overflowing int.
                    variants = branches.get((int) (((long) bucket * branches.size()) >> 30)).getChildren();
                }
                addChosen(enrolled, all, variants, variantsForced, context);
            }
        }
        return enrolled;
    }

    private static void addChosen(List<TestDefinition> enrolled, List<TreeNode> all, List<TreeNode> candidates,
                                  Set variantsForced, EvalContext context) {
        // Forced ids are checked across all variants first, so a forced variant wins even when the
        // rule or targeting does not hold; the first match is added and the method returns.
        for (TreeNode node : all) {
            if (variantsForced.contains(((TestDefinition) node).getCreatedAt())) {
                enrolled.add((TestDefinition) node);
                return;
            }
        }
        // Otherwise the first candidate whose filters hold is added; if none holds, nothing is
        // added.
        for (TreeNode node : candidates) {
            if (holds((TestDefinition) node, context)) {
                enrolled.add((TestDefinition) node);
                return;
            }
        }
    }

    private static boolean holds(ConfigSource source, EvalContext context) {
        return allTrue(source.getSourceFilters(), context) && allTrue(source.getTargetFilters(), context);
    }

    private static boolean allTrue(List<TargetingCondition> conditions, EvalContext context) {
        for (TargetingCondition condition : conditions) {
            // A null or non-Boolean result counts as false; an empty list counts as true.
            if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                return false;
            }
        }
        return true;
    }
}
