// Stand-in for the outside HWR service interface, with the calls that this app makes and answers.
package com.norletor.commonframework.handwritingrecognition.service;

import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult;
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener;
import com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener;
import com.norletor.commonframework.handwritingrecognition.service.IHWRListenerHandler;
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult;

interface IHWRService {
    void getCurrentLocale(IHWRBundleResult resultListener);
    void setCurrentLocale(String locale, IHWRResult resultListener);
    void getLocalTextDataPath(String locale, IHWRBundleResult resultListener);
    void installTextAssets(String locale, IHWRBundleResult resultListener);
    void uninstallTextAssets(String locale, IHWRResult resultListener);
    void listTextAssets(IHWRBundleResult resultListener);
    IHWRListenerHandler addInstallListener(IHWRInstallListener listener);
    IHWRListenerHandler addCurrentLocaleListener(IHWRCurrentLocaleListener listener);
}
