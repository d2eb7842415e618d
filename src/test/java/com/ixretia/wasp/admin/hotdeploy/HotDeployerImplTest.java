package com.ixretia.wasp.admin.hotdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.idoox.config.Configurable;
import org.idoox.wasp.Context;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.hotdeploy.HotDeployer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives HotDeployerImpl as the server joins it: configuration, repository and timer registered,
 * then load and init, and the deployer fetched from the initial references.
 */
class HotDeployerImplTest {

    /**
     * JUnit gives each test a new empty directory, so the repository sees only the files that test
     * writes.
     */
    @TempDir
    File appDir;

    private Configurable config;
    /**
     * A proxy view over config: its setters write config's properties and fire change events on
     * config, which is how the config-change tests reach the running deployer.
     */
    private HotDeployerConfig settings;
    private PackageRepositoryImpl repository;
    private HotDeployerImpl module;
    private Timer timer;

    @BeforeEach
    void setUp() {
        config = new Configurable();
        settings = (HotDeployerConfig) config.narrow(HotDeployerConfig.class);
        // The enabled root context "" is what makes packages enabled anywhere;
        // configChangesTakeEffect shows a top-level p.jar turns disabled once the root entry is
        // gone.
        addContext("", true);
        repository = new PackageRepositoryImpl(appDir);
        // The registry is static, so each test's registration replaces the one left by the
        // previous test.
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.admin.PackageRepository", repository);
    }

    @AfterEach
    void tearDown() {
        // module stays null when a test fails before start.
        if (module != null) {
            module.destroy();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The timer must be registered before load and init. A null timer is stored as null, so the
     * deployer finds none, and this also clears a Timer left by an earlier test.
     */
    private HotDeployer start(Timer timer) throws Exception {
        this.timer = timer;
        InitialReferencesRegistrar.addInitialReference(Timer.class.getName(), timer);
        module = new HotDeployerImpl();
        module.load(config);
        module.init();
        // The deployer is fetched from the initial references under HOT_DEPLOYER rather than used
        // through module.
        return (HotDeployer) Context.getInstance(HotDeployer.HOT_DEPLOYER);
    }

    private void addContext(String name, boolean enable) {
        settings.addContext(context(name, enable));
    }

    private HotDeployerConfig.Context context(String name, boolean enable) {
        HotDeployerConfig.Context context = settings.newContext();
        context.setName(name);
        context.setEnable(enable);
        return context;
    }

    private HotDeployerConfig.Package pckg(String name, boolean enable) {
        HotDeployerConfig.Package pckg = settings.newPackage();
        pckg.setName(name);
        pckg.setEnable(enable);
        return pckg;
    }

    /**
     * With descriptor true the JAR holds an empty WASP-INF/package.xml entry; false gives a JAR
     * holding only readme.txt, which a scan must skip.
     */
    private File jar(String path, boolean descriptor) throws Exception {
        File file = new File(appDir, path);
        file.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry(descriptor ? "WASP-INF/package.xml" : "readme.txt"));
        out.close();
        return file;
    }

    /**
     * Returns the descriptor, not the folder, because an unpacked package is stamped with the
     * descriptor's modification time.
     */
    private File unpacked(String path) throws Exception {
        File descriptor = new File(appDir, path + "/WASP-INF/package.xml");
        descriptor.getParentFile().mkdirs();
        Files.writeString(descriptor.toPath(), "<package/>");
        return descriptor;
    }

    /**
     * getPackagesMap already returns a copy, so this snapshot does not change under later scans.
     */
    private Set installed() {
        return new TreeSet(repository.getPackagesMap().keySet());
    }

    private PackageInfo info(String name) {
        return (PackageInfo) repository.getPackagesMap().get(name);
    }

    @Test
    void installsNewPackagesAndSkipsOtherJars() throws Exception {
        HotDeployer deployer = start(null);
        jar("p.jar", true);
        jar("ctx/q.jar", true);
        unpacked("ctx/unpacked");
        jar("ctx/plain.jar", false);
        // Plain text under a .jar name cannot be read as a JAR; it must be left out without
        // stopping the other installs.
        Files.writeString(new File(appDir, "ctx/broken.jar").toPath(), "not a zip");
        deployer.scan();
        // Names are '/'-paths under appDir, e.g. context "" plus p.jar gives "p.jar" and context
        // "ctx" plus q.jar gives "ctx/q.jar".
        assertEquals(Set.of("ctx/q.jar", "ctx/unpacked", "p.jar"), installed());
    }

    @Test
    void reinstallsOnlyWhatIsNewer() throws Exception {
        HotDeployer deployer = start(null);
        File jar = jar("ctx/q.jar", true);
        File descriptor = unpacked("ctx/unpacked");
        deployer.scan();
        PackageInfo jarInfo = info("ctx/q.jar");
        PackageInfo dirInfo = info("ctx/unpacked");

        // An unchanged scan must leave the very same PackageInfo, since each install puts a new
        // record.
        deployer.scan();
        assertSame(jarInfo, info("ctx/q.jar"));

        // Adding 10000 ms keeps the new time clear of file-system timestamp granularity.
        jar.setLastModified(jar.lastModified() + 10000);
        File other = new File(appDir, "ctx/unpacked/other.txt");
        Files.writeString(other.toPath(), "x");
        // Only the descriptor's time counts for an unpacked folder, so a newer other file must not
        // reinstall it.
        other.setLastModified(descriptor.lastModified() + 10000);
        deployer.scan();
        // The new record carries the JAR's new modification time.
        assertEquals(jar.lastModified(), info("ctx/q.jar").timestamp);
        assertSame(dirInfo, info("ctx/unpacked"));

        // A newer descriptor does make the folder reinstall, giving a new record.
        descriptor.setLastModified(descriptor.lastModified() + 10000);
        deployer.scan();
        assertNotSame(dirInfo, info("ctx/unpacked"));
    }

    @Test
    void uninstallsVanishedButKeepsDisabled() throws Exception {
        HotDeployer deployer = start(null);
        File a = jar("a.jar", true);
        File b = jar("b.jar", true);
        deployer.scan();
        // b.jar is disabled before both files vanish. The next scan is expected to uninstall a.jar
        // but leave b.jar recorded.
        deployer.setPackageEnable("b.jar", false);
        a.delete();
        b.delete();
        deployer.scan();
        assertEquals(Set.of("b.jar"), installed());
    }

    @Test
    void timerScansUntilDisabled() throws Exception {
        settings.setScanPeriod(50);
        HotDeployer deployer = start(new Timer(true));
        jar("p.jar", true);
        // Polls for up to 100 × 50 ms, i.e. 5 s.
        for (int i = 0; i < 100 && !installed().contains("p.jar"); i++) {
            Thread.sleep(50);
        }
        assertTrue(installed().contains("p.jar"));
        deployer.setEnable(false);
        Thread.sleep(200); // lets a scan already under way finish
        jar("q.jar", true);
        // 300 ms is six periods; q.jar must still not appear.
        Thread.sleep(300);
        assertFalse(installed().contains("q.jar"));
    }

    @Test
    void enableFlagsDecideWhatIsDeployed() throws Exception {
        // The nearest configured entry decides. a/p.jar is off by "a". a/b/t.jar is on by "a/b".
        // a/b/r.jar is off by its package flag. c/q.jar and c/d/s.jar are on by their package
        // flags despite "c". c/p.jar is off by "c". x/u.jar is on by the root.
        addContext("a", false);
        addContext("a/b", true);
        addContext("c", false);
        settings.addPackage(pckg("c/q.jar", true));
        settings.addPackage(pckg("c/d/s.jar", true));
        HotDeployer deployer = start(null);
        // Package flags can be set through the deployer after start, before the file exists.
        deployer.setPackageEnable("a/b/r.jar", false);

        assertTrue(deployer.isContextEnable("a/b/x"));
        assertFalse(deployer.isContextEnable("a"));
        assertTrue(deployer.isPackageEnable("x/y/p.jar"));
        assertFalse(deployer.isPackageEnable("a/p.jar"));

        for (String name : new String[] {"a/p.jar", "a/b/t.jar", "a/b/r.jar", "c/q.jar", "c/p.jar", "c/d/s.jar", "x/u.jar"}) {
            jar(name, true);
        }
        deployer.scan();
        assertEquals(Set.of("a/b/t.jar", "c/d/s.jar", "c/q.jar", "x/u.jar"), installed());
    }

    @Test
    void configChangesTakeEffect() throws Exception {
        HotDeployer deployer = start(null);
        // Neither property was set, so 5000 ms and enabled are the deployer's defaults.
        assertEquals(5000, deployer.getScanPeriod());
        assertTrue(deployer.isEnable());

        // Replacing the whole array drops the root context, so "a" is enabled but the top-level
        // p.jar no longer is.
        settings.setContexts(new HotDeployerConfig.Context[] {context("a", true)});
        assertTrue(deployer.isContextEnable("a"));
        assertFalse(deployer.isPackageEnable("p.jar"));

        settings.setPackages(new HotDeployerConfig.Package[] {pckg("p.jar", true)});
        assertTrue(deployer.isPackageEnable("p.jar"));

        settings.setScanPeriod(1000);
        settings.setEnable(false);
        assertEquals(1000, deployer.getScanPeriod());
        assertFalse(deployer.isEnable());
    }

    @Test
    void scanWaitsForConfigChangeUnderWay() throws Exception {
        // "off" disables off/p.jar. The change thread rewrites the same contexts and stalls inside
        // the second entry's getName. A scan started then is expected to block rather than run on
        // the half-read contexts, where the root would enable off/p.jar.
        addContext("off", false);
        HotDeployer deployer = start(null);
        jar("off/p.jar", true);
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // the same contexts set again, the last one read only when released
        HotDeployerConfig.Context off = new HotDeployerConfig.Context() {
            public String getName() {
                reached.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return "off";
            }
            public void setName(String name) {}
            public boolean isEnable() { return false; }
            public void setEnable(boolean enable) {}
        };
        HotDeployerConfig.Context[] contexts = {context("", true), off};
        // PropertyChangeSupport fires on the calling thread, so the deployer handles the change on
        // this thread while getName stalls.
        Thread change = new Thread(() -> settings.setContexts(contexts));
        change.start();
        reached.await();
        Thread scan = new Thread(deployer::scan);
        scan.start();
        // Waits until the scan thread blocks on a monitor, or ends.
        while (scan.isAlive() && scan.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        release.countDown();
        scan.join();
        change.join();
        // Empty shows the scan used the full contexts, with "off" in place.
        assertTrue(installed().isEmpty());
    }

    @Test
    void destroyStopsScanningAndDetaches() throws Exception {
        // After destroy the timer is still running until tearDown, so only destroy can stop the
        // scans.
        settings.setScanPeriod(50);
        HotDeployer deployer = start(new Timer(true));
        module.destroy();
        jar("p.jar", true);
        Thread.sleep(300);
        assertTrue(installed().isEmpty());
        settings.setEnable(false);
        // A config change after destroy no longer reaches the deployer, which still reports
        // enabled.
        assertTrue(deployer.isEnable());
    }
}
