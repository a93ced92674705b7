/*
 * Tests the update check against the stub's release. The package manager shadow fills an archive's
 * signers from its JAR signature, and before each test the installed app's signer is set to the
 * stub key's certificate. One test follows the button to the installer intent. The other alters
 * the signed envelope and the APK bytes, raises the installed version, and checks how download
 * refuses each.
 */
package ru.obtaria.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.jar.JarFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Builds one Signature per certificate from its encoded form and sets them on the SigningInfo's
 * shadow.
 */
private fun signingInfo(certificates: List<Certificate>) =
    SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map { Signature(it.encoded) }.toTypedArray()) }

/** The device's part that Robolectric lacks: an archive's signers, read from its JAR signature. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSigners : ShadowApplicationPackageManager() {
    /**
     * Reads the archive with flags 0, then replaces its signingInfo with the certificates found in
     * the JAR.
     */
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, 0)?.apply {
            // distinct turns the same signer, found on many entries, into one certificate.
            signingInfo = signingInfo(
                JarFile(archiveFilePath).use { jar ->
                    jar.entries().toList().flatMap { entry ->
                        jar.getInputStream(entry).use { it.readBytes() }
                        // An entry's code signers are known only once its data has been read to
                        // the end, hence the readBytes above. Unsigned entries give none through
                        // orEmpty, and the first certificate of each path is the signer's own.
                        entry.codeSigners.orEmpty().map { it.signerCertPath.certificates[0] }
                    }
                }.distinct(),
            )
        }
}

/** Job 13: SignedUpdater against the release that stubs/StubServer.java serves. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ArchiveSigners::class])
class UpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is the PackageInfo Robolectric keeps for this app, so changes to it are what the
     * package manager reports.
     */
    private val installed get() = shadowOf(rule.activity.packageManager).getInternalMutablePackageInfo(rule.activity.packageName)

    // The installed app is signed with the stub's key, as the release is.
    @Before fun device() {
        stub
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("stubs/stub.p12").use { load(it, "stubpass".toCharArray()) } }
        installed.signingInfo = signingInfo(listOf(keys.getCertificate("stub")))
    }

    @Test fun updateStartsTheInstaller() {
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Проверить обновление").performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication())
        rule.waitUntil(10_000) { started.peekNextStartedActivity() != null }
        val intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI must begin with this authority followed straight by the verified_updates path;
        // the file name after it is not checked.
        assertEquals("content://ru.obtaria.app.updates/", intent.data.toString().substringBefore("verified_updates"))
        // Masks the other flags, so only the read grant is required.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test fun updateRules() {
        val updater = SignedUpdater(rule.activity)
        // A payload that its signature doesn't cover is refused.
        val envelope = JSONObject(https(BuildConfig.OBTARIA_UPDATES, "latest.json").inputStream.use { it.readBytes() }.decodeToString())
        // One added space leaves the payload valid JSON with the same fields but different bytes,
        // so only the signature check can reject it.
        val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT) + ' '.code.toByte()
        envelope.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
        overriding("/android/latest.json", 200, envelope.toString().toByteArray()) {
            assertThrows(IllegalStateException::class.java) { updater.download() }
        }
        // A file whose sha256 doesn't match is refused and deleted.
        val release = File("target/release.apk").readBytes()
        // Lower-case hex of the untouched APK, which is the name the stub serves the release
        // under.
        val sha = MessageDigest.getInstance("SHA-256").digest(release).joinToString("") { "%02x".format(it) }
        // also changes the middle byte in place after the hash was taken, so the served file no
        // longer matches the sha256 in latest.json.
        overriding("/android/releases/$sha.apk", 200, release.also { it[it.size / 2]++ }) {
            assertThrows(IllegalStateException::class.java) { updater.download() }
        }
        assertEquals(0, File(rule.activity.cacheDir, "verified-updates").list()!!.size)
        // A release not newer than the installed one gives null.
        installed.longVersionCode = System.getProperty("release.versionCode").toLong()
        assertNull(updater.download())
        // https() refuses a ".." segment.
        assertThrows(IllegalArgumentException::class.java) { https(BuildConfig.OBTARIA_UPDATES, "releases/../latest.json") }
    }
}
