/*
 * Hash map that, when built, keeps a reference to its device-info owner and stores a description
 * both in a field and as an entry under a key prepared once at class load.
 */
package com.apptimize;

import java.util.HashMap;

class DescriptionMap extends HashMap<String, Object>
{

    final String desc;

    DescriptionMap(com.apptimize.DeviceInfo owner, String description)
    {
        this.owner = owner;
        desc = description;
        // Every instance uses the same shared key for this entry, so a later put with that key
        // replaces the description in the map but not the desc field.
        put(descriptionKey, description);
    }

    final com.apptimize.DeviceInfo owner;
    private static final String descriptionKey;

    // XOR-decodes the stored key with a five-byte repeating mask
    static
    {
        char ac[] = "".toCharArray();
        int l = 0;
        while(l < ac.length)
        {
            int key;
            switch(l % 5)
            {
            case 0:
                key = 41;
                break;

            case 1:
                key = 88;
                break;

            case 2:
                key = 76;
                break;

            case 3:
                key = 58;
                break;

            default:
                key = 23;
                break;
            }
            ac[l] = (char)(ac[l] ^ key);
            l++;
        }
        descriptionKey = (new String(ac)).intern();
    }


}
