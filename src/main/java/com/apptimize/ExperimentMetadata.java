/*
 * Parses and writes a version-4 experiment definition. parse validates the name and tracking keys
 * and builds each part and child list with the shared TaskQueue, and the private constructor
 * freezes copies of those lists. getChildren exposes variants, rules, metrics and overrides as
 * tree nodes. findValue and the collect methods hand a visitor to matches, and the visitor fills a
 * local holder. All JSON key names come from decodedStrings, which the static block fills once.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class ExperimentMetadata extends ExperimentBase implements ConfigSource,TreeNode
{

    /**
     * Holds 22 key strings, filled once at class initialisation and read by index in parse and
     * toJson; parse and toJson use different indices for corresponding fields.
     */
    final static private String[]decodedStrings;

    // Decodes the XOR-encoded string table used by this class
    static
    {
        // The loop makes 22 passes: phase starts at -1, so the default branch fills slot 0 and
        // moves to slot 1 and phase 0; case k fills its slot and moves on to slot k+2, and case 20
        // fills slot 21, publishes the array and leaves the loop.
        String[]decoded=new String[22];
        int index=0;
        String input="";
        int phase=-1;
        decodeLoop:for(;true;)
        {
            char[]buf=input.toCharArray();
            int i=0;
            while(i<buf.length)
            {
                // Each character is XORed with one of five constants chosen by its position mod 5,
                // so the key pattern repeats every five characters.
                buf[i]=(char)((int)(buf[i]^(
                i%5==0?100:
                i%5==1?91:
                i%5==2?9:
                i%5==3?34:
                52)
                ));
                i++;
            }
            // Interning makes equal key strings share one instance.
            String dString=new String(buf).intern();
            switch(phase)
            {
                case 0:{decoded[index]=dString;index=2;input="";phase=1;break;}
                case 1:{decoded[index]=dString;index=3;input="";phase=2;break;}
                case 2:{decoded[index]=dString;index=4;input="";phase=3;break;}
                case 3:{decoded[index]=dString;index=5;input="";phase=4;break;}
                case 4:{decoded[index]=dString;index=6;input="";phase=5;break;}
                case 5:{decoded[index]=dString;index=7;input="";phase=6;break;}
                case 6:{decoded[index]=dString;index=8;input="";phase=7;break;}
                case 7:{decoded[index]=dString;index=9;input="";phase=8;break;}
                case 8:{decoded[index]=dString;index=10;input="";phase=9;break;}
                case 9:{decoded[index]=dString;index=11;input="";phase=10;break;}
                case 10:{decoded[index]=dString;index=12;input="";phase=11;break;}
                case 11:{decoded[index]=dString;index=13;input="";phase=12;break;}
                case 12:{decoded[index]=dString;index=14;input="";phase=13;break;}
                case 13:{decoded[index]=dString;index=15;input="";phase=14;break;}
                case 14:{decoded[index]=dString;index=16;input="";phase=15;break;}
                case 15:{decoded[index]=dString;index=17;input="";phase=16;break;}
                case 16:{decoded[index]=dString;index=18;input="";phase=17;break;}
                case 17:{decoded[index]=dString;index=19;input="";phase=18;break;}
                case 18:{decoded[index]=dString;index=20;input="";phase=19;break;}
                case 19:{decoded[index]=dString;index=21;input="";phase=20;break;}
                case 20:{decoded[index]=dString;decodedStrings=decoded;break decodeLoop;}
                default:{decoded[index]=dString;index=1;input="";phase=0;break;}
            }
        }
    }
    
    private final int experimentId;

    private final String name;

    private final List<String> trackingKeys;

    private final int weight;

    private final List<String> labels;

    private final SegmentRule targeting;

    private final ActionList actions;

    private final List<Targeting> variants;

    private final List<RuleDefinition> rules;

    private final List<MetricDefinition> metrics;

    private final List<OverrideDefinition> overrides;

    
    /**
     * Instances built here have null parts and lists, so getSourceFilters, getTargetFilters,
     * getChildren and toJson throw NullPointerException on them; only the -1 and null values are
     * readable.
     */
    public ExperimentMetadata()
    {
        experimentId=-1;
        name=null;
        weight=-1;
        labels=null;
        trackingKeys=null;
        targeting=null;
        actions=null;
        variants=null;
        rules=null;
        metrics=null;
        overrides=null;
    }

    static public ExperimentMetadata parse(JSONObject json,TaskQueue sdkContext) throws ConfigException,JSONException
    {
        // The mode is read once, so every loop in this parse sees the same value; when it is
        // nonzero, each loop stops after its first element.
        int mode=FlowControl.mode;

        int version=json.getInt(decodedStrings[10]);

        // Any other version is rejected before any further field is read.
        if (version!=4)
        {
            throw new ConfigException(decodedStrings[11]);
        }

        String name=json.getString(decodedStrings[13]);

        // A missing name already throws JSONException from getString; this check also rejects an
        // empty one.
        if (name==null||"".equals(name))
        {
            throw new ConfigException(decodedStrings[12]);
        }

        // getInt throws JSONException when the weight is missing or not numeric.
        int weight=json.getInt(decodedStrings[19]);

        List<String> labels=new ArrayList<String>();

        JSONArray labelArray=json.optJSONArray(decodedStrings[15]);
        if (labelArray!=null)
        {
            for (int i=0;i!=labelArray.length();i++)
            {
                labels.add(labelArray.getString(i));

                if (mode!=0)
                {
                    FlowToggle.state=!FlowToggle.state;
                    break;
                }
            }
        }

        List<String> trackingKeys=new ArrayList<String>();

        // The tracking-key array is required, so a missing key throws JSONException; each entry
        // must be a non-empty string.
        JSONArray trackingKeyArray=json.getJSONArray(decodedStrings[17]);

        for (int i=0;i!=trackingKeyArray.length();i++)
        {
            String key=trackingKeyArray.getString(i);
            if (key==null||"".equals(key))
            {
                throw new ConfigException(decodedStrings[18]);
            }

            trackingKeys.add(key);

            if (mode!=0)
            {
                break;
            }
        }

        // An empty array passes the loop without error and is rejected here; for example, [] ends
        // in ConfigException.
        if (trackingKeys.size()==0)
        {
            throw new ConfigException(decodedStrings[20]);
        }

        // Targeting and actions are both read from the top-level object rather than from a nested
        // key, which matches toJson writing them back into the same object.
        SegmentRule targeting=SegmentRule.fromJson(json,sdkContext);

        ActionList actions=ActionList.fromJson(json,sdkContext);

        List<Targeting> variants=new ArrayList<Targeting>();

        // Variants, rules, metrics and overrides are optional, so a missing array gives an empty
        // list.
        JSONArray variantArray=json.optJSONArray(decodedStrings[9]);

        if (variantArray!=null)
        {
            for (int i=0;i!=variantArray.length();i++)
            {
                variants.add(Targeting.fromJson(variantArray.getJSONObject(i),sdkContext));

                if (mode!=0)
                {
                    break;
                }
            }
        }

        List<RuleDefinition> rules=new ArrayList<RuleDefinition>();

        JSONArray ruleArray=json.optJSONArray(decodedStrings[21]);

        if (ruleArray!=null)
        {
            for (int i=0;i!=ruleArray.length();i++)
            {
                rules.add(RuleDefinition.parse(ruleArray.getJSONObject(i),sdkContext));

                if (mode!=0)
                {
                    break;
                }
            }
        }

        List<MetricDefinition> metrics=new ArrayList<MetricDefinition>();

        JSONArray metricArray=json.optJSONArray(decodedStrings[16]);

        if (metricArray!=null)
        {
            for (int i=0;i!=metricArray.length();i++)
            {
                metrics.add(MetricDefinition.parse(metricArray.getJSONObject(i),sdkContext));

                if (mode!=0)
                {
                    break;
                }
            }
        }

        List<OverrideDefinition> overrides=new ArrayList<OverrideDefinition>();

        JSONArray overrideArray=json.optJSONArray(decodedStrings[14]);

        if (overrideArray!=null)
        {
            for (int i=0;i<overrideArray.length();i++)
            {
                overrides.add(OverrideDefinition.parse(overrideArray.getJSONObject(i),sdkContext));

                if (mode!=0)
                {
                    break;
                }
            }
        }

        // The version value, which is always 4 here, becomes experimentId and is written back by
        // toJson.
        return new ExperimentMetadata(version,name,weight,labels,trackingKeys,targeting,actions,variants,rules,metrics,overrides);

    }

    private ExperimentMetadata(int version,
                              String name,
                              int weight,
                              List<String> labels,
                              List<String> trackingKeys,
                              SegmentRule targeting,
                              ActionList actions,
                              List<Targeting> variants,
                              List<RuleDefinition> rules,
                              List<MetricDefinition> metrics,
                              List<OverrideDefinition> overrides)
    {
        this.experimentId=version;
        this.name=name;
        this.weight=weight;
        // Each list is copied and then wrapped as unmodifiable, so later changes to parse's local
        // lists do not reach this object and callers of the getters cannot mutate it.
        this.labels=Collections.unmodifiableList(new ArrayList(labels));
        this.trackingKeys=Collections.unmodifiableList(new ArrayList(trackingKeys));
        this.targeting=targeting;
        this.actions=actions;
        this.variants=Collections.unmodifiableList(new ArrayList(variants));
        this.rules=Collections.unmodifiableList(new ArrayList(rules));
        this.metrics=Collections.unmodifiableList(new ArrayList(metrics));
        this.overrides=Collections.unmodifiableList(new ArrayList(overrides));
    }

    @Override
    public int getWeight()
    {
        return weight;
    }

    @Override
    public List<String> getTrackingKeys()
    {
        return trackingKeys;
    }

    @Override
    public String getKey()
    {
        return name;
    }

    @Override
    public List<TargetingCondition> getSourceFilters()
    {
        // Source filters come from targeting and target filters from actions;
        // ExperimentProcessor.holds requires both sets to pass.
        return targeting.getConditions();
    }

    @Override
    public List<TargetingCondition> getTargetFilters()
    {
        return actions.getConditions();
    }

    public List<OverrideDefinition> getOverrides()
    {
        return overrides;
    }

    public List<RuleDefinition> getRules()
    {
        return rules;
    }

    public TestDefinition findValue(final long valueID)
    {
        // The AtomicReference serves only as a mutable holder the visitor can write to; if nothing
        // is written, the result is null.
        final AtomicReference<TestDefinition> result=new AtomicReference<TestDefinition>();

        matches(new VisitorWrapper(new ValueFinder(this,valueID,result)));

        return result.get();
    }

    @Override
    public List<ExperimentInfo> collectSegments()
    {
        final List<ExperimentInfo> result=new ArrayList<ExperimentInfo>();

        // The collector appends into result while the visitor walks this node; the boolean
        // returned by matches is ignored.
        matches(new ObserverHub(new SegmentCollector(this,result)));

        return result;
    }

    public List<MetricDefinition> getMetrics()
    {
        return metrics;
    }

    public List<TestDefinition> collectValues()
    {
        final List<TestDefinition> result=new ArrayList<TestDefinition>();

        matches(new ObserverHub(new ValueCollector(this,result)));

        return result;
    }

    public List<Metric> collectMetrics()
    {
        final List<Metric> result=new ArrayList<Metric>();

        matches(new ObserverHub(new MetricCollector(this,result)));

        return result;
    }

    @Override
    public boolean matches(RuleVisitor visitor)
    {
        // Returns whatever the visitor returns for this node, which lets the visitor decide
        // whether and how to descend into getChildren.
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren()
    {
        // The order is variants, rules, metrics, overrides, and ExperimentProcessor.enroll walks
        // children in this order, so enrolled variants follow it. A fresh unmodifiable list is
        // built on every call.
        List<TreeNode> children=new ArrayList<TreeNode>();

        children.addAll(variants);
        children.addAll(rules);
        children.addAll(metrics);
        children.addAll(overrides);

        return Collections.unmodifiableList(children);
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // Id, name, weight and tracking keys are always written, even when the tracking list is
        // empty; labels, variants, rules, metrics and overrides are written only when non-empty. A
        // nonzero mode limits each array to its first element.
        int mode=FlowControl.mode;

        JSONObject result=new JSONObject();

        result.put(decodedStrings[8],experimentId);
        result.put(decodedStrings[6],name);
        result.put(decodedStrings[1],weight);

        if (!labels.isEmpty())
        {
            JSONArray labelArray=new JSONArray();

            for (String label : labels)
            {
                labelArray.put(label);

                if (mode!=0)
                {
                    break;
                }
            }

            result.put(decodedStrings[3],labelArray);
        }

        JSONArray trackingKeysArray=new JSONArray();

        for (String trackingKey : trackingKeys)
        {
            trackingKeysArray.put(trackingKey);

            if (mode!=0)
            {
                break;
            }
        }

        result.put(decodedStrings[4],trackingKeysArray);

        // targeting and actions add their own keys directly into result, so their keys sit beside
        // the fields written above.
        targeting.writeTo(result);

        actions.writeTo(result);

        if (!variants.isEmpty())
        {
            JSONArray variantArray=new JSONArray();

            for (Targeting variant : variants)
            {
                variantArray.put(variant.toJson());

                if (mode!=0)
                {
                    break;
                }
            }

            result.put(decodedStrings[7],variantArray);
        }

        if (!rules.isEmpty())
        {
            JSONArray ruleArray=new JSONArray();

            for (RuleDefinition rule : rules)
            {
                ruleArray.put(rule.toJson());

                if (mode!=0)
                {
                    break;
                }
            }

            result.put(decodedStrings[0],ruleArray);
        }

        if (!metrics.isEmpty())
        {
            JSONArray metricArray=new JSONArray();

            for (MetricDefinition metric : metrics)
            {
                metricArray.put(metric.toJson());

                if (mode!=0)
                {
                    break;
                }
            }

            result.put(decodedStrings[5],metricArray);
        }

        if (!overrides.isEmpty())
        {
            JSONArray overrideArray=new JSONArray();

            for (OverrideDefinition override : overrides)
            {
                overrideArray.put(override.toJson());

                if (mode!=0)
                {
                    break;
                }
            }

            result.put(decodedStrings[2],overrideArray);
        }

        return result;
    }
}
