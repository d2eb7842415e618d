// Stand-in for the hosting server: a module's failure to load or start.
package org.idoox.wasp;

public class WaspInternalException extends Exception {
}
