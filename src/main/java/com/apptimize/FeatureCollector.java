/*
 * Collects into one set the attribute names used by the targeting conditions of config sources and
 * override definitions. It asks each condition for its names against the EvalContext given at
 * construction. The set keeps growing across every visit made with the same instance. Nodes of any
 * other kind return false. A visit returns true only when reading a condition's names throws one
 * of three exceptions, each logged as a warning under the targeting tag.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Visitor that collects the features referenced by the TargetingConditions of a visited
 * TreeNode. Returns true when the features of a condition could not be read.
 *
 */
class FeatureCollector extends AbstractMatcher
{
    private final EvalContext features;

    public FeatureCollector(final EvalContext features)
    {
        this.features = features;
    }

    /**
     * Being a set, a name used by several conditions or several nodes is kept once.
     */
    private final Set<String> seen = new HashSet<>();

    @Override
    public boolean visit(final TreeNode treeNode)
    {
        final int loopFlag = RunState.loopFlag;
        // Only these two node kinds are read here; anything else leaves the set unchanged and does
        // not count as a failure.
        if (!(treeNode instanceof ConfigSource || treeNode instanceof OverrideDefinition))
        {
            return false;
        }

        try
        {
            final List<TargetingCondition> filters;
            // ConfigSource is tested first, so a node implementing both interfaces has its source
            // filters read rather than its override filters.
            if (treeNode instanceof ConfigSource)
            {
                filters = ((ConfigSource)treeNode).getSourceFilters();
            }
            else
            {
                filters = ((OverrideDefinition)treeNode).getFilters();
            }

            for (final TargetingCondition filter : filters)
            {
                seen.addAll(filter.getAttributeNames(features));
                if (loopFlag != 0)
                {
                    break;
                }
            }

            // Only config sources have this second, target list; override definitions contribute
            // just the list read above.
            if (treeNode instanceof ConfigSource)
            {
                for (final TargetingCondition filter : ((ConfigSource)treeNode).getTargetFilters())
                {
                    seen.addAll(filter.getAttributeNames(features));
                    if (loopFlag != 0)
                    {
                        break;
                    }
                }
            }
            return false;
        }
        catch (final MalformedURLException e)
        {
            // Any of the three exceptions ends the visit at once: names added before it stay in
            // the set, and later conditions are not read.
            AppLog.warningWithThrowable(LogTags.TARGETING, messages[0], e);
            return true;
        }
        catch (final UnsupportedEncodingException e)
        {
            AppLog.warningWithThrowable(LogTags.TARGETING, messages[2], e);
            return true;
        }
        catch (final ConfigException e)
        {
            AppLog.warningWithThrowable(LogTags.TARGETING, messages[1], e);
            return true;
        }
    }

    // messages are decoded once when the class is loaded
    static private final String[] messages;

    /**
     * Builds the warning texts once; the catch blocks use entry 0 for malformed URLs, 2 for
     * encoding errors and 1 for config errors.
     */
    static
    {
        final String[] encoded = new String[]{"", "", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, e.g. index 7 gives 7
     * % 5 = 2 and the key 45, then interns the result.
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
                    key = 19;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
