/*
 * Tells whether a mount is used for copying the application or drivers.
 */
package com.valnotec.valnotec.utils;

public enum MountTypeEnums {
    APP_COPY,DRIVERS_COPY
}
