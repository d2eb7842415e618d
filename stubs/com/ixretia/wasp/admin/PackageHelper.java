// Stand-in for the hosting server: package layout constants.
package com.ixretia.wasp.admin;

public class PackageHelper {

    /** The package descriptor's path inside a package, a JAR or an unpacked folder. */
    public static final String DD_FILE_PATH = "WASP-INF/package.xml";
}
