// Stand-in for the hosting server: looks up the initial references registered with
// InitialReferencesRegistrar.
package org.idoox.wasp;

import com.idoox.wasp.InitialReferencesRegistrar;

public class Context {

    /**
     * Returns the object registered under name, or null when there is none.
     */
    public static Object getInstance(String name) {
        return InitialReferencesRegistrar.getInitialReference(name);
    }
}
