/*
 * Binds a scope and a binding set to a view through a controller made by the loader context, and
 * passes JSON output, state application and component collection on to that controller. Three
 * factories build the scope from an activity, an object with a level, or a held value plus an
 * activity. Rebinding replaces the scope and rebuilds the bindings.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinder
    implements ComponentNode
{

    private BindingSet bindings;

    private static final String logTag;
    public final com.apptimize.LifecycleCallbacks controller;
    private PropertyMap scope;
    /**
     * Each factory picks its scope kind by index: 2 for activities, 0 for objects and 1 for views.
     */
    private static final String lookupNames[];

    // XOR-decodes the stored lookup names with a five-byte repeating mask
    static
    {
        String encoded[] = { "", "", "" };
        String as1[] = new String[3];
        for(int n = 0; n < encoded.length; n++)
        {
            char ac[] = encoded[n].toCharArray();
            int l = 0;
            while (l < ac.length)
            {
                int key;
                switch(l % 5)
                {
                case 0:
                    key = 17;
                    break;

                case 1:
                    key = 60;
                    break;

                case 2:
                    key = 95;
                    break;

                case 3:
                    key = 93;
                    break;

                default:
                    key = 69;
                    break;
                }
                ac[l] = (char)(ac[l] ^ key);
                l++;
            }
            as1[n] = (new String(ac)).intern();
        }
        lookupNames = as1;
        logTag = ViewBinder.class.getSimpleName();
    }

    /**
     * Scope must be assigned before createBindings, which reads it through getScope. In the other
     * order, withScope would receive null.
     */
    private ViewBinder(PropertyMap scope, View view, BindingSet bindingSet, LoaderContext loaderContext)
    {
        loaderContext.getHooks().install();
        this.scope = scope;
        bindings = createBindings(bindingSet);
        controller = loaderContext.createController(view, this, null);
        // Pausing right after creation leaves each new binder's controller paused until a caller
        // starts it.
        controller.onPause();
    }

    public static ViewBinder createForActivity(Activity activity, BindingSet bindingSet, LoaderContext loaderContext)
    {
        return new ViewBinder(PropertyMapFactory.create(lookupNames[2], activity.getClass(), null), ViewUtils.getRootView(activity), bindingSet, loaderContext);
    }

    public static ViewBinder createForObject(Object object, View view, Integer level, BindingSet bindingSet, LoaderContext loaderContext)
    {
        ViewBinder binder = new ViewBinder(PropertyMapFactory.create(lookupNames[0], object.getClass(), null, level), view, bindingSet, loaderContext);
        // Only this factory starts the controller, so object binders are live on return while
        // activity and view binders stay paused.
        binder.controller.onStart();
        return binder;
    }

    public static ViewBinder createForView(ValueHolder element, Activity activity, View view, BindingSet bindingSet, LoaderContext loaderContext)
    {
        return new ViewBinder(PropertyMapFactory.create(lookupNames[1], element.getValue().getClass(), activity.getClass()), view, bindingSet, loaderContext);
    }

    private BindingSet createBindings(BindingSet bindingSet)
    {
        return bindingSet.withScope(getScope(), new CompareConfig());
    }

    private JSONObject buildJson() throws JSONException
    {
        return controller.toJson();
    }

    @Override
    public void applyState(boolean add, Set<ComponentNode> cache)
    {
        // The add flag is ignored, and the controller always receives true.
        controller.applyState(true, cache);
    }

    @Override
    public void collect(Set<ComponentNode> components)
    {
        // The controller is added before its own components, so the set holds it even if its
        // collect adds nothing.
        components.add(controller);
        controller.collect(components);
    }

    @Override
    public List<PropertyMap> getComponents()
    {
        // Builds a fresh list holding only the current scope, so a caller that changes the list
        // does not change the binder.
        ArrayList components = new ArrayList();
        components.add(getScope());
        return components;
    }

    private PropertyMap getScope()
    {
        return scope;
    }

    @Override
    public BindingSet getLayout()
    {
        return bindings;
    }

    public void rebind(PropertyMap scope, BindingSet bindingSet)
    {
        this.scope = scope;
        updateBindings(bindingSet);
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        return buildJson();
    }

    /**
     * Each update builds new bindings from the current scope with a fresh CompareConfig and then
     * pauses the controller again. This also happens on the rebind path.
     */
    public void updateBindings(BindingSet bindingSet)
    {
        bindings = createBindings(bindingSet);
        controller.onPause();
    }
}
