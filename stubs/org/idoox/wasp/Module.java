// Stand-in for the hosting server: the life cycle of a module it loads.
package org.idoox.wasp;

import org.idoox.config.Configurable;

public interface Module {

    public void load(Configurable config) throws WaspInternalException;

    public void init() throws WaspInternalException;

    public void destroy();
}
