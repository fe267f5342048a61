// Stand-in for the outside HWR framework: the install status of a language pack.
package com.norletor.commonframework.handwritingrecognition;

public enum InstallationStatus {
    QUEUED,
    INSTALLING,
    INSTALLED,
    UNINSTALLED
}
