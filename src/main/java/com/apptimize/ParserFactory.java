/*
 * Builds converters in two modes: forHolder fills only the ResultHolder and forSource only the
 * ImageLoader, leaving the other null, and JsonEntityAdapter wraps each. deserialize turns
 * {"color": n} into a colour and an object with neither key into an empty drawable. A "url"
 * becomes either a URI recorded in the holder or a drawable from the loader's cache. serialize
 * reverses this, finding an image's URI through a loader task.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the drawable model to and from JSON: an image by its URI, a colour by its value.
 * Made either to collect the image URIs of changes (ResultHolder) or to build drawables from
 * the images an ImageLoader holds.
 */
class ParserFactory implements Converter<JSONObject, DrawableWrapper> {
    static final Class<DrawableWrapper> DRAWABLE = DrawableWrapper.class;
    static final Class<Boolean> BOOLEAN = Boolean.class;
    static final String URL = "url";
    static final String COLOR = "color";

    private final ResultHolder holder;
    private final ImageLoader source;

    private ParserFactory(ResultHolder holder, ImageLoader source) {
        this.holder = holder;
        this.source = source;
    }

    static Converter<JSONObject, DrawableWrapper> forHolder(ResultHolder holder) {
        return JsonEntityAdapter.create(new ParserFactory(holder, null));
    }

    static Converter<JSONObject, DrawableWrapper> forSource(ImageLoader source) {
        return JsonEntityAdapter.create(new ParserFactory(null, source));
    }

    @Override
    public JSONObject serialize(DrawableWrapper value) throws JSONException {
        // Null is rejected with a JSONException rather than written as an empty object.
        if (value == null) {
            throw new JSONException(DrawableWrapper.class.getSimpleName());
        }
        JSONObject json = new JSONObject();
        if (value instanceof ColorComponent) {
            json.put(COLOR, ((ColorComponent) value).getColor());
        } else if (!(value instanceof EmptyDrawableWrapper)) {
            // Uses the image loader, so this branch relies on a converter made by forSource.
            TaskFactory task = (TaskFactory) source.newTask();
            value.accept(task);
            // When visiting the wrapper left no URI, the task is given the wrapper's built
            // drawable to look one up.
            if (task.uri == null) {
                task.visit(value.createDrawable(value));
            }
            json.put(URL, task.uri.toString());
        }
        return json;
    }

    @Override
    public DrawableWrapper deserialize(JSONObject value) throws JSONException, ParseException {
        // COLOR is checked first, so an object holding both keys decodes as a colour.
        if (value.has(COLOR)) {
            return new ColorComponent(null, value.getInt(COLOR));
        }
        if (!value.has(URL)) {
            return new EmptyDrawableWrapper();
        }
        URI uri;
        try {
            uri = new URI(value.getString(URL));
        } catch (URISyntaxException e) {
            // Turns the URI syntax error into a ParseException that keeps its message and error
            // index.
            throw new ParseException(e.getMessage(), e.getIndex());
        }
        if (holder != null) {
            // collecting only: the drawable itself is built once the image is loaded
            holder.add(uri);
            return new EmptyDrawableWrapper();
        }
        Drawable drawable;
        // Reads the drawable cache under the loader's own lock.
        synchronized (source) {
            drawable = source.drawableCache.get(uri);
        }
        if (drawable instanceof BitmapDrawable) {
            return new BitmapDrawableComponent(null, (BitmapDrawable) drawable);
        }
        if (drawable instanceof StateListDrawable) {
            return new StateListDrawableWrapper(null, (StateListDrawable) drawable, new ArrayList<DrawableWrapper>());
        }
        // Any other drawable type, or null, which no instanceof matches, ends in a ParseException
        // naming the URI.
        throw new ParseException(uri.toString(), 0);
    }

    @Override
    public Class<JSONObject> serializedClass() {
        return JSONObject.class;
    }

    @Override
    public Class<DrawableWrapper> deserializedClass() {
        return DrawableWrapper.class;
    }
}
