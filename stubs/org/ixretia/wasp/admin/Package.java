// Stand-in for the hosting server: an installed package, named by its '/'-path under the
// application directory.
package org.ixretia.wasp.admin;

public class Package {

    private final String name;

    public Package(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
