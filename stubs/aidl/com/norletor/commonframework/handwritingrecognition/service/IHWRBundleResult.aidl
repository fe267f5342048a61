// Stand-in for the outside HWR callback that answers with a Bundle.
package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Bundle;

interface IHWRBundleResult {
    void onResult(in Bundle result);
    void onFail(String error);
}
