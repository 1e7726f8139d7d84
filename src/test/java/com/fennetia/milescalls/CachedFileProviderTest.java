/*
 * Checks CachedFileProvider.openFile. A name in the URI path is served from the app's cache
 * folder. A path that would leave that folder throws IllegalArgumentException, and a missing name
 * or a subfolder path throws FileNotFoundException.
 */
package com.fennetia.milescalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CachedFileProviderTest {
    private static final String BASE = "content://fennetia.milescalls.gmailattach.provider/";

    @Test
    public void servesFilesOfTheCacheFolderOnlyAndRefusesPathsOutOfIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.write(new File(context.getCacheDir(), "track.gpx").toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        // Written one level above the cache folder, as the target the escaping paths aim at.
        Files.write(new File(context.getCacheDir().getParentFile(), "secret.txt").toPath(), new byte[] {1});
        CachedFileProvider provider = Robolectric.buildContentProvider(CachedFileProvider.class).create().get();

        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(Uri.parse(BASE + "track.gpx"), "r"))) {
            assertEquals("<gpx/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The percent-encoded slash and dots stay inside one path segment of the Uri, and the
        // provider still refuses them.
        for (String escape : new String[] {"..%2Fsecret.txt", "%2E%2E"}) {
            try {
                provider.openFile(Uri.parse(BASE + escape), "r");
                fail(escape);
            } catch (IllegalArgumentException expected) {
            }
        }
        // sub/track.gpx is not found even though track.gpx exists at the top, so paths into
        // subfolders are not served.
        for (String missing : new String[] {"gone.gpx", "sub/track.gpx"}) {
            try {
                provider.openFile(Uri.parse(BASE + missing), "r");
                fail(missing);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
