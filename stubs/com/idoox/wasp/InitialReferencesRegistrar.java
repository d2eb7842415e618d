// Stand-in for the hosting server: the registry of initial references, read by
// org.idoox.wasp.Context.getInstance.
package com.idoox.wasp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InitialReferencesRegistrar {

    private static final Map references = Collections.synchronizedMap(new HashMap());

    /**
     * Registers ref under name, replacing any earlier one; a null ref leaves nothing registered.
     */
    public static void addInitialReference(String name, Object ref) {
        references.put(name, ref);
    }

    public static Object getInitialReference(String name) {
        return references.get(name);
    }
}
