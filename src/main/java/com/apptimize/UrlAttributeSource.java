package com.apptimize;

/**
 * An attribute fetched from a URL template, by the template's id; its value is stored under the URL built for the user.
 */
public class UrlAttributeSource extends ValueProvider {
    final String attributeId;

    UrlAttributeSource(String name) {
        super("url", name);
        this.attributeId = name;
    }

    @Override
    public Object getValue(EvalContext context) {
        Object template = context.getUrlTemplates().get(attributeId);
        if (template == null) {
            return null;
        }
        try {
            String url = TargetingCondition.buildUrl((String) template, context.getAttributes(), context.getObjectId());
            return url == null ? null : context.getAttributes().get(url);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
