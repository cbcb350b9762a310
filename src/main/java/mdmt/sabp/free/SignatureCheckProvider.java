/*
 * Serves one read-only file through openAssetFile. It answers only the path /1, and only a caller
 * whose package name equals one fixed value and whose certificate digests from
 * Log.certificateDigests include the embedded 32-byte value. Every other request gets null. The
 * file is Notifier.instance.files[1], exposed in full.
 */
package mdmt.sabp.free;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.Arrays;

import unnamed.Log;
import unnamed.Notifier;

public final class SignatureCheckProvider extends unnamed.BaseProvider {
	public SignatureCheckProvider() { super(); }

	@Override public final AssetFileDescriptor openAssetFile(Uri uri,
			String mode) throws FileNotFoundException {
		String requestPath = uri.getPath();
		// Any path other than /1 returns null without looking at the caller.
		if (!"/1".equals(requestPath)) return null;
		String callerPackage = getCallingPackage();
		if (!"mdmt.sabp".equals(callerPackage)) return null;
		PackageInfo package_ = null;
		try {
			// API 28 and later ask for GET_SIGNING_CERTIFICATES, older releases for
			// GET_SIGNATURES. A package that is not installed returns null.
			int flags = Build.VERSION.SDK_INT >= 28 ?
				PackageManager.GET_SIGNING_CERTIFICATES :
				PackageManager.GET_SIGNATURES;
			package_ = getContext().getPackageManager()
				.getPackageInfo(callerPackage, flags);
			if (package_ == null) return null;
		} catch (PackageManager.NameNotFoundException e) { return null; }
		// The file is served only to a caller signed with this certificate
		byte[] expectedSHA256 = {
			(byte) (0xFF & -5), (byte) (0xFF & -58), (byte) (0xFF &
				-30), (byte) (0xFF & 68), (byte) (0xFF & 112), (byte) (0xFF
				& -40), (byte) (0xFF & -64), (byte) (0xFF & -104), (byte) (0xFF
				& -39), (byte) (0xFF & -49), (byte) (0xFF & 100), (byte) (0xFF
				& -68), (byte) (0xFF & 73), (byte) (0xFF & -32), (byte) (0xFF
				& -67), (byte) (0xFF & 43), (byte) (0xFF & -43), (byte) (0xFF
				& 8), (byte) (0xFF & -57), (byte) (0xFF & -15), (byte) (0xFF
				& -37), (byte) (0xFF & -10), (byte) (0xFF & -110), (byte) (0xFF
				& -30), (byte) (0xFF & 21), (byte) (0xFF & -11), (byte) (0xFF
				& 123), (byte) (0xFF & -80), (byte) (0xFF & 34), (byte) (0xFF
				& -6), (byte) (0xFF & 92), (byte) (0xFF & -120),
		};
		boolean ok = false;
		// One matching digest is enough. Each table entry equals its listed signed value, because
		// masking with 0xFF before the byte cast changes nothing.
		for (byte[] cert_SHA256 : Log.certificateDigests(package_)) {
			if (Arrays.equals(cert_SHA256, expectedSHA256)) {
				ok = true;
				break;
			}
		}
		if (ok) {
			final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
				Notifier.instance.files[1], 
				ParcelFileDescriptor.MODE_READ_ONLY);
			// The descriptor covers the whole file, from offset 0 to its stat size.
			return new AssetFileDescriptor(pfd, 0L, 
					pfd.getStatSize());
		}
		return null;
	}
}
