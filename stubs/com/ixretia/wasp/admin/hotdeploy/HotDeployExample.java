// Stand-in for the hosting server's module loading: registers what the module looks up, builds
// its configuration, and loads and starts HotDeployerImpl on a timer.
package com.ixretia.wasp.admin.hotdeploy;

import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.io.File;
import java.util.Timer;

import org.idoox.config.Configurable;
import org.idoox.wasp.Context;
import org.ixretia.wasp.admin.hotdeploy.HotDeployer;

public class HotDeployExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes " + HotDeployExample.class.getName()
                    + " <applicationDirectory> [scanPeriodMillis]");
            System.exit(2);
        }
        InitialReferencesRegistrar.addInitialReference(Timer.class.getName(), new Timer());
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.admin.PackageRepository",
                new PackageRepositoryImpl(new File(args[0])));

        Configurable config = new Configurable();
        HotDeployerConfig settings = (HotDeployerConfig) config.narrow(HotDeployerConfig.class);
        if (args.length > 1) {
            settings.setScanPeriod(Long.parseLong(args[1]));
        }
        settings.setEnable(true);
        // without a configured ancestor no package is enabled, so the root context is
        HotDeployerConfig.Context root = settings.newContext();
        root.setName("");
        root.setEnable(true);
        settings.addContext(root);

        final HotDeployerImpl module = new HotDeployerImpl();
        module.load(config);
        module.init();
        HotDeployer deployer = (HotDeployer) Context.getInstance(HotDeployer.HOT_DEPLOYER);
        System.out.println("Watching " + new File(args[0]).getAbsolutePath() + " every "
                + deployer.getScanPeriod() + " ms");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                module.destroy();
            }
        });
    }
}
