// Stand-in for the hosting server: a package that can't be resolved, installed or uninstalled.
package org.ixretia.wasp.admin;

public class PackageException extends Exception {

    public PackageException(Exception cause) {
        super(cause);
    }
}
