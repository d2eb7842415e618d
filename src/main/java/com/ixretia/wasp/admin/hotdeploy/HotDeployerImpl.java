/*
 * Keeps a package repository in step with its application directory by rescanning it on a timer
 * and comparing what is on disk with what the repository has installed. A directory holding the
 * deployment descriptor, or a JAR with a WASP-INF/package.xml entry, counts as a package; other
 * directories are contexts and are scanned recursively. New packages are installed, those whose
 * timestamp grew are reinstalled, and installed ones no longer found are uninstalled. Enable flags
 * per context and per package, taken from configuration and from live property changes, decide
 * what is scanned and touched. The module must be loaded, then initialised, then destroyed; the
 * scan-scratch collections are filled and emptied within each scan.
 */
package com.ixretia.wasp.admin.hotdeploy;

import com.idoox.debug.Category;
import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.JarFile;

import org.idoox.config.Configurable;
import org.idoox.wasp.Context;
import org.idoox.wasp.Module;
import org.idoox.wasp.WaspInternalException;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.hotdeploy.HotDeployer;

public class HotDeployerImpl implements Module, HotDeployer, PropertyChangeListener {

    private Configurable config;

    /**
     * Period in milliseconds, used as both first delay and repeat interval; zero or negative means
     * the timer never runs the scan.
     */
    private long scanPeriod = 5000;
    private boolean enable = true;
    /**
     * Keys are slash-separated context paths without a trailing slash, "" standing for the
     * application directory itself.
     */
    private Map confContexts;
    /**
     * Keys are context path plus directory or JAR name, e.g. "ext/foo.jar".
     */
    private Map confPackages;

    private PackageRepositoryImpl pckgRep;
    private HotDeployerScanner scanner;

    private File appDir;
    /**
     * Paths of packages seen on disk in the current scan, consulted by performUndeploy.
     */
    private Set checkedPackages;
    private ArrayList toDeployAndRedeploy;
    /**
     * Snapshot of the repository's installed packages taken at the start of each scan and keyed by
     * the same path form scanDir builds.
     */
    private Map pckgRepPackages;

    private final static Category cat
            = Category.getCategory("com.ixretia.wasp.admin.hotdeploy.HotDeployerImpl");


    /**
     * The maps are created before loadConfiguration fills them and before the listener is
     * registered, so property-change events always find them in place.
     */
    public void load(Configurable config) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference(HotDeployer.class.getName(), this);
        this.confContexts = new HashMap();
        this.confPackages = new HashMap();
        this.pckgRepPackages = new HashMap();
        this.checkedPackages = new HashSet();
        this.toDeployAndRedeploy = new ArrayList();
        loadConfiguration(config);

        config.addPropertyChangeListener(this);
        this.config = config;
    }

    public void init()
            throws WaspInternalException {
        // The repository must be present by now; scan locks on it, so the scanner is only
        // scheduled after this lookup.
        pckgRep = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        this.appDir = pckgRep.getApplicationDirectory();
        updateScanner();
    }

    public void destroy() {
        if (scanner != null) {
            scanner.cancel();
        }
        confContexts.clear();
        confPackages.clear();
        toDeployAndRedeploy.clear();
        checkedPackages.clear();
        if (config != null) {
            config.removePropertyChangeListener(this);
            config = null;
        }
    }

    public long getScanPeriod() {
        return scanPeriod;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
        updateScanner();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        updateScanner();
    }

    public synchronized void setContextEnable(String context, boolean enable) {
        confContexts.put(context, new Boolean(enable));
    }

    public synchronized void setPackageEnable(String aPackage, boolean enable) {
        confPackages.put(aPackage, new Boolean(enable));
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so every change builds a new scanner. If no
     * Timer is registered, the period is not positive or hot deployment is disabled, the new
     * scanner is left unscheduled and no timed scans happen.
     */
    private void updateScanner() {
        if (scanner != null) {
            scanner.cancel();
            scanner = null;
        }
        scanner = new HotDeployerScanner(this);
        Timer timer = (Timer) Context.getInstance(Timer.class.getName());
        if (timer != null
                && scanPeriod > 0
                && enable) {
            timer.schedule(scanner, scanPeriod, scanPeriod);
        }
    }

    /**
     * The method lock keeps timer and manual scans from overlapping. The repository lock holds it
     * steady while disk is compared with it. Order matters: scanDir fills checkedPackages and
     * toDeployAndRedeploy, and the next two steps consume and clear them. Flag changes take the
     * method lock too, so none lands in a running scan.
     */
    public synchronized void scan() {
        synchronized (pckgRep) {
            try {
                // Packages installed after this snapshot are not known to this scan, which is why
                // the repository lock is held throughout.
                pckgRepPackages.putAll(pckgRep.getPackagesMap());
                // scan app directory
                scanDir(appDir, "");
                // check for undeployed (removed) packages
                performUndeploy();
                // check for deployed (new) or redeployed (changed) packages
                performDeployAndRedeploy();
            } finally {
                pckgRepPackages.clear();
            }
        }
    }

    /**
     * Context is "" for the application directory and otherwise ends with File.separator. Trace:
     * root "" finds context dir "ext", recursing with "ext/"; a package dir "foo" there gives path
     * "ext/foo" and context "ext". On Windows "ext\" becomes "ext/" first.
     */
    private void scanDir(File dir, String context) {
        String contextWithSlashes = context.replace(File.separatorChar, '/');
        String contextWithoutSlash = contextWithSlashes;
        if (contextWithoutSlash.length() > 0
                && contextWithoutSlash.charAt(contextWithoutSlash.length() - 1) == '/') {
            contextWithoutSlash = contextWithoutSlash.substring(0, contextWithoutSlash.length() - 1);
        }
        // listFiles returns null when the path is not a readable directory, so a missing
        // application directory just yields an empty scan.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
            if (file.isDirectory()) { // item is directory, package or context?
                // The deployment descriptor's presence is what separates a package directory from
                // a context directory.
                File ddFile = new File(file, PackageHelper.DD_FILE_PATH);
                if (ddFile.exists()) {
                    // package
                    String newPckg = contextWithSlashes + name;
                    if (isPackageEnable(newPckg)) {
                        try {
                            resolvePackageFromDir(contextWithoutSlash, newPckg, file);
                        } catch (PackageException e) {
                            cat.error("Error resolving package: " + file, e);
                        }
                    }
                } else {
                    // context
                    String newContext = contextWithSlashes + name;
                    // Passing true lets a disabled context still be entered when some context or
                    // package below it is enabled.
                    if (isContextEnableInternal(newContext, true)) {
                        scanDir(file, newContext + File.separator);
                    }
                }
            } else {
                if (name.endsWith(".jar")) {
                    // we suppose that this is packager's Package (JAR)
                    try {
                        // The JAR is opened only to look for the package descriptor entry and is
                        // closed on both branches before any resolving; an unreadable JAR is
                        // logged and skipped.
                        JarFile jar = new JarFile(file);
                        if (jar.getJarEntry("WASP-INF/package.xml")
                                != null) {
                            jar.close();
                            String newPckg = contextWithSlashes + file.getName();
                            if (isPackageEnable(newPckg)) {
                                resolvePackageFromJar(contextWithoutSlash, newPckg, file);
                            }
                        } else {
                            jar.close();
                        }
                    } catch (IOException e) {
                        cat.error("Error when accessing JAR file " + file, e);
                    } catch (PackageException e) {
                        cat.error("Error when resoling package: " + file, e);
                    }
                }
            }
        }
    }

    /**
     * Marking the path as checked keeps performUndeploy from removing it. An unknown path queues a
     * fresh deploy; a known one is queued for redeploy only if the file is strictly newer, e.g.
     * recorded 1000 and modified 1500 redeploys, while 1500 and 1500 does nothing.
     */
    private void resolvePackageFromJar(String context, String name, File jar)
            throws PackageException {
        try {
            checkedPackages.add(name);
            PackageInfo packageInfo = (PackageInfo) pckgRepPackages.get(name);
            // if package is new or was changed (timestamp)
            if (packageInfo != null) {
                if (jar.lastModified() > packageInfo.timestamp) {
                    toDeployAndRedeploy.add(new DeploymentInfo(context, jar, true));
                }
            } else {
                toDeployAndRedeploy.add(new DeploymentInfo(context, jar, false));
            }
        } catch (Exception e) {
            throw new PackageException(e);
        }
    }

    /**
     * Same decision as for JARs, but the time compared is the descriptor file's, so edits to other
     * files in the directory do not trigger a redeploy.
     */
    private void resolvePackageFromDir(String context, String name, File dir)
            throws PackageException {
        try {
            File ddFile = new File(dir, PackageHelper.DD_FILE_PATH);
            checkedPackages.add(name);
            PackageInfo packageInfo = (PackageInfo) pckgRepPackages.get(name);
            // if package is new or was changed (timestamp)
            if (packageInfo != null) {
                if (ddFile.lastModified() > packageInfo.timestamp) {
                    toDeployAndRedeploy.add(new DeploymentInfo(context, dir, true));
                }
            } else {
                toDeployAndRedeploy.add(new DeploymentInfo(context, dir, false));
            }
        } catch (Exception e) {
            throw new PackageException(e);
        }
    }

    /**
     * An installed package missing from this scan is uninstalled only if its own flag, or its
     * closest context flag, enables it; disabled packages remain installed even after their files
     * are gone.
     */
    private void performUndeploy() {
        // undeploy packages, if are marked to undeploy
        for (Iterator iterator = pckgRepPackages.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry pckg = (Map.Entry) iterator.next();
            String pckgPath = (String) pckg.getKey();
            if (!checkedPackages.contains(pckgPath) && isPackageEnable(pckgPath)) {
                // we have deployed package which is not in directory, so...
                // ...remove it from repository
                org.ixretia.wasp.admin.Package installedPckg = ((PackageInfo) pckg.getValue()).pckg;
                try {
                    pckgRep.uninstallPackage(installedPckg, true, false);
                } catch (PackageException e) {
                    cat.error("Error when uninstalling package: " + installedPckg, e);
                }
            }
        }
        // Cleared here so the next scan starts with an empty set.
        checkedPackages.clear();
    }

    /**
     * Each queued package is installed or reinstalled on its own, so one failure is logged and the
     * rest still proceed; dependencies are resolved once at the end, only when something was
     * queued.
     */
    private void performDeployAndRedeploy() {
        for (Iterator iterator = toDeployAndRedeploy.iterator(); iterator.hasNext();) {
            DeploymentInfo entry = (DeploymentInfo) iterator.next();
            // really installing(reinstalling) package
            try {
                pckgRep.reinstallPackageInternal(entry.context, false, entry.source, entry.redeploy, true, false, false);
            } catch (Exception e) {
                cat.error("Error when installing(reinstalling) package: " + entry.source, e);
            }
        }
        if (toDeployAndRedeploy.size() > 0) {
            pckgRep.resolveDependencies();
        }
        toDeployAndRedeploy.clear();
    }

    public boolean isContextEnable(String context) {
        return isContextEnableInternal(context, false);
    }

    /**
     * An exact package entry wins; otherwise parent paths are tried from nearest to the root. E.g.
     * "a/b/p.jar" checks "a/b", then "a", then "". With no entry anywhere the answer is false.
     */
    public boolean isPackageEnable(String pckg) {
        // try the most detailed context ...
        Boolean enable = (Boolean) confPackages.get(pckg);
        if (enable != null) {
            return enable.booleanValue();
        }
        // .. use closest context info
        String tmpContext = pckg;
        for (; ;) {
            if (tmpContext.length() > 0) {
                int index = tmpContext.lastIndexOf("/");
                if (index != -1) {
                    tmpContext = tmpContext.substring(0, index);
                } else {
                    tmpContext = "";
                }
                enable = (Boolean) confContexts.get(tmpContext);
                if (enable != null) {
                    return enable.booleanValue();
                }
            } else {
                // Reached after the root "" was checked without an entry, so unconfigured packages
                // are disabled.
                return false;
            }
        }
    }

    /*
     * With checkChilds set, a disabled context, whether configured or taking
     * its closest ancestor's flag, still counts as enabled when some context
     * or package below it is enabled, so that scanning can reach it.
     */
    private boolean isContextEnableInternal(String context, boolean checkChilds) {
        // try the most detailed context ...
        Boolean enable = (Boolean) confContexts.get(context);
        // With no exact entry, the inherited ancestor flag is taken first so that a disabled
        // ancestor can still be overridden by enabled children below.
        if (enable == null && checkChilds) {
            enable = Boolean.valueOf(isContextEnableInternal(context, false));
        }
        if (enable != null) {
            if (enable.booleanValue()) {
                return true;
            }
            else if (checkChilds) {
                // let's go and check context-level childs
                for (Iterator iterator = confContexts.keySet().iterator(); iterator.hasNext();) {
                    String contextKey = (String) iterator.next();
                    // Children are matched by plain string prefix, so for context "a" both "a/x"
                    // and "ab" count.
                    if (contextKey.startsWith(context)
                            && !contextKey.equals(context)) {
                        if ((Boolean) confContexts.get(contextKey)) {
                            return true;
                        }
                    }
                }
                // let's check package-level enables
                for (Iterator iterator = confPackages.keySet().iterator(); iterator.hasNext();) {
                    String packageKey = (String) iterator.next();
                    if (packageKey.startsWith(context)
                            && !packageKey.equals(context)) {
                        if ((Boolean) confPackages.get(packageKey)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            else {
                return false;
            }
        }
        // .. use closest context info
        String tmpContext = context;
        for (; ;) {
            if (tmpContext.length() > 0) {
                int index = tmpContext.lastIndexOf("/");
                if (index != -1) {
                    tmpContext = tmpContext.substring(0, index);
                } else {
                    tmpContext = "";
                }
                enable = (Boolean) confContexts.get(tmpContext);
                if (enable != null) {
                    return enable.booleanValue();
                }
            } else {
                return false;
            }
        }
    }


    /**
     * A failure reading the period or enable flag keeps the defaults of 5000 and true. The maps
     * are added to, not cleared, so this relies on load having just created them.
     */
    private void loadConfiguration(Configurable config) {
        HotDeployerConfig appConfig
                = (HotDeployerConfig) config.narrow(
                HotDeployerConfig.class);
        try {
            scanPeriod = appConfig.getScanPeriod();
        } catch (Exception e) {/*NOP*/}
        try {
            enable = appConfig.isEnable();
        } catch (Exception e) {/*NOP*/}

        HotDeployerConfig.Context[] contexts = appConfig.getContexts();
        if (contexts != null) {
            for (int i = 0; i < contexts.length; i++) {
                HotDeployerConfig.Context aContext = contexts[i];
                String name = aContext.getName();
                confContexts.put(name, new Boolean(aContext.isEnable()));
            }
        }
        HotDeployerConfig.Package[] packages = appConfig.getPackages();
        if (packages != null) {
            for (int i = 0; i < packages.length; i++) {
                HotDeployerConfig.Package aPackage = packages[i];
                String name = aPackage.getName();
                confPackages.put(name, new Boolean(aPackage.isEnable()));
            }
        }
    }

    /**
     * Each property name is handled independently and null new values are ignored. A contexts or
     * packages event replaces that whole map, while period and enable changes reschedule the
     * scanner.
     */
    public synchronized void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("scanPeriod")
                && event.getNewValue() != null) {
            scanPeriod = ((Long) event.getNewValue()).longValue();
            updateScanner();
        }
        if (event.getPropertyName().equals("enable")
                && event.getNewValue() != null) {
            enable = ((Boolean) event.getNewValue()).booleanValue();
            updateScanner();
        }
        if (event.getPropertyName().equals("contexts")
                && event.getNewValue() != null) {
            confContexts.clear();
            HotDeployerConfig.Context[] contexts = (HotDeployerConfig.Context[]) event.getNewValue();
            if (contexts != null) {
                for (int i = 0; i < contexts.length; i++) {
                    HotDeployerConfig.Context aContext = contexts[i];
                    String name = aContext.getName();
                    confContexts.put(name, new Boolean(aContext.isEnable()));
                }
            }
        }
        if (event.getPropertyName().equals("packages")
                && event.getNewValue() != null) {
            confPackages.clear();
            HotDeployerConfig.Package[] packages = (HotDeployerConfig.Package[]) event.getNewValue();
            if (packages != null) {
                for (int i = 0; i < packages.length; i++) {
                    HotDeployerConfig.Package aPackage = packages[i];
                    String name = aPackage.getName();
                    confPackages.put(name, new Boolean(aPackage.isEnable()));
                }
            }
        }
    }

    /**
     * Holds the owning deployer and runs one scan per timer tick.
     */
    private static class HotDeployerScanner extends TimerTask {

        private final HotDeployerImpl owner;

        private HotDeployerScanner(HotDeployerImpl owner) {
            this.owner = owner;
        }

        public void run() {
            // Reads the owner's current flag at each tick, so a disabled deployer skips the scan.
            if (owner.enable) {
                performScan();
            }
        }

        private void performScan() {
            try {
                owner.scan();
            } catch (Exception e) {
                cat.error("Error during scanning", e);
            }
        }
    }

    /**
     * One queued install: context path without a trailing slash, the JAR or package directory, and
     * whether it replaces an installed package.
     */
    static class DeploymentInfo {
        public String context;
        public File source;
        public boolean redeploy;

        public DeploymentInfo(String context, File source, boolean redeploy) {
            this.context = context;
            this.source = source;
            this.redeploy = redeploy;
        }
    }
}
