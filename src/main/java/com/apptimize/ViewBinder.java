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

    private ViewBinder(PropertyMap propertymap, View view, BindingSet bindingset, LoaderContext servicefactory)
    {
        servicefactory.getHooks().install();
        scope = propertymap;
        bindings = createBindings(bindingset);
        controller = servicefactory.createController(view, this, null);
        controller.onPause();
    }

    public static ViewBinder createForActivity(Activity activity, BindingSet bindingset, LoaderContext servicefactory)
    {
        return new ViewBinder(PropertyMapFactory.create(lookupNames[2], activity.getClass(), null), ViewUtils.getRootView(activity), bindingset, servicefactory);
    }

    public static ViewBinder createForObject(Object obj, View view, Integer integer, BindingSet bindingset, LoaderContext servicefactory)
    {
        ViewBinder viewbinder = new ViewBinder(PropertyMapFactory.create(lookupNames[0], obj.getClass(), null, integer), view, bindingset, servicefactory);
        viewbinder.controller.onStart();
        return viewbinder;
    }

    public static ViewBinder createForView(ValueHolder valueholder, Activity activity, View view, BindingSet bindingset, LoaderContext servicefactory)
    {
        return new ViewBinder(PropertyMapFactory.create(lookupNames[1], valueholder.getValue().getClass(), activity.getClass()), view, bindingset, servicefactory);
    }

    private BindingSet createBindings(BindingSet bindingset)
    {
        return bindingset.withScope(getScope(), new CompareConfig());
    }

    private JSONObject buildJson() throws JSONException
    {
        return controller.toJson();
    }

    @Override
    public void applyState(boolean flag, Set<ComponentNode> set)
    {
        controller.applyState(true, set);
    }

    @Override
    public void collect(Set<ComponentNode> set)
    {
        set.add(controller);
        controller.collect(set);
    }

    @Override
    public List<PropertyMap> getComponents()
    {
        ArrayList arraylist = new ArrayList();
        arraylist.add(getScope());
        return arraylist;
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

    public void rebind(PropertyMap propertymap, BindingSet bindingset)
    {
        scope = propertymap;
        updateBindings(bindingset);
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        return buildJson();
    }

    public void updateBindings(BindingSet bindingset)
    {
        bindings = createBindings(bindingset);
        controller.onPause();
    }
}
