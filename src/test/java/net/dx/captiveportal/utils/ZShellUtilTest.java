/*
 * Runs ZShellUtil against a real shell: execute returns a ShellResult with whether the command
 * started, its exact output and its exit code, one shell persists across calls until quit, and the
 * next execute after quit starts afresh.
 */
package net.dx.captiveportal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZShellUtilTest {

    @Test
    public void executeGivesOutputAndTheCommandsOwnStatus() {
        ZShellUtil shell = new ZShellUtil(false);
        ZShellUtil.ShellResult ok = shell.execute("echo hi; echo there");
        assertTrue(ok.started);
        assertEquals("hi\nthere\n", ok.output);
        assertEquals(0, ok.exitCode);
        // The exit code is that of the last command, false, even though the echo before it
        // succeeded.
        ZShellUtil.ShellResult failed = shell.execute("echo before; false");
        assertEquals("before\n", failed.output);
        assertNotEquals(0, failed.exitCode);
        // Output comes back exactly, with no newline added when the command prints none.
        assertEquals("x", shell.execute("printf x").output);
        // A backgrounded command still reports status 0.
        assertEquals(0, shell.execute("true &").exitCode);
        shell.quit();
    }

    @Test
    public void rootShellRunsAsRoot() {
        ZShellUtil shell = new ZShellUtil(true);
        assertTrue(shell.requestRoot());
        assertTrue(shell.hasRoot());
        ZShellUtil.ShellResult result = shell.execute("id -u");
        assertTrue(result.started);
        assertEquals("0\n", result.output);
        shell.quit();
    }

    @Test
    public void quitEndsTheShellAndTheNextExecuteStartsANewOne() {
        ZShellUtil shell = new ZShellUtil(false);
        shell.execute("KEPT=yes");
        assertTrue(shell.isRunning());
        shell.quit();
        assertFalse(shell.isRunning());
        // KEPT was set in the shell that quit, so the new shell falls back to the default "new".
        assertEquals("new\n", shell.execute("echo ${KEPT:-new}").output);
        shell.quit();
    }
}
