/*
 * Holds one test's SegmentRule, ActionList, creation time, priority, variant, group, name, type,
 * description, parent and actions, and converts them to and from JSON. fromJson parses the rule
 * and the action list from the same object and reads the scalar fields with fallbacks. It also
 * gathers actions from two arrays, then passes everything to the constructor, which stamps the
 * creation time onto the requests of metric actions. As a ConfigSource it exposes the conditions
 * of the rule and of the action list as source and target filters. As a TreeNode it hands itself
 * to visitors and offers its actions as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDefinition implements Metric, ConfigSource, TreeNode
{
    /**
     * Supplies the source filters and writes its own part of the toJson output, as targetContext
     * does for the target side.
     */
    private SegmentRule sourceContext;
    private ActionList targetContext;
    private final long createdAt;
    private List<Constants> actions;
    /**
     * Null when the JSON had no group id or held -1, in which case toJson leaves the key out.
     */
    private final Long groupId;
    private final int variantId;
    private final int priority;
    private String testName;
    private ApptimizeTestType testType;
    private String description;
    private Long parentId;

    /**
     * Keeps the actions list it is given rather than a copy, so later changes by the caller show
     * through getActions and getChildren.
     */
    public TestDefinition(SegmentRule sourceContext, ActionList targetContext, long createdAt, Long groupId, String testName, ApptimizeTestType testType, String description, List<Constants> actions, Long parentId, int priority, int variantId)
    {
        final int loopFlag = Constants.loopFlag;
        this.sourceContext = sourceContext;
        this.targetContext = targetContext;
        this.createdAt = createdAt;
        this.groupId = groupId;
        this.testName = testName;
        this.testType = testType;
        this.description = description;
        this.actions = actions;
        this.parentId = parentId;
        this.priority = priority;
        this.variantId = variantId;

        // pass the creation time on to the requests of every metric action of this test
        for (final Constants action : actions)
        {
            if (action instanceof MetricAction)
            {
                final MetricAction metricAction = (MetricAction)action;
                // Items of requests are cast to Request one by one; any other item type throws
                // ClassCastException and aborts construction.
                for (final Object item : metricAction.getMetric().requests)
                {
                    ((Request)item).setCreatedAt(Long.valueOf(createdAt));
                    if (loopFlag != 0)
                    {
                        break;
                    }
                }
            }
            if (loopFlag != 0)
            {
                break;
            }
        }
    }

    // keys are decoded once when the class is loaded
    private static final String[] lookupStrings;

    /**
     * Builds the key table once; fromJson uses entries 0 to 11, while toJson uses entries 12 to
     * 22.
     */
    static
    {
        final String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        lookupStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            lookupStrings[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, e.g. index 8 gives 8
     * % 5 = 3 and the key 89, then interns the result.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Throws JSONException when the creation time at entry 4 is missing or not a number, since
     * getLong is used there while the other scalars use opt methods with fallbacks.
     */
    public static TestDefinition fromJson(final JSONObject jsonObject, final TaskQueue sdkContext) throws JSONException
    {
        int loopFlag = Constants.loopFlag;
        final SegmentRule sourceContext = SegmentRule.fromJson(jsonObject, sdkContext);
        final ActionList targetContext = ActionList.fromJson(jsonObject, sdkContext);
        final long createdAt = jsonObject.getLong(lookupStrings[4]);
        // A missing or non-numeric priority or variant id becomes -1.
        final int priority = jsonObject.optInt(lookupStrings[3], -1);
        final int variantId = jsonObject.optInt(lookupStrings[7], -1);
        // The -1 fallback is mapped to null, so an explicit -1 in the JSON is also read as no
        // group; parentId below works the same way.
        Long groupId = jsonObject.optLong(lookupStrings[6], -1);
        if (groupId == -1)
        {
            groupId = null;
        }
        // optString gives an empty string for a missing key, so absent and empty names both fall
        // back to entry 11; the description does the same with entry 1.
        String testName = jsonObject.optString(lookupStrings[9]);
        if ((testName == null) || ("".equals(testName)))
        {
            testName = lookupStrings[11];
        }
        final ApptimizeTestType testType = ApptimizeTestType.ParseName(jsonObject.optString(lookupStrings[0]));
        String description = jsonObject.optString(lookupStrings[8]);
        if ((description == null) || ("".equals(description)))
        {
            description = lookupStrings[1];
        }
        final List<Constants> actions = new ArrayList<Constants>();
        // Actions from the array at entry 2 come before those at entry 5 in the one list; a
        // missing array adds nothing.
        addActions(actions, jsonObject, lookupStrings[2], sdkContext);
        addActions(actions, jsonObject, lookupStrings[5], sdkContext);
        Long parentId = jsonObject.optLong(lookupStrings[10], -1);
        if (parentId == -1)
        {
            parentId = null;
        }
        final TestDefinition testDefinition = new TestDefinition(sourceContext, targetContext, createdAt, groupId, testName, testType, description, actions, parentId, priority, variantId);
        if (BaseTask.active)
        {
            loopFlag++;
            Constants.loopFlag = loopFlag;
        }
        return testDefinition;
    }

    /**
     * optJSONArray returns null for a missing or non-array value, which adds nothing; an element
     * that is not an object makes getJSONObject throw and ends the whole parse.
     */
    private static void addActions(final List<Constants> into, final JSONObject jsonObject, final String key, final TaskQueue sdkContext) throws JSONException
    {
        final int loopFlag = Constants.loopFlag;
        final JSONArray actionsArray = jsonObject.optJSONArray(key);
        if (actionsArray != null)
        {
            for (int i = 0; i < actionsArray.length(); i++)
            {
                into.add(Constants.fromJson(actionsArray.getJSONObject(i), sdkContext));
                if (loopFlag != 0)
                {
                    break;
                }
            }
        }
    }

    /**
     * The rule and the action list write their parts first, then the scalars; creation time,
     * priority and variant id are always written, even when -1.
     */
    public JSONObject toJson() throws JSONException
    {
        final int loopFlag = Constants.loopFlag;
        final JSONObject json = new JSONObject();
        sourceContext.writeTo(json);
        targetContext.writeTo(json);
        json.put(lookupStrings[12], createdAt);
        json.put(lookupStrings[15], priority);
        json.put(lookupStrings[20], variantId);
        if (groupId != null)
        {
            json.put(lookupStrings[18], groupId);
        }
        // Name and description are written only when they differ from entries 17 and 19.
        if (!testName.equals(lookupStrings[17]))
        {
            json.put(lookupStrings[14], testName);
        }
        // A null type or a null type name leaves the key out.
        if ((testType != null) && (testType.getTypeName() != null))
        {
            json.put(lookupStrings[16], testType.getTypeName());
        }
        if (!description.equals(lookupStrings[19]))
        {
            json.put(lookupStrings[22], description);
        }
        // Actions read from both arrays go into one array here; an empty list writes no key at
        // all.
        if (!actions.isEmpty())
        {
            final JSONArray actionArray = new JSONArray();
            for (final Constants action : actions)
            {
                actionArray.put(action.toJson());
                if (loopFlag != 0)
                {
                    break;
                }
            }
            json.put(lookupStrings[13], actionArray);
        }
        if (parentId != null)
        {
            json.put(lookupStrings[21], parentId);
        }
        return json;
    }

    public String getTestName()
    {
        return testName;
    }

    public Long getGroupId()
    {
        return groupId;
    }

    public ApptimizeTestType getTestType()
    {
        return testType;
    }

    public List<Constants> getActions()
    {
        return actions;
    }

    @Override
    public List<TargetingCondition> getSourceFilters()
    {
        return sourceContext.getConditions();
    }

    @Override
    public List<TargetingCondition> getTargetFilters()
    {
        return targetContext.getConditions();
    }

    @Override
    public Long getCreatedAt()
    {
        return createdAt;
    }

    public long getCreatedAtMillis()
    {
        return createdAt;
    }

    public int getPriority()
    {
        return priority;
    }

    public int getVariantId()
    {
        return variantId;
    }

    public String getDescription() {
        return description;
    }

    public Long getParentId()
    {
        return parentId;
    }

    /**
     * Serializes just the source conditions that filterMatching keeps for the given context,
     * passing the context on to the conversion as well.
     */
    @Override
    public JSONArray toSourceJson(final EvalContext features) throws JSONException
    {
        return TargetingCondition.toJsonArrayFor(TargetingCondition.filterMatching(getSourceFilters(), features), features);
    }

    @Override
    public JSONArray toTargetJson(final EvalContext features) throws JSONException
    {
        return TargetingCondition.toJsonArrayFor(TargetingCondition.filterNotMatching(getSourceFilters(), features), features);
    }

    /**
     * Hands this node to the visitor, so matchers such as FeatureCollector can read its source and
     * target filters.
     */
    @Override
    public boolean matches(final RuleVisitor visitor)
    {
        return visitor.visit(this);
    }

    /**
     * Returns a fresh unmodifiable copy on every call, so callers walking the children cannot
     * change the actions list and do not see later changes to it.
     */
    @Override
    public List<TreeNode> getChildren()
    {
        return Collections.unmodifiableList(new ArrayList<TreeNode>(getActions()));
    }
}
