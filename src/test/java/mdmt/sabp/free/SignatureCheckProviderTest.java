/*
 * Tests that SignatureCheckProvider returns no file descriptor for every request it refuses: a URI
 * path other than the expected one, a calling package with another name, the right name with
 * nothing installed, and an installed package whose certificate digest does not match. Each case
 * gets a new provider from provider(), which registers it under its authority and sets the calling
 * package the provider will see.
 */
package mdmt.sabp.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Log;
import unnamed.Notifier;

/** The provider's refusals (issue 12); no certificate here can pass its check. */
@RunWith(RobolectricTestRunner.class)
public class SignatureCheckProviderTest {
    static final Uri FILE = Uri.parse("content://mdmt.sabp.free.SP/1");

    /**
     * Registers a new instance on every call, so each assertion sees only the caller name passed
     * here.
     */
    SignatureCheckProvider provider(String caller) {
        SignatureCheckProvider p = Robolectric.setupContentProvider(SignatureCheckProvider.class, "mdmt.sabp.free.SP");
        shadowOf(p).setCallingPackage(caller);
        return p;
    }

    @Test
    public void refusesOtherPathCallerAndUnknownPackage() throws Exception {
        // Its process started without MainActivity, the provider sets up the app's state (issue 18 e).
        unnamed.TestApp.reset();
        // Cleared so that the next assertions show the provider creating the Notifier instance
        // itself, even for a request it refuses.
        Notifier.instance = null;
        assertNull(provider("mdmt.sabp").openAssetFile(Uri.parse("content://mdmt.sabp.free.SP/0"), "r"));
        assertNotNull(Notifier.instance);
        assertNull(provider("com.example.other").openAssetFile(FILE, "r"));
        // The right name, but no such package installed.
        assertNull(provider("mdmt.sabp").openAssetFile(FILE, "r"));
    }

    @Test
    public void refusesPackageSignedWithOtherCertificate() throws Exception {
        byte[] cert = { 1, 2, 3, 4 };
        PackageInfo info = new PackageInfo();
        info.packageName = "mdmt.sabp";
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] { new Signature(cert) });
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // The check reaches the comparison: the caller's one digest is its certificate's SHA-256.
        byte[][] digests = Log.certificateDigests(pm.getPackageInfo("mdmt.sabp", PackageManager.GET_SIGNING_CERTIFICATES));
        // Exactly one signer comes back for the installed package. The null result at the end
        // therefore comes from the digest comparison, not from a missing signature.
        assertEquals(1, digests.length);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(cert), digests[0]);
        assertNull(provider("mdmt.sabp").openAssetFile(FILE, "r"));
    }
}
