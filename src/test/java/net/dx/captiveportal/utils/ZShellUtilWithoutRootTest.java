/*
 * With su unable to grant root, a shell built to need root reports no root from requestRoot and
 * hasRoot, and execute declines to start commands, returning started false.
 */
package net.dx.captiveportal.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs with src/test/bin first on PATH, where su gives no root (see the pom). */
@RunWith(RobolectricTestRunner.class)
public class ZShellUtilWithoutRootTest {

    @Test
    public void shellThatNeedsRootRefusesCommandsWithoutIt() {
        ZShellUtil shell = new ZShellUtil(true);
        assertFalse(shell.requestRoot());
        assertFalse(shell.hasRoot());
        assertFalse(shell.execute("id").started);
        shell.quit();
    }
}
