/*
 * Stand-in for the device's answer on signing certificates, which Robolectric's PackageManager
 * leaves out (signingInfo is null): asked with GET_SIGNING_CERTIFICATES, an archive reports the
 * certificates its jar signature really carries, and this app reports those of installed.apk, the
 * package make.sh builds from this app and signs with the app's key. Registered in
 * robolectric.properties; everything else is Robolectric's own package manager.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DeviceSigners extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // Read from a copy under a new name: the host keeps what it parsed by path, while the
        // device reads the archive as it is now (the app reuses one path for every download).
        PackageInfo info;
        File copy = null;
        try {
            copy = File.createTempFile("archive", ".apk");
            Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info = super.getPackageArchiveInfo(copy.getPath(), flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (IOException unreadable) {
            return null;
        } finally {
            if (copy != null) copy.delete();
        }
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0)
            info.signingInfo = signers(new File(path));
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(name, flags);
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0
                && RuntimeEnvironment.getApplication().getPackageName().equals(name))
            info.signingInfo = signers(StubServer.made("installed.apk"));
        return info;
    }

    /** The signers of the archive's entries, checked as the jar is read; null when unsigned. */
    private static SigningInfo signers(File archive) {
        try (JarFile jar = new JarFile(archive, true)) {
            CodeSigner[] signers = null;
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                if (entry.getCodeSigners() == null) return null;
                if (signers == null) signers = entry.getCodeSigners();
            }
            if (signers == null) return null;
            List<Signature> result = new ArrayList<>();
            for (CodeSigner signer : signers)
                result.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            SigningInfo info = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(result.toArray(new Signature[0]));
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
