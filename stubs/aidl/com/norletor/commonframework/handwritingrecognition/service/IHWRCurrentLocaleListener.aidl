// Stand-in for the outside HWR listener of current locale changes.
package com.norletor.commonframework.handwritingrecognition.service;

interface IHWRCurrentLocaleListener {
    void onChange(String locale);
}
