/*
 * Fetches a release manifest over HTTPS, verifies its SHA256withRSA signature against the public
 * key from the build config, and only then downloads the APK it names. download() runs the checks
 * in a fixed order: manifest signature, then schema, package and expiry, then a version comparison
 * with the installed app. After that come a size-bounded, SHA-256-checked download and finally the
 * archive's package, version and signing certificates compared with the installed app. A failed
 * check throws and deletes the temporary file, null means nothing newer, and installer() wraps a
 * returned file in an install intent.
 */
package ru.obtaria.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.text.Charsets

class SignedUpdater(private val context: Context) {
    private val base = BuildConfig.OBTARIA_UPDATES
    // Updates stay disabled while the server or its signing key is not set.
    val enabled get() = base.isNotEmpty() && BuildConfig.OBTARIA_UPDATE_KEY.isNotEmpty()
    /**
     * API 28 and later read signing certificates, older releases the legacy signatures; version()
     * and signers() follow the same split, so installed and archive info are read the same way.
     */
    private val flags get() = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    private fun version(v: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) v.longVersionCode else @Suppress("DEPRECATION") v.versionCode.toLong()
    /**
     * Certificates become Base64 strings and are sorted, so the comparison ignores order; missing
     * signing info gives an empty list.
     */
    private fun signers(v: PackageInfo) = (if (Build.VERSION.SDK_INT >= 28) v.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") v.signatures).orEmpty().map { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }.sorted()

    fun download(): File? {
        check(enabled)
        val latest = https(base, "latest.json")
        // The connection is disconnected in finally even when the status check or JSON parsing
        // throws; the body is read through bounded with a 32 KiB argument.
        val envelope = try { check(latest.responseCode == 200); JSONObject(latest.inputStream.use { it.bounded(32 * 1024) }.toString(Charsets.UTF_8)) } finally { latest.disconnect() }
        val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.OBTARIA_UPDATE_KEY, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(payload) }
        // The signature covers the raw payload bytes, so it is checked before those bytes are
        // parsed as JSON.
        check(verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT)))
        val data = JSONObject(payload.toString(Charsets.UTF_8))
        val version = data.getLong("versionCode"); val size = data.getLong("size"); val sha = data.getString("sha256")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        check(data.getInt("schema") == 1 && data.getString("package") == context.packageName)
        // expires is in epoch seconds, so the current time is divided down from milliseconds
        // before comparing.
        check(data.getLong("expires") > System.currentTimeMillis() / 1000)
        // An equal or older version returns null before any temporary file is created.
        if (version <= version(installed)) return null
        // Size must be 1 to 150,000,000 bytes and the digest 64 lowercase hex characters, which is
        // the form the hex formatting below produces.
        check(size in 1..150_000_000 && sha.matches(Regex("[0-9a-f]{64}")))
        val target = File.createTempFile("release-", ".apk", File(context.cacheDir, "verified-updates").apply { mkdirs() })
        val apk = https(base, "releases/$sha.apk")
        try {
            check(apk.responseCode == 200)
            val digest = MessageDigest.getInstance("SHA-256"); var copied = 0L
            // The check inside the loop aborts as soon as more than size bytes arrive, before they
            // are written.
            apk.inputStream.use { input -> target.outputStream().use { output -> val buffer = ByteArray(65_536); while (true) { val chunk = input.read(buffer); if (chunk < 0) break; copied += chunk; check(copied <= size); digest.update(buffer, 0, chunk); output.write(buffer, 0, chunk) } } }
            check(copied == size && digest.digest().joinToString("") { "%02x".format(it) } == sha)
            val archive = checkNotNull(context.packageManager.getPackageArchiveInfo(target.path, flags))
            check(archive.packageName == context.packageName && version(archive) == version)
            val trusted = signers(installed)
            // An empty installed signer list is rejected so that two empty lists can never count
            // as a match.
            check(trusted.isNotEmpty() && signers(archive) == trusted)
            return target
        } catch (error: Exception) { target.delete(); throw error } finally { apk.disconnect() }
    }

    /**
     * The authority must match a FileProvider declared as the package name plus ".updates"; the
     * flag lets the installer read the cached file.
     */
    fun installer(file: File) = Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.updates", file), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
