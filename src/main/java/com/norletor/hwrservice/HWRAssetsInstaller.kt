/*
 * Keeps handwriting-recognition language packs on disk under the base folder. They are split into
 * a conf folder of per-locale .conf files and a resources folder of per-locale subfolders.
 * Installed locales and their versions are recorded in shared preferences as "locale:version"
 * strings. On construction it reloads that record, drops entries whose files are gone, copies the
 * bundled app assets into place and starts a folder watcher. Install requests pass through a
 * channel to one consumer coroutine, and each caller suspends on a deferred that the consumer
 * completes with the assets folder or an exception. Every stage of an install or uninstall is
 * published to a state flow that listeners observe.
 */
package com.norletor.hwrservice

import android.content.Context
import android.os.FileObserver
import android.os.RemoteException
import androidx.core.os.bundleOf
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler
import com.norletor.hwrservice.pojo.LocaleManifest
import com.norletor.hwrservice.pojo.OnlineLocaleInfo
import com.norletor.hwrservice.pojo.Version
import com.norletor.hwrservice.pojo.localeManifestsType
import com.norletor.hwrservice.pojo.parseVersion
import com.norletor.hwrservice.utils.dirLength
import com.norletor.hwrservice.utils.downloadFile
import com.norletor.hwrservice.utils.runSafeListener
import com.norletor.hwrservice.utils.unzipTo
import com.squareup.moshi.Moshi
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Folder name under the base folder, shared with HWRGuestUserService.
 */
const val recognitionAssetsText = "recognition_assets_text"

/**
 * Default manifest location; getOnlineLocaleInfo uses the hwr.download.url system property instead
 * when that property is set.
 */
private const val onlineLocalesManifestUrlProd = "https://downloads.hwr-vendor.example/software/cocoapods/sources/myscript-iink/iq"
private const val manifest_prod = "resources_manifest.json"
private const val installedAssetsKey = "installed_assets"
/**
 * A manifest entry is chosen only if its compatibility platforms contain this tag.
 */
private const val currentPlatform = "iq" // TODO hardcoded

/**
 * Checked against each manifest entry's min and max compatibility range; an entry is chosen only
 * when this falls inside the range, ends included.
 */
internal val currentVersion = Version(major = 1, minor = 0)
/**
 * Version recorded for the default locale when extractLocalAssets first registers it from the
 * bundled assets.
 */
internal val currentMyscriptAssetVersion = Version(major = 1, minor = 4, patch = 1)

internal class HWRAssetsInstaller(
    private val context: Context,
    private val scope: CoroutineScope,
    internal val baseFolder: File,
    private val settings: HWRSettings,
    private val isDeveloper: Boolean
) {
    // Set after the first successful manifest lookup, so later installs on this instance skip the
    // network read. A failed lookup leaves it null, so the next install retries.
    private var cachedOnlineLocaleInfo: OnlineLocaleInfo? = null

    // Created with no capacity argument, so it is a rendezvous channel: install() suspends in send
    // until the consumer coroutine takes the request.
    private val installQueue = Channel<InstallRequest>()
    // Maps a locale name to its recorded version string. It is what saveInstalledAssets writes and
    // what installedAssets exposes.
    private val installedTextAssets = HashMap<String, String>()
    // Locales waiting in the queue. install() appends one entry, and processInstallAssets removes
    // one when it starts that request.
    private val localesQueued = MutableStateFlow(emptyList<String>())
    private val _lastInstallLocaleStatus: MutableStateFlow<LocaleStatus?> = MutableStateFlow(null)

    // A read-only view of the same map, not a copy, so later installs and uninstalls show through
    // it.
    val installedAssets: Map<String, String> = installedTextAssets
    val lastInstallLocaleStatus: StateFlow<LocaleStatus?> = _lastInstallLocaleStatus

    private val assetsDir = File(baseFolder, recognitionAssetsText)
    private val confsDir = File(assetsDir, "conf")
    private val resourcesDir = File(assetsDir, "resources")
    // Holds the installed set as strings under installedAssetsKey.
    private val sharedPreferences = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
    private var fileMonitor: HWRAssetsFolderMonitor? = null
    // Locked by the watcher callback around its existence check, re-extraction and restart. It is
    // internal, so other code can take the same lock.
    internal val fileMonitorAccessMutex = Mutex()

    // The order matters. Saved entries are loaded and validated first. Then the bundled assets are
    // copied, which also registers the default locale if it is absent. Only then is the current
    // locale checked against the map.
    init {
        var shouldUpdateSharedPrefs = false
        sharedPreferences.getStringSet(installedAssetsKey, emptySet())?.forEach { locale ->
            Timber.d("Found existing HWR language pack install for locale $locale")
            // Entries are "locale:version". An entry with no colon or with more than one, such as
            // "fr_FR" or "a:b:c", is left out of the map, so it drops out of preferences the next
            // time the map is saved.
            val nameAndVersionList = locale.split(":")
            if (nameAndVersionList.size == 2) {
                if (validateAssetInstall(nameAndVersionList.first())) {
                    Timber.d("Adding ${nameAndVersionList.first()} = ${nameAndVersionList.last()} to installed list")
                    installedTextAssets[nameAndVersionList.first()] = nameAndVersionList.last()
                } else {
                    Timber.d("Files for language pack are missing")
                    // A pack whose conf file or resource folder is missing is left out of the map,
                    // and the save below rewrites preferences without it.
                    shouldUpdateSharedPrefs = true
                }
            }
        }

        if (shouldUpdateSharedPrefs) {
            saveInstalledAssets()
        }

        extractLocalAssets()
        startFolderMonitor()

        // If the saved current locale has no recorded pack, settings fall back to the default
        // locale.
        if (installedTextAssets[settings.getCurrentLocale()] == null) {
            settings.setDefaultLocale()
        }

        // Installs are processed one at a time in the order they were queued
        scope.launch {
            // The loop ends only when the channel is closed. An exception from one request fails
            // only that request's deferred, and the loop goes on to the next.
            for (installRequest in installQueue) {
                try {
                    val installedAssets = processInstallAssets(installRequest.locale)
                    installRequest.complete.complete(installedAssets)
                } catch (e: Exception) {
                    // The failure status is published before the waiting caller resumes with the
                    // exception.
                    _lastInstallLocaleStatus.value = LocaleStatus(
                        installRequest.locale,
                        null,
                        null,
                        false,
                        InstallationStatus.UNINSTALLED
                    )
                    installRequest.complete.completeExceptionally(e)
                }
            }
            Timber.d("Install queue closed")
        }
    }

    // Each call assigns a new watcher to fileMonitor. The callback runs in a coroutine and calls
    // this method again after re-extracting, so the folder rebuilt by extractLocalAssets is
    // watched anew.
    internal fun startFolderMonitor() {
        // Re-extracts the bundled assets if the base folder itself gets deleted
        fileMonitor = HWRAssetsFolderMonitor(baseFolder.toString(), FileObserver.DELETE_SELF) {
            Timber.d("File monitor triggered")
            scope.launch {
                fileMonitorAccessMutex.lock()
                // Re-extraction happens only if the folder is really absent at the moment the lock
                // is held.
                if (!baseFolder.exists()) {
                    Timber.d("HWR resources were deleted. Recreating them...")
                    extractLocalAssets()
                    startFolderMonitor()
                }
                fileMonitorAccessMutex.unlock()
            }
        }
        fileMonitor!!.startWatching()
    }

    // Rejects locale strings that would resolve outside the two asset folders. Both candidate
    // paths are canonicalized, and their parents must equal the canonical resources and conf
    // folders. For example, "../x" resolves to assetsDir/x, whose parent is assetsDir, so it
    // throws. "fr/x" has parent resources/fr, which also throws.
    private fun requireLocaleInAssets(locale: String) {
        val resourcesParent = File(resourcesDir, locale).canonicalFile.parentFile
        val confParent = File(confsDir, "$locale.conf").canonicalFile.parentFile
        if (resourcesParent != resourcesDir.canonicalFile || confParent != confsDir.canonicalFile) {
            throw Exception("Invalid locale: $locale")
        }
    }

    // A pack counts as present when its conf file and its resources subfolder both exist; the
    // folder's contents are not checked.
    private fun validateAssetInstall(locale: String): Boolean {
        val conf = File(confsDir, "$locale.conf")
        return conf.exists() && File(resourcesDir, locale).exists()
    }

    // Rewrites the whole set from the in-memory map, so entries not in the map vanish from
    // preferences. apply() writes asynchronously.
    private fun saveInstalledAssets() {
        with (sharedPreferences.edit()) {
            putStringSet(installedAssetsKey, installedAssets.entries.map {
                "${it.key}:${it.value}"
            }.toSet())
            apply()
        }
    }

    // Copies every file under the bundled conf and resources asset folders into the matching disk
    // folders, replacing existing copies, and makes each one readable. Any failure logs and
    // returns at once. The remaining files are then left uncopied, and the default-locale
    // registration at the end is skipped.
    internal fun extractLocalAssets() {
        val assetManager = context.assets
        confsDir.mkdirs()
        if (!confsDir.exists()) {
            Timber.e("Unable to create configuration directory: $confsDir")
            return
        }

        // ownerOnly = false grants read permission to all users, not only the owning app.
        confsDir.setReadable(true, false)

        val confAssets = assetManager.list("conf")

        confAssets?.forEach {
            val assetFile = File(confsDir, it)
            try {
                // An existing file is deleted first because createNewFile returns false when the
                // file already exists, which would take the error branch.
                if (assetFile.exists()) {
                    assetFile.delete()
                }

                if (assetFile.createNewFile()) {
                    val inputStream = assetManager.open("conf/$it")
                    val outputStream = FileOutputStream(assetFile)
                    inputStream.copyTo(outputStream)
                    outputStream.flush()
                    outputStream.close()
                    inputStream.close()
                    assetFile.setReadable(true, false)
                } else {
                    Timber.e("Unable to create asset file $assetFile")
                    return
                }
            } catch (e: Exception) {
                Timber.e("Unable to create asset file $assetFile")
                return
            }
        }

        // Each entry under resources is treated as a locale folder, and the files directly inside
        // it are copied one level deep.
        val resourceAssets = assetManager.list("resources")

        resourceAssets?.forEach {
            val resourceFile = File(resourcesDir, it)
            resourceFile.mkdirs()
            if (!resourceFile.exists()) {
                Timber.e("Unable to create resourceFile directory: $resourceFile")
                return
            }

            resourceFile.setReadable(true, false)
            val languageAssets = assetManager.list("resources/$it")
            languageAssets?.forEach { assetName ->
                val assetFile = File(resourceFile, assetName)
                try {
                    if (assetFile.exists()) {
                        assetFile.delete()
                    }

                    if (assetFile.createNewFile()) {
                        val inputStream = assetManager.open("resources/$it/$assetName")
                        val outputStream = FileOutputStream(assetFile)
                        inputStream.copyTo(outputStream)
                        outputStream.flush()
                        outputStream.close()
                        inputStream.close()
                        assetFile.setReadable(true, false)
                    } else {
                        Timber.e("Unable to create asset file $assetFile")
                        return
                    }
                } catch (e: Exception) {
                    Timber.e("Unable to create asset file $assetFile")
                    return
                }
            }
        }

        // The default locale is registered at the bundled version only when no version is recorded
        // for it yet, so a newer downloaded version is kept.
        if (installedTextAssets[defaultLocale.name] == null) {
            installedTextAssets[defaultLocale.name] = currentMyscriptAssetVersion.toString()
            saveInstalledAssets()
        }
    }

    // Marks the locale queued, publishes QUEUED and suspends until the consumer completes the
    // request. The result is the shared assets folder, not a per-locale path. Any install error is
    // rethrown here by await.
    suspend fun install(locale: String): File {
        Timber.d("Schedule locale installation: $locale")
        // Requesting the same locale twice adds it twice. List minus removes only the first
        // occurrence, so each processed request takes out one entry.
        localesQueued.value = localesQueued.value + locale
        _lastInstallLocaleStatus.value = LocaleStatus(locale, null, null, false, InstallationStatus.QUEUED)
        val complete = CompletableDeferred<File>()
        val installRequest = InstallRequest(locale, complete)
        installQueue.send(installRequest)
        return complete.await()
    }

    // Runs on the caller's thread. The conf file goes first, and if it cannot be deleted this
    // throws with the map untouched. After that, the locale leaves the map, UNINSTALLED is
    // published, the current locale falls back if needed and preferences are saved. Only then is
    // the resource folder removed, and a failure there is just logged.
    fun uninstall(locale: String) {
        if (locale == defaultLocale.name)
            throw Exception("Cannot uninstall default locale: English (US)")

        requireLocaleInAssets(locale)

        Timber.d("Uninstalling locale: $locale")

        // Read before anything is deleted so the published status can carry it.
        val version = installedTextAssets[locale] ?: throw Exception("Unable to uninstall $locale. Version for not found")

        val confFile = File(confsDir, "$locale.conf")
        val resourceFolder = File(resourcesDir, locale)

        // Measured before deletion, so the published size is the space being freed.
        val byteCount = confFile.length() + resourceFolder.dirLength()
        confFile.delete()
        if (confFile.exists()) {
            throw Exception("Unable to uninstall $locale. Could not delete the file at: $confFile")
        }
        installedTextAssets.remove(locale)
        _lastInstallLocaleStatus.value = LocaleStatus(
            locale,
            version,
            byteCount,
            false,
            InstallationStatus.UNINSTALLED
        )

        if (settings.getCurrentLocale() == locale) {
            settings.setDefaultLocale()
        }

        saveInstalledAssets()

        resourceFolder.deleteRecursively()
        if (resourceFolder.exists()) {
            Timber.d("$locale:${version} uninstalled with errors. Could not delete the resource folder: $resourceFolder")
        }
        Timber.d("$locale:${version} uninstalled successfully")
    }

    // Returns the common assets folder rather than a locale path. It does so only when the locale
    // is recorded and its files still exist. A recorded locale with missing files gives null but
    // stays in the map.
    fun installedPathAsset(locale: String): File? {
        if (installedTextAssets[locale] == null) {
            return null
        }

        return if (validateAssetInstall(locale)) {
            assetsDir
        } else {
            null
        }
    }

    // The collecting block goes to runSafeListener together with the listener's binder.
    // collectLatest cancels a pending delay when a new status arrives, but the map is kept, so
    // statuses accumulate per locale. For example, QUEUED for "fr" and then INSTALLING for "de"
    // 200 ms later yields one bundle holding both. A second status for the same locale replaces
    // the first.
    @Throws(RemoteException::class)
    fun addInstallListener(listener: IHWRInstallListener): IHWRListenerHandler {
        return scope.runSafeListener(listener.asBinder()) {
            val validLocales = HashMap<String, LocaleStatus>()
            // Status changes are batched for half a second before notifying the listener
            _lastInstallLocaleStatus.filterNotNull().collectLatest { localeStatus ->
                validLocales[localeStatus.locale] = localeStatus
                delay(500)
                listener.onChange(bundleOf("localeStatus" to ArrayList(validLocales.values)))
                validLocales.clear()
            }
        }
    }

    // Runs on the IO dispatcher inside the single consumer coroutine. It first looks up the newest
    // compatible manifest entry. If that lookup fails, a recorded locale with files on disk is
    // reported INSTALLED at its old version and returned; otherwise the error propagates. When the
    // lookup succeeds, files already on disk are kept and only re-tagged, and the zip is
    // downloaded only when they are missing.
    private suspend fun processInstallAssets(locale: String): File = withContext(Dispatchers.IO) {
        // Removed from the waiting list before validation, so even a rejected locale leaves the
        // list.
        localesQueued.value = localesQueued.value - locale
        requireLocaleInAssets(locale)
        _lastInstallLocaleStatus.value = LocaleStatus(
            locale,
            null,
            null,
            false,
            InstallationStatus.INSTALLING
        )

        val confFile = File(confsDir, "$locale.conf")
        val resourceFolder = File(resourcesDir, locale)

        val latestLocaleVersion = try {
            getOnlineLocaleInfo()
        } catch (e: Exception) {
            installedTextAssets[locale]?.let {
                if (validateAssetInstall(locale)) {
                    _lastInstallLocaleStatus.value = LocaleStatus(
                        locale,
                        it,
                        confFile.length() + resourceFolder.dirLength(),
                        false,
                        InstallationStatus.INSTALLED
                    )
                    return@withContext assetsDir
                } else {
                    // A recorded locale whose files vanished is dropped from the map and
                    // preferences, and the current locale falls back if it was this one. The error
                    // is then rethrown below.
                    installedTextAssets.remove(locale)
                    if (settings.getCurrentLocale() == locale) {
                        settings.setDefaultLocale()
                    }
                    saveInstalledAssets()
                }
            }

            Timber.e("Unable to install locale: $locale")
            Timber.e(e)
            throw e
        }
        Timber.d("Latest online locale version: ${latestLocaleVersion.version}")

        // Files already present are not downloaded again even if the online version differs; only
        // the recorded version changes to the online one.
        if (validateAssetInstall(locale)) {
            installedTextAssets[locale] = latestLocaleVersion.version
            _lastInstallLocaleStatus.value = LocaleStatus(
                locale,
                latestLocaleVersion.version,
                confFile.length() + resourceFolder.dirLength(),
                false,
                InstallationStatus.INSTALLED
            )
            saveInstalledAssets()
            return@withContext assetsDir
        }

        // Files are unpacked first into temp/<locale> under the assets folder, then each one is
        // moved to the same relative path directly under assetsDir.
        val tempLocaleFolder = File(assetsDir, "/temp/${locale}")
        tempLocaleFolder.mkdirs()

        val downloadLocation = "${latestLocaleVersion.url}/${locale}.zip"
        // Each path produced by unzipTo has the temp folder's absolute path stripped off. For
        // example, <temp>/conf/fr_FR.conf becomes /conf/fr_FR.conf and lands at
        // assetsDir/conf/fr_FR.conf.
        downloadFile(downloadLocation).use { it.unzipTo(tempLocaleFolder) }.forEach { newAssetFile ->
            val relativeAssetFile = File(newAssetFile.replace(tempLocaleFolder.absolutePath, ""))
            val assetFile = File(assetsDir, relativeAssetFile.toString())

            assetFile.parentFile?.mkdirs()
            assetFile.parentFile?.setReadable(true, false)

            if (assetFile.exists()) {
                assetFile.delete()
            }

            // The rename's return value is not used; the existence check after it decides. A
            // missing file clears the temp folder and aborts the install, while files moved
            // earlier stay in place.
            File(newAssetFile).renameTo(assetFile)

            if (assetFile.exists()) {
                assetFile.setReadable(true, false)
            } else {
                tempLocaleFolder.deleteRecursively()
                val errorMessage = "Unable to create asset file $assetFile".apply {
                    Timber.e(this)
                }
                throw Exception(errorMessage)
            }
        }

        // The version is recorded only after every unpacked file has been moved.
        installedTextAssets[locale] = latestLocaleVersion.version
        saveInstalledAssets()
        tempLocaleFolder.deleteRecursively()

        _lastInstallLocaleStatus.value = LocaleStatus(
            locale,
            latestLocaleVersion.version,
            confFile.length() + resourceFolder.dirLength(),
            false,
            InstallationStatus.INSTALLED
        )
        Timber.d("Text asset installed: $locale:${latestLocaleVersion.version}")
        assetsDir
    }

    // Parses the manifest as a map from version string to entry and walks the keys newest first.
    // It returns the first entry whose platforms include currentPlatform and whose min to max
    // range contains currentVersion. For example, with keys 1.2 and 1.1 where 1.2 needs at least
    // 2.0, version 1.0 skips 1.2 and takes 1.1 if its range covers 1.0. An unparsable key throws
    // while sorting.
    private suspend fun getOnlineLocaleInfo(): OnlineLocaleInfo = withContext(Dispatchers.IO) {
        cachedOnlineLocaleInfo?.let {
            return@withContext it
        }

        val manifest = try {
            val manifestUrl = URL("${System.getProperty("hwr.download.url", onlineLocalesManifestUrlProd)}/$manifest_prod")
            String(manifestUrl.readBytes())
        } catch (e: Exception) {
            Timber.e("Unable to read online manifest")
            throw e
        }

        val moshi = Moshi.Builder()
            .build()

        val jsonAdapter = moshi.adapter<Map<String, LocaleManifest>>(localeManifestsType)
        val manifestVersions: Map<String, LocaleManifest> = jsonAdapter.fromJson(manifest) ?: throw Exception("Unable to parse json manifest")
        // Newest manifest version first
        for (version in manifestVersions.keys.sortedByDescending { parseVersion(it) ?: throw Exception("Unable to parse version: $it") }) {
            val manifestVersion = manifestVersions[version]
            if (manifestVersion == null) {
                continue
            }

            if (!manifestVersion.compatibility.platforms.contains(currentPlatform)) {
                Timber.d("HWR is not compatible with this platform $currentPlatform")
                continue
            }

            if (currentVersion >= manifestVersion.compatibility.minVersion && currentVersion <= manifestVersion.compatibility.maxVersion) {
                return@withContext OnlineLocaleInfo(version, manifestVersion.url)
            } else {
                Timber.d("$currentVersion is not in the manifest compatible versions: ${manifestVersion.compatibility.minVersion} - ${manifestVersion.compatibility.maxVersion}")
            }
        }

        throw Exception("Unable to find supported locale for current version: $currentVersion")
    }
}
