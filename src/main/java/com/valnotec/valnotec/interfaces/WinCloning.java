/*
 * Callback pair reporting a cloning run as either succeeded, with its output text and version, or
 * failed.
 */
package com.valnotec.valnotec.interfaces;

public interface WinCloning {
    void onAppCloningSuccess(String outputMessage, String appVersion);
    void onAppCloningFailed();
}
