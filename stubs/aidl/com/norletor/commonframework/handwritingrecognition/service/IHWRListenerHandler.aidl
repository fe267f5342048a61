// Stand-in for the outside HWR handle that stops a listener.
package com.norletor.commonframework.handwritingrecognition.service;

interface IHWRListenerHandler {
    void cancel();
}
