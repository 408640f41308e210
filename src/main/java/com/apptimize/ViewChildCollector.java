package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewChildCollector extends ViewNode {
    private static final String[] strings = new String[]{"PaKWMnxvDuslLSbSbAlSsSzsDfjKDYeiVZtsjTi", "mmIBjKjwmLHvIgIBSSVrbDRv", "MmIBjKjwmLHvIgIBSSVrcGBQMv", "XddQkJEXrF", "OK", ")l5DlEpTeo\\D", "ka6MncuWIVql}A"};
    private static final String className = ViewChildCollector.class.getSimpleName();
    private static Boolean fieldLookupFailed = null;
    private static Boolean hasIndexField = true;

    private LoaderContext childFilter;

    public ViewChildCollector(View view, ComponentNode parentNode, Integer index, LoaderContext childFilter) {
        super(view, parentNode, index, childFilter);
        this.childFilter = childFilter;
    }

    @Override
    protected List<LifecycleCallbacks> createChildren() {
        boolean visitAll = LoaderContext.visitAll;
        List<LifecycleCallbacks> result = new ArrayList<>();
        View view = getViewRef().get();

        if (view != null && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            probeLayoutFields(viewGroup);
            /* If we're unable to get the layout parameters for a collection of the
             * children of a ViewGroup, don't return any children. */
            if (!isFieldAvailable()) {
                /* Early exit */
                return result;
            }

            ViewGroup.LayoutParams layoutParams = null;
            int groupChildCount = viewGroup.getChildCount();

            for (int idx = 0; idx < groupChildCount; ++idx) {
                try {
                    View child = viewGroup.getChildAt(idx);

                    if (childFilter.shouldTrack(child) || visitAll) {
                        /* Prefer the index stored in the layout params when that field exists. */
                        int index = idx;

                        if (hasIndexField) {
                            layoutParams = child.getLayoutParams();
                            Field field = layoutParams.getClass().getDeclaredField(strings[3]);
                            field.setAccessible(true);
                            index = field.getInt(layoutParams);
                        }

                        result.add(childFilter.createNode(child, this, index));
                    }
                } catch (Exception e) {
                    /* Log and go on with the next child. */
                    AppLog.warningWithThrowable(
                            className, strings[5] + idx + strings[4] +
                            groupChildCount + " " + (layoutParams == null ? strings[6] :
                                    layoutParams.getClass().getName()),e);
                }

                /* If we're just going through the motions, we're done after we examine the first
                 * child. */
                if (visitAll) {
                    break;
                }
             }
        }

        return result;
    }

    /**
     * Looks up the expected fields on the layout parameters of the first child and records
     * in the static flags whether they were found.
     *
     * If we do not find the field names we expect we can't enumerate ViewGroup children at all.
     *
     * @param viewGroup The ViewGroup preparing to enumerate its children.
     */
    private void probeLayoutFields(ViewGroup viewGroup) {
        if (viewGroup.getChildCount() > 0) {
            /* Field required for enumerating children. */
            try {
                viewGroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[1]);
                fieldLookupFailed = false;
            } catch (Exception e) {
                fieldLookupFailed = true;
                AppLog.warningForced(className, strings[0]);
            }
            /* indexField enumeration */
            try {
                viewGroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[2]);
                hasIndexField = true;
            } catch (Exception e) {
                hasIndexField = false;
            }
        }
    }

    private boolean isFieldAvailable() {
        return (fieldLookupFailed != null && fieldLookupFailed != true);
    }
}
