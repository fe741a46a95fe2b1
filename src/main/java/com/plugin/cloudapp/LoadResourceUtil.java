/*
 * Holds the Context passed to init and resolves drawable and class names against it; getInstance
 * gives null before init.
 */
package com.plugin.cloudapp;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Looks up the app's drawables and classes by name; InIt.init readies it. */
public class LoadResourceUtil {
    private static LoadResourceUtil instance;
    private final Context context;

    private LoadResourceUtil(Context context) {
        this.context = context;
    }

    static void init(Context context) {
        instance = new LoadResourceUtil(context);
    }

    public static LoadResourceUtil getInstance() {
        return instance;
    }

    public Drawable getDrawable(String name) {
        // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return context.getResources().getDrawable(id);
    }

    /** The class of that name from the app's class loader, or null where there is none. */
    public Class getClass(String name) {
        try {
            // Passing true runs the class's static initializers when it is loaded.
            return Class.forName(name, true, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
