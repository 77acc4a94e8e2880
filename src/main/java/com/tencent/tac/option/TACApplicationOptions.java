/*
 * Wraps the JSON configuration passed to TACApplication.configure. sub(name) looks the service
 * name up in a fixed table of class names, constructs that class reflectively from the context and
 * the service's section, and caches one instance per name.
 */
package com.tencent.tac.option;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A service's options are built by name, so the core needs no compile-time link to the services.
 */
public class TACApplicationOptions {

    private static final Map<String, String> SERVICE_OPTIONS = Map.of("storage", "com.tencent.tac.storage.TACStorageOptions");

    private final Context context;
    private final JSONObject config;
    private final Map<String, Object> subOptions = new HashMap<>();

    public TACApplicationOptions(Context context, JSONObject config) {
        this.context = context;
        this.config = config;
    }

    public boolean isEnableLogging() {
        // Gives false when the key is absent.
        return config.optBoolean("enableLogging");
    }

    /**
     * Synchronized so that concurrent first calls for one name build only one instance.
     */
    public synchronized Object sub(String name) {
        Object options = subOptions.get(name);
        if (options == null) {
            JSONObject section = config.optJSONObject(name);
            try {
                // A name missing from the table passes null to Class.forName, which throws
                // NullPointerException rather than the IllegalStateException below.
                Constructor<?> constructor = Class.forName(SERVICE_OPTIONS.get(name))
                        .getDeclaredConstructor(Context.class, JSONObject.class);
                constructor.setAccessible(true);
                options = constructor.newInstance(context, section != null ? section : new JSONObject());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no options for service " + name, e);
            }
            subOptions.put(name, options);
        }
        return options;
    }
}
