// Stand-in for the analytics SDK's event builder, which the app calls by its obfuscated name "g". It only gathers the
// fields of one event into a map; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {
    private final Map<String, String> fields = new HashMap<String, String>();

    /** Category. */
    public g a(String category) { fields.put("category", category); return this; }

    /** Action. */
    public g b(String action) { fields.put("action", action); return this; }

    /** Label. */
    public g c(String label) { fields.put("label", label); return this; }

    /** Value. */
    public g a(long value) { fields.put("value", String.valueOf(value)); return this; }

    /** The built event. */
    public Map<String, String> a() { return new HashMap<String, String>(fields); }
}
