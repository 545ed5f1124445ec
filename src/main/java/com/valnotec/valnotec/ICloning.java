/*
 * Callbacks through which a cloning run reports OS and app cloning outcomes for each drive.
 */
package com.valnotec.valnotec;

public interface ICloning {

  void onOSCloningFailed(ExternalDrive drive);
  void onOSCloningSuccess(ExternalDrive drive);

  void onAppCloningSuccess(ExternalDrive drive);
  void onAppCloningFailed(ExternalDrive drive);
  void onOSCloningNotStarted(ExternalDrive drive);

}
