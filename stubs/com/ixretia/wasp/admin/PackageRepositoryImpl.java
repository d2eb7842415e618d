// Stand-in for the hosting server: the repository of installed packages over one application
// directory. It records what is installed and says so; the unnamed flags are ignored.
package com.ixretia.wasp.admin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;

public class PackageRepositoryImpl {

    private final File applicationDirectory;
    // '/'-path under the application directory -> PackageInfo
    private final Map packages = new HashMap();

    public PackageRepositoryImpl(File applicationDirectory) {
        this.applicationDirectory = applicationDirectory;
    }

    public File getApplicationDirectory() {
        return applicationDirectory;
    }

    /**
     * A copy of the installed packages, keyed by '/'-path, e.g. "a/b/p.jar" or "p.jar".
     */
    public synchronized Map getPackagesMap() {
        return new HashMap(packages);
    }

    /**
     * Installs, or with redeploy reinstalls, the JAR or unpacked folder source in context (a
     * '/'-path without trailing slash, "" at the top).
     */
    public synchronized void reinstallPackageInternal(String context, boolean b1, File source,
            boolean redeploy, boolean b2, boolean b3, boolean b4) throws PackageException {
        String name = context.length() == 0 ? source.getName() : context + "/" + source.getName();
        File stamped = source.isDirectory() ? new File(source, PackageHelper.DD_FILE_PATH) : source;
        if (!stamped.exists()) {
            throw new PackageException(new FileNotFoundException(stamped.getPath()));
        }
        packages.put(name, new PackageInfo(new Package(name), stamped.lastModified()));
        System.out.println((redeploy ? "Reinstalled " : "Installed ") + name
                + " in context \"" + context + "\"");
    }

    public synchronized void uninstallPackage(Package pckg, boolean b1, boolean b2)
            throws PackageException {
        if (packages.remove(pckg.toString()) == null) {
            throw new PackageException(new IllegalArgumentException("Not installed: " + pckg));
        }
        System.out.println("Uninstalled " + pckg);
    }

    /**
     * The stand-in reads no dependencies from the descriptors, so there is nothing to resolve.
     */
    public void resolveDependencies() {
    }
}
