package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator
    implements Comparator<ConditionMatch>
{

    final Map matchSpecificities;
    final BindingSet owner;

    SpecificityComparator(BindingSet bindingset, Map map)
    {
        owner = bindingset;
        matchSpecificities = map;
    }

    @Override
    public int compare(ConditionMatch conditionmatch, ConditionMatch conditionmatch1)
    {
        return ((Integer)matchSpecificities.get(conditionmatch)).compareTo((Integer)matchSpecificities.get(conditionmatch1));
    }
}
