/*
 * Shows handwriting-recognition locales as a list where each row reflects its installation status
 * and whether it is current, and forwards button taps to the three callbacks passed in. setData
 * diffs the new statuses against the held copy and dispatches only the changed rows, after which
 * RecyclerView binds each row through LocaleViewHolder.setItem. Each holder remembers the locale
 * it last bound, so its buttons report that locale.
 */
package com.norletor.hwrservice.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commonframework.handwritingrecognition.InstallationStatus
import com.norletor.commonframework.handwritingrecognition.LocaleStatus
import com.norletor.hwrservice.R
import com.norletor.hwrservice.databinding.LocaleViewholderBinding
import kotlin.math.roundToLong

class LocalesAdapter(
    private val context: Context,
    private val onInstall: (locale: String) -> Unit,
    private val onUninstall: (locale: String) -> Unit,
    private val onSetCurrentLocale: (locale: String) -> Unit
) : RecyclerView.Adapter<LocalesAdapter.LocaleViewHolder>() {

    /**
     * The adapter's own copy of the data; setData replaces its contents in place.
     */
    private val locales = ArrayList<LocaleStatus>()

    fun setData(newLocales: List<LocaleStatus>) {
        // The diff must be computed before clear(), because the callback reads this same list as
        // the old side; clearing first would compare the new list with itself.
        val result = DiffUtil.calculateDiff(LocalesDiffUtils(locales, newLocales))
        locales.clear()
        locales.addAll(newLocales)
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocaleViewHolder {
        val binding = LocaleViewholderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return LocaleViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LocaleViewHolder, position: Int) {
        holder.setItem(locales[position])
    }

    override fun getItemCount(): Int {
        return locales.size
    }

    inner class LocaleViewHolder(private val binding: LocaleViewholderBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Listeners read the bound locale when clicked, so one set serves every later rebind; a
         * tap before the first setItem finds null and does nothing.
         */
        init {
            binding.btInstall.setOnClickListener {
                locale?.let { onInstall(it) }
            }
            binding.btUninstall.setOnClickListener {
                locale?.let { onUninstall(it) }
            }
            binding.btSetDefautlLocale.setOnClickListener {
                locale?.let { onSetCurrentLocale(it) }
            }
        }

        private var locale: String? = null

        fun setItem(localeStatus: LocaleStatus) {
            locale = localeStatus.locale
            binding.localeName.text = localeStatus.locale
            binding.localeVersion.text = localeStatus.version ?: ""

            // Every branch sets the status text, the size and both install buttons, so a recycled
            // holder keeps nothing from the row it showed before.
            when (localeStatus.installationStatus) {
                InstallationStatus.INSTALLED -> {
                    binding.localeStatus.text = context.getString(R.string.installed)
                    // Divides bytes by 10,000, rounds, then divides by 100 to give decimal
                    // megabytes with at most two decimals: 12,345,678 becomes 1234.5678, rounds to
                    // 1235, and shows as 12.35MB.
                    binding.localeSize.text = "${(localeStatus.size / 10_000f).roundToLong() / 100f}MB"
                    binding.localeSize.isVisible = true
                    binding.btInstall.isVisible = false
                    binding.btUninstall.isVisible = true
                }
                InstallationStatus.UNINSTALLED -> {
                    binding.localeStatus.text = ""
                    // Invisible rather than gone, so the row keeps the size field's space.
                    binding.localeSize.isInvisible = true
                    binding.btInstall.isVisible = true
                    binding.btUninstall.isVisible = false
                }
                else -> {
                    binding.localeStatus.text = context.getString(R.string.installing)
                    binding.localeSize.isInvisible = true
                    binding.btInstall.isVisible = false
                    binding.btUninstall.isVisible = false
                }
            }

            if (localeStatus.isCurrent) {
                binding.btSetDefautlLocale.isVisible = false
                binding.localeDefault.isVisible = true
            } else {
                binding.btSetDefautlLocale.isVisible = true
                binding.localeDefault.isVisible = false
            }

        }
    }
}
