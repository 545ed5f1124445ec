/*
 * Lists processor kinds: INTEL, APPLE_M and NA.
 */
package com.valnotec.valnotec.constants;

public enum Chip {
    INTEL,
    APPLE_M,
    NA
}
