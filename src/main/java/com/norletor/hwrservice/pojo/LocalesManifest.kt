package com.norletor.hwrservice.pojo

import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Type of the locales manifest: a map from locale name to [LocaleManifest].
 */
val localeManifestsType: Type = Types.newParameterizedType(
    Map::class.java,
    String::class.java,
    LocaleManifest::class.java
)
