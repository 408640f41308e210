/*
 * Hooks the Application's activity lifecycle, collects ActivityListeners, and forwards binding
 * messages to a ClassLoaderHolder once the SDK is allowed to run. getInstance builds the monitor
 * on the main thread and waits for it. The constructor registers the dispatcher before the run
 * check, so lifecycle events flow even when the SDK cannot run. In that case the delegate stays
 * null and dispatchEvent drops messages. The monitor's two log messages come from a small masked
 * string table unpacked at class load.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class ActivityMonitor implements SdkInterface {

    final static private String[]decodedStrings;

    // Decodes the XOR-encoded string table used by this class
    static
    {
        // The loop runs exactly twice. On the first pass, phase -1 takes the default branch, fills
        // slot 0 and switches to phase 0. On the second pass, slot 1 is filled and the table is
        // published.
        String[]decoded=new String[2];
        int index=0;
        String input="";
        int phase=-1;
        decodeLoop:for(;true;)
        {
            char[]buf=input.toCharArray();
            int i=0;
            while(i<buf.length)
            {
                // Each character is XORed with one of five values chosen by its position modulo 5.
                // For example, position 7 gives 7 % 5 = 2, so it uses 123.
                buf[i]=(char)((int)(buf[i]^(
                i%5==0?88:
                i%5==1?32:
                i%5==2?123:
                i%5==3?65:
                92)
                ));
                i++;
            }
            String dString=new String(buf).intern();
            switch(phase)
            {
                // Assigning the final field only here means the table is published once, with both
                // slots filled.
                case 0:{decoded[index]=dString;decodedStrings=decoded;break decodeLoop;}
                default:{decoded[index]=dString;index=1;input="";phase=0;break;}
            }
        }
    }
    private static final String TAG=ActivityMonitor.class.getSimpleName();

    /**
     * A copy-on-write list lets listeners be added while lifecycle callbacks are iterating it,
     * without a ConcurrentModificationException.
     */
    List<ActivityListener> listeners = new CopyOnWriteArrayList<ActivityListener>();
    private ClassLoaderHolder delegate;

    ActivityMonitor(Application application, ClassLoader classLoader)
    {
        LifecycleDispatcher dispatcher=new LifecycleDispatcher(this,null);

        // Registration happens before the run check on purpose, so listeners still get lifecycle
        // events when the SDK is disabled.
        application.registerActivityLifecycleCallbacks(dispatcher);

        // When the SDK cannot run, the constructor returns with the delegate still null, which
        // makes dispatchEvent a no-op.
        if(!SdkController.canRun())
        {
            AppLog.warning(TAG,String.format(decodedStrings[0]));
            return;
        }

        delegate=new ClassLoaderHolder(classLoader);

        // An activity already focused when the monitor is built has resumed before the dispatcher
        // existed. Posting a resume task to the main thread replays that resume for it.
        if(IdentityManager.isActivityFocused(application))
        {
            final Activity activity=IdentityManager.findActivity(application);

            if(activity!=null)
            {
                MainThreadExecutor.post(new ActivityResumeTask(this,dispatcher,activity));
            }
        }
    }

    @Override
    synchronized public void addListener(ActivityListener listener)
    {
        listeners.add(listener);
    }

    public static ActivityMonitor getInstance(Context context)
    {
        final Context applicationContext=context.getApplicationContext();

        // Without an Application there is nowhere to register lifecycle callbacks, so callers get
        // null and must check for it.
        if(!(applicationContext instanceof Application))
        {
            AppLog.warningForced(TAG,decodedStrings[1]);

            return null;
        }

        // runSync blocks until CreateManagerTask has run on the main thread. The AtomicReference
        // carries the monitor it built back to this thread.
        final AtomicReference<ActivityMonitor> instance=new AtomicReference<ActivityMonitor>();

        MainThreadExecutor.runSync(new CreateManagerTask(applicationContext,context,instance));

        return instance.get();
    }

    @Override
    public void dispatchEvent(BindingCallback message)
    {
        // The delegate is null when construction returned early because the SDK could not run.
        if(delegate!=null)
        {
            delegate.dispatch(message);
        }
    }

}
