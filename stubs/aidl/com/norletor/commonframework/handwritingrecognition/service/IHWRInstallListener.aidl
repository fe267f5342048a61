// Stand-in for the outside HWR listener of install status changes.
package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Bundle;

interface IHWRInstallListener {
    void onChange(in Bundle localesStatus);
}
