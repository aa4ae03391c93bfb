/*
 * Host shim for Robolectric, not app code: under Robolectric android.system.Os.symlink goes to
 * a native method that does nothing, so InstallService's links to the toolchain would be missing.
 * This shadow makes the call create the link on the JVM's file system, as the device does. It
 * is registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package hostshim;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

/** Replaces Robolectric's own shadow of libcore's Os, keeping what that shadow does. */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class SymlinkShadow extends ShadowBlockGuardOs {
    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EIO);
        }
    }
}
