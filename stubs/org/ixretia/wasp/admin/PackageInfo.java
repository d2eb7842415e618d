// Stand-in for the hosting server: what the package repository records of an installed package.
package org.ixretia.wasp.admin;

public class PackageInfo {

    public Package pckg;
    // modification time of the JAR, or of an unpacked package's descriptor, when installed
    public long timestamp;

    public PackageInfo(Package pckg, long timestamp) {
        this.pckg = pckg;
        this.timestamp = timestamp;
    }
}
