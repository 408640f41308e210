/*
 * Task that, when run, writes one info log entry using two strings prepared once at class load.
 */
package com.apptimize;

public class DefaultRunner
    implements Runner
{

    public static boolean enabled;
    private static final String[] lookupNames;

    // XOR-decodes the stored log strings with a five-byte repeating mask
    static {
        String encoded[] = { "", "" };
        String as[] = new String[2];
        for(int n = 0; n < encoded.length; n++)
        {
            char ac[] = encoded[n].toCharArray();
            int l = 0;
            while(l < ac.length)
            {
                int key;
                switch(l % 5)
                {
                case 0:
                    key = 69;
                    break;

                case 1:
                    key = 12;
                    break;

                case 2:
                    key = 1;
                    break;

                case 3:
                    key = 107;
                    break;

                default:
                    key = 108;
                    break;
                }
                // Each char is XORed with the key for its position modulo 5, so the mask repeats
                // every five characters. Running the same step again restores the input.
                ac[l] = (char)(ac[l] ^ key);
                l++;
            }
            as[n] = (new String(ac)).intern();
        }
        lookupNames = as;
    }

    @Override
    public void run()
    {
        // Index 1 is passed first and index 0 second, following the order in which the static
        // block filled the array.
        AppLog.info(lookupNames[1], lookupNames[0]);
    }
}
