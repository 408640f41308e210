/*
 * Gives a single static entry point that only forwards to Apptimize.start().
 */
package com.apptimize;

public class ApptimizeStarter
{
    public static void init()
    {
        Apptimize.start();
    }
}
