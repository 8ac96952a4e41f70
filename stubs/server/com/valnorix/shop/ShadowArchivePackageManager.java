/*
 * Stand-in for the device's package manager where Robolectric cannot do its part: Robolectric reads
 * an archive's name and version but not its signers, and gives the installed app none. This shadow
 * reads the archive's v1 (JAR) signature with java.util.jar, and installWithRunKey gives the
 * installed app the certificate of the key the build made (target/stub/shop.cer).
 */
package com.valnorix.shop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null) return null;
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return info;
                for (CodeSigner signer : codeSigners) signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
        } catch (Exception e) {
            return info;
        }
        info.signatures = signers.toArray(new Signature[0]);
        return info;
    }

    /** Gives the installed app the signing certificate of the build's key, as the device holds it. */
    static void installWithRunKey(Context context) throws Exception {
        byte[] certificate = Files.readAllBytes(new File(UpdateServer.DIR, "shop.cer").toPath());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {new Signature(certificate)};
    }
}
