package com.norletor.hwrservice

import com.norletor.hwrservice.pojo.Version

/**
 * Folder name under the base folder. HWRGuestUserService builds the same path from its own
 * literal, so both must stay equal.
 */
const val recognitionAssetsText = "recognition_assets_text"

private const val onlineLocalesManifestUrlProd = "https://downloads.hwr-vendor.example/software/cocoapods/sources/myscript-iink/iq"
private const val manifest_prod = "resources_manifest.json"
private const val installedAssetsKey = "installed_assets"
private const val currentPlatform = "iq" // TODO hardcoded

internal val currentVersion = Version(major = 1, minor = 0)
internal val currentMyscriptAssetVersion = Version(major = 1, minor = 4, patch = 1)
