// Stand-in for the outside HWR callback that answers success or failure.
package com.norletor.commonframework.handwritingrecognition.service;

interface IHWRResult {
    void onSuccess();
    void onFail(String error);
}
