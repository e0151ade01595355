// Host stand-in: Robolectric's package manager can't read an APK's signatures on SDK 35. This asks it for the
// rest of the archive's info and fills the signatures from the APK's v1 signer certificate.
package stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowSignedApkPackageManager : ShadowApplicationPackageManager() {
    @Suppress("DEPRECATION")
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNATURES.inv())
        if (info != null && flags and PackageManager.GET_SIGNATURES != 0) {
            JarFile(archiveFilePath).use { jar ->
                val manifest = jar.getJarEntry("AndroidManifest.xml")
                jar.getInputStream(manifest).use { it.readBytes() } // signers are known once the entry is read
                info.signatures = manifest.codeSigners?.map { Signature(it.signerCertPath.certificates[0].encoded) }?.toTypedArray()
            }
        }
        return info
    }
}
