package com.valnotec.valnotec;

/**
 * Holds a volume's id and name.
 */
public class VolumeEntry {
    /**
     * Package-private mutable fields, stored exactly as passed to the constructor.
     */
    String id;
    String name;

    VolumeEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
