package com.ixretia.wasp.admin.hotdeploy;

/* synthetic */ class HotDeployerImpl$1 {
}
