/*
 * Implements the binder handwriting-recognition service by building an HWRSettings and an
 * HWRAssetsInstaller over the same base folder and scope. Every request method passes its work to
 * one of two runSafeServiceCall overloads. These run the work as a coroutine on the main
 * dispatcher and answer through the caller's callback, so the binder call returns at once and
 * errors reach the caller as onFail messages. Listener registrations go straight to the installer
 * and the settings.
 */
package com.norletor.hwrservice

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.norletor.commonframework.handwritingrecognition.HWRLocale
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import com.norletor.hwrservice.utils.dirLength
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File

class HWRGuestUserService(
    context: Context,
    private val baseFolder: File,
    private val scope: CoroutineScope,
    isDeveloper: Boolean
) : IHWRService.Stub() {

    private val settings = HWRSettings(context, scope)
    private val textAssetsInstaller: HWRAssetsInstaller =
        HWRAssetsInstaller(context, scope, baseFolder, settings, isDeveloper)
    /**
     * These mirror the installer's folder layout and are used here only to measure sizes for
     * listTextAssets.
     */
    private val assetsDir = File(baseFolder, recognitionAssetsText)
    private val confsDir = File(assetsDir, "conf")
    private val resourcesDir = File(assetsDir, "resources")

    override fun getCurrentLocale(resultListener: IHWRBundleResult) {
        runSafeServiceCall(resultListener) {
            bundleOf("locale" to settings.getCurrentLocale())
        }
    }

    override fun setCurrentLocale(locale: String, resultListener: IHWRResult) {
        runSafeServiceCall(resultListener) {
            // Only locales recorded in the installer's map can become current; this does not check
            // whether their files still exist.
            if (textAssetsInstaller.installedAssets[locale] == null) {
                throw Exception("Locale asset not installed")
            }
            settings.setCurrentLocale(locale)
        }
    }

    override fun getLocalTextDataPath(locale: String, resultListener: IHWRBundleResult) {
        runSafeServiceCall(resultListener) {
            val dataFilePath = textAssetsInstaller.installedPathAsset(locale)
                ?: throw Exception("Text asset not installed: $locale")
            // relativePath is the assets folder with the base folder prefix removed. For example,
            // base /data/x gives "/recognition_assets_text".
            bundleOf(
                "relativePath" to dataFilePath.absolutePath.removePrefix(baseFolder.absolutePath),
                "path" to dataFilePath.absolutePath
            )
        }
    }

    override fun installTextAssets(locale: String, resultListener: IHWRBundleResult) {
        runSafeServiceCall(resultListener) {
            // Suspends until the queued install finishes. Suspension frees the main thread, so
            // other calls keep being served meanwhile.
            val installedAssetPath = textAssetsInstaller.install(locale)
            // Here "path" holds the File itself, whereas getLocalTextDataPath puts the absolute
            // path string.
            bundleOf(
                "relativePath" to installedAssetPath.absolutePath.removePrefix(baseFolder.absolutePath),
                "path" to installedAssetPath
            )
        }
    }

    override fun uninstallTextAssets(locale: String, resultListener: IHWRResult) {
        runSafeServiceCall(resultListener) {
            // The installer's file deletions run synchronously inside this main-dispatcher
            // coroutine.
            textAssetsInstaller.uninstall(locale)
        }
    }

    /**
     * Reports every HWRLocale value, not only the installed ones, each with its size and whether
     * it is the current locale.
     */
    override fun listTextAssets(resultListener: IHWRBundleResult) {
        runSafeServiceCall(resultListener) {
            val installedAssets = textAssetsInstaller.installedAssets
            val currentLocale = settings.getCurrentLocale()
            val lastLocaleStatus = textAssetsInstaller.lastInstallLocaleStatus.value

            bundleOf(
                "assets" to HWRLocale.values().map { locale ->
                    val assetSize = installedAssets[locale.name]
                    // A recorded locale is always INSTALLED. Otherwise the last published status
                    // applies only to its own locale, such as QUEUED for a locale just requested.
                    // Every other locale is UNINSTALLED.
                    val installationStatus = when {
                        assetSize != null -> InstallationStatus.INSTALLED
                        lastLocaleStatus != null && locale.name == lastLocaleStatus.locale -> lastLocaleStatus.installationStatus
                        else -> InstallationStatus.UNINSTALLED
                    }
                    // Sizes are measured for every locale. File.length returns 0 for a missing
                    // conf file.
                    val confFileSize = File(confsDir, "${locale.name}.conf").length()
                    val resourcesDirSize = File(resourcesDir, locale.name).dirLength()
                    LocaleStatus(
                        locale.name,
                        assetSize,
                        resourcesDirSize + confFileSize,
                        locale.name == currentLocale,
                        installationStatus
                    )
                }
            )
        }
    }

    override fun addInstallListener(listener: IHWRInstallListener): IHWRListenerHandler {
        return textAssetsInstaller.addInstallListener(listener)
    }

    override fun addCurrentLocaleListener(listener: IHWRCurrentLocaleListener): IHWRListenerHandler {
        return settings.addCurrentLocaleListener(listener)
    }

    /**
     * onResult is sent only after block returns normally. A failure in block sends onFail with the
     * exception's toString and skips onResult.
     */
    private fun runSafeServiceCall(listener: IHWRBundleResult, block: suspend () -> Bundle) {
        scope.launch(Dispatchers.Main) {
            val result = try {
                block.invoke()
            } catch (e: Exception) {
                // A caller that died meanwhile is only logged, as with the results below.
                try {
                    listener.onFail(e.toString())
                } catch (callerError: Exception) {
                    Timber.e("Unknown error")
                    Timber.e(callerError)
                }
                return@launch
            }
            try {
                listener.onResult(result)
            } catch (e: Exception) {
                Timber.e("Unknown error")
                Timber.e(e)
            }
        }
    }

    /**
     * Same flow for calls that produce no value: a failure sends onFail, and success ends in
     * onSuccess.
     */
    private fun runSafeServiceCall(listener: IHWRResult, block: suspend () -> Unit) {
        scope.launch(Dispatchers.Main) {
            try {
                block.invoke()
            } catch (e: Exception) {
                // A caller that died meanwhile is only logged, as with the results below.
                try {
                    listener.onFail(e.toString())
                } catch (callerError: Exception) {
                    Timber.e("Unknown error")
                    Timber.e(callerError)
                }
                return@launch
            }
            try {
                listener.onSuccess()
            } catch (e: Exception) {
                Timber.e("Unknown error")
                Timber.e(e)
            }
        }
    }
}
