// Stand-in for the outside HWR framework: the locale names that language packs exist for.
package com.norletor.commonframework.handwritingrecognition;

public enum HWRLocale {
    en_US,
    de_DE,
    fr_FR
}
