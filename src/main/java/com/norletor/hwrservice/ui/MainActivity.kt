/*
 * Shows the handwriting-recognition locale assets in one list and a running log in another, and
 * lets the user install or uninstall a locale or make it the current one. Every service request
 * goes through safeServiceCall, which waits for the shared service StateFlow to hold a connected
 * service and then runs the request. Results come back through binder stub callbacks that write to
 * the logs adapter and, on success, usually call refreshListAssets to reload the locale list.
 * Change listeners are registered on resume and cancelled on pause, and the coroutine scope ends
 * on destroy. onCreate must run before any of this because the adapters and serviceClient are
 * lateinit.
 */
package com.norletor.hwrservice.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import com.norletor.hwrservice.HWRServiceClient
import com.norletor.hwrservice.R
import com.norletor.hwrservice.databinding.ActivityMainBinding
import com.norletor.hwrservice.models.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    internal lateinit var logsViewAdapter: LogsAdapter
    internal lateinit var localesViewAdapter: LocalesAdapter
    private lateinit var logsViewManager: RecyclerView.LayoutManager
    private lateinit var localesViewManager: RecyclerView.LayoutManager

    /**
     * Holds null until the service is connected, so safeServiceCall suspends on it rather than
     * failing at once.
     */
    private lateinit var serviceClient: StateFlow<IHWRService?>
    /**
     * Non-null only between a registration in onResume and the next onPause; onResume also reads
     * it as the "already registered" flag for both listeners.
     */
    private var installListenerHandler: IHWRListenerHandler? = null
    private var currentLocaleListenerHandler: IHWRListenerHandler? = null
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // The adapter receives the three actions as function references, so each tap on a locale
        // row starts its own service call.
        serviceClient = HWRServiceClient.getInstance(applicationContext).serviceClient
        localesViewAdapter = LocalesAdapter(
            applicationContext,
            ::install,
            ::uninstall,
            ::setCurrentLocale
        )

        localesViewManager = LinearLayoutManager(applicationContext)
        logsViewAdapter = LogsAdapter()
        logsViewManager = LinearLayoutManager(applicationContext)

        binding.localesList.apply {
            setHasFixedSize(true)

            layoutManager = localesViewManager
            adapter = localesViewAdapter
        }


        binding.logsList.apply {
            setHasFixedSize(true)

            layoutManager = logsViewManager
            adapter = logsViewAdapter
        }
    }

    override fun onResume() {
        // The locale list is reloaded on every resume, before the listeners are registered.
        refreshListAssets()
        safeServiceCall {
            // Registration only happens once the service is available, and is skipped when the
            // activity was paused meanwhile or an earlier resume already registered. The handlers
            // are kept so that onPause can cancel them.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || installListenerHandler != null) return@safeServiceCall
            // Only installListenerHandler is checked before registering, because both handlers are
            // always set together here and cleared together in onPause.
            installListenerHandler = it.addInstallListener(installListener)
            currentLocaleListenerHandler = it.addCurrentLocaleListener(currentLocaleChangeListener)
        }
        super.onResume()
    }

    override fun onPause() {
        // Clearing the fields lets the next onResume register again; the RESUMED check stops a
        // registration that was still waiting for the service when the pause came.
        installListenerHandler?.cancel()
        installListenerHandler = null
        currentLocaleListenerHandler?.cancel()
        currentLocaleListenerHandler = null
        super.onPause()
    }

    /**
     * MainScope runs its coroutines on the main dispatcher under a SupervisorJob, so one failed
     * call does not cancel the others.
     */
    private val scope = MainScope()

    // Pending service calls end with the activity and touch its adapters no more.
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The returned Job finishes once the request has been handed to the service, not when the
     * install completes; the outcome arrives later through the stub. After a success the list is
     * refreshed so the row shows its new status.
     */
    private fun install(locale: String): Job {
        return safeServiceCall { hwrService ->
            hwrService.installTextAssets(
                locale,
                object : IHWRBundleResult.Stub() {
                    override fun onResult(result: Bundle) {
                        logsViewAdapter.addLog(Log("Locale $locale installed"))
                        refreshListAssets()
                    }

                    override fun onFail(error: String) {
                        logsViewAdapter.addLog(Log("Failed to install locale: $locale. $error", true))
                    }
                }
            )
        }
    }

    /**
     * Works like install: on success the list is reloaded, and on failure only a log entry is
     * added.
     */
    private fun uninstall(locale: String): Job {
        return safeServiceCall { hwrService ->
            hwrService.uninstallTextAssets(
                locale,
                object : IHWRResult.Stub() {
                    override fun onSuccess() {
                        logsViewAdapter.addLog(Log("Locale $locale uninstalled"))
                        refreshListAssets()
                    }

                    override fun onFail(error: String) {
                        logsViewAdapter.addLog(Log("Failed to uninstall locale: $locale. $error", true))
                    }
                }
            )
        }
    }

    /**
     * On success the list is reloaded so that it shows the new default.
     * currentLocaleChangeListener also logs and refreshes, so a service that notifies it as well
     * causes a second reload.
     */
    private fun setCurrentLocale(locale: String): Job {
        return safeServiceCall { hwrService ->
            hwrService.setCurrentLocale(
                locale,
                object : IHWRResult.Stub() {
                    override fun onSuccess() {
                        logsViewAdapter.addLog(Log("Locale $locale set as default"))
                        refreshListAssets()
                    }

                    override fun onFail(error: String) {
                        logsViewAdapter.addLog(Log("Failed to set locale $locale as default. $error", true))
                    }
                }
            )
        }
    }

    /**
     * Reads the "assets" list from the result and replaces the adapter data with it. If the key is
     * missing, an error is logged and the list shown stays as it was.
     */
    internal fun refreshListAssets(): Job {
        return safeServiceCall { hwrService ->
            hwrService.listTextAssets(object : IHWRBundleResult.Stub() {
                override fun onResult(result: Bundle) {
                    val assetsList = result.getParcelableArrayList<LocaleStatus>("assets")
                    if (assetsList == null) {
                        logsViewAdapter.addLog(Log("Failed to retrieve the list of text assets. Missing assets key", true))
                        return
                    }
                    localesViewAdapter.setData(assetsList)
                }

                override fun onFail(error: String) {
                    logsViewAdapter.addLog(Log("Failed to retrieve the list of text assets. $error", true))
                }
            }
            )
        }
    }

    /**
     * Executes the [block] code against an instance of the HWR service if is available.
     * The method awaits until the service connection is established before executing the block.
     * It will log errors of any kind (connection or exception thrown in the code block)
     *
     * @param block Code that will be executed against the HWR service instance.
     * @return A [Job] with the corresponding coroutine task
     */
    private fun safeServiceCall(block: (IHWRService) -> Unit): Job {
        // The inner catch reports exceptions thrown by block with their message and sends them to
        // Timber. The outer catch handles anything thrown while waiting for the service and logs
        // it as a disconnection.
        return scope.launch {
            try {
                // first returns only a value that matches the predicate, so the !! here never
                // throws.
                serviceClient.first { it != null }!!.let { hwrService ->
                    try {
                        block(hwrService)
                    } catch (e: Exception) {
                        logsViewAdapter.addLog(Log("Failed to call service api. ${e.message}", true))
                        Timber.e(e)
                    }
                }
            } catch (e: Exception) {
                logsViewAdapter.addLog(Log("Failed to call service api. Service disconnected", true))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    /**
     * Only the log_folders item is handled here; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.log_folders -> {
                logFolders()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Lists the assets, then asks for the data path of each INSTALLED locale and logs one line per
     * answer. For example, with three locales of which two are installed, two path requests go out
     * and two lines are logged. Each locale succeeds or fails on its own.
     */
    private fun logFolders(): Job {
        return safeServiceCall { hwrService ->
            hwrService.listTextAssets(object : IHWRBundleResult.Stub() {
                override fun onResult(result: Bundle) {
                    val assetsList = result.getParcelableArrayList<LocaleStatus>("assets")
                    if (assetsList == null) {
                        logsViewAdapter.addLog(Log("Failed to retrieve the list of text assets. Missing assets key", true))
                        return
                    }
                    for (assetStatus in assetsList) {
                        if (assetStatus.installationStatus == InstallationStatus.INSTALLED) {
                            // This nested request runs inside the list callback, outside the
                            // coroutine, so its exceptions are not caught by safeServiceCall.
                            hwrService.getLocalTextDataPath(assetStatus.locale, object : IHWRBundleResult.Stub() {
                                override fun onResult(result: Bundle) {
                                    val path = result.getString("path")
                                    if (path == null) {
                                        logsViewAdapter.addLog(Log("Failed to retrieve the local text data path for local ${assetStatus.locale}. Missing assets key", true))
                                        return
                                    }
                                    logsViewAdapter.addLog(Log("Data path for locale ${assetStatus.locale} is $path"))
                                }

                                override fun onFail(error: String) {
                                    logsViewAdapter.addLog(Log("Failed to retrieve the local text data path for locale ${assetStatus.locale}. $error", true))
                                }
                            })
                        }
                    }
                }

                override fun onFail(error: String) {
                    logsViewAdapter.addLog(Log("Failed to retrieve the list of text assets. $error", true))
                }
            })
        }
    }

    /**
     * The change bundle uses the key "localeStatus", not "assets". Its entries only go to the
     * Timber debug log, and the list is always reloaded from the service, even when the bundle has
     * no entries.
     */
    private val installListener = object : IHWRInstallListener.Stub() {
        override fun onChange(localesStatus: Bundle) {
            Timber.d("Event: locales status install changed")
            val assetsList = localesStatus.getParcelableArrayList<LocaleStatus>("localeStatus")
            assetsList?.forEach {
                Timber.d("Event: status install locale ${it.locale}:${it.version}: ${it.installationStatus.name}")
            }
            refreshListAssets()
        }
    }

    /**
     * Adds the new default to the log and reloads the list so the current-locale marking matches
     * the service.
     */
    private val currentLocaleChangeListener = object : IHWRCurrentLocaleListener.Stub() {
        override fun onChange(locale: String) {
            logsViewAdapter.addLog(Log("Event: Locale $locale set as default"))
            refreshListAssets()
        }
    }
}
