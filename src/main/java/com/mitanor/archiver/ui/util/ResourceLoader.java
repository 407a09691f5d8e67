package com.mitanor.archiver.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks up the app's layouts, ids and drawables by name, so the plug-in needs no R class of its
 * host. A name may carry the ".xml" of its file.
 */
public class ResourceLoader {
    private final Context context;

    private ResourceLoader(Context context) {
        this.context = context;
    }

    /**
     * Bound to the given context, whose theme and window the inflated views use.
     */
    public static ResourceLoader getInstance(Context context) {
        return new ResourceLoader(context);
    }

    private int getId(String name, String type) {
        return context.getResources().getIdentifier(name.replace(".xml", ""), type, context.getPackageName());
    }

    public View inflateLayout(String name) {
        return LayoutInflater.from(context).inflate(getId(name, "layout"), null);
    }

    public View findViewByName(View root, String name) {
        return root.findViewById(getId(name, "id"));
    }

    public Drawable loadDrawable(String name) {
        return context.getDrawable(getId(name, "drawable"));
    }
}
