/*
 * Typed configuration view that the hot deployer narrows its configuration to: a scan period in
 * milliseconds, a global enable flag, and lists of named context and package entries, each with
 * its own enable flag.
 */
package com.ixretia.wasp.admin.hotdeploy;

public interface HotDeployerConfig {

    // errors are not propagated up to client
    public long getScanPeriod();
    public void setScanPeriod(long scanPeriod);

    public boolean isEnable();
    public void setEnable(boolean enable);

    public Context[] getContexts();
    public void setContexts(Context[] contexts);
    public Context newContext();
    public void addContext(Context context);

    public Package [] getPackages();
    public void setPackages(Package [] pckgs);
    public Package newPackage();
    public void addPackage(Package pckg);

    /**
     * A package name is compared with a slash-separated path under the application directory, such
     * as "ctx/pkg.jar", and a context name with the directory path holding it, such as "ctx".
     */
    public static interface Package {
        public String getName();
        public void setName(String name);
        public boolean isEnable();
        public void setEnable(boolean enable);
    }

    public static interface Context {
        public String getName();
        public void setName(String name);
        public boolean isEnable();
        public void setEnable(boolean enable);
    }

}
