/*
 * Orders condition matches by their integer specificity in the supplied map, lowest first. Every
 * match that is compared must have an entry in that map.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator
    implements Comparator<ConditionMatch>
{

    final Map matchSpecificities;
    final BindingSet owner;

    SpecificityComparator(BindingSet owner, Map matchSpecificities)
    {
        this.owner = owner;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(ConditionMatch first, ConditionMatch second)
    {
        return ((Integer)matchSpecificities.get(first)).compareTo((Integer)matchSpecificities.get(second));
    }
}
