/*
 * Holds one parsed volume row as plain mutable fields with getters and setters, and prints every
 * field in toString.
 */
package com.valnotec.valnotec.model;

/**
 * One row of DiskPart's "list volume" table, as DiskPartUtility.parseVolumeLine fills it. Letter,
 * label and info stay null when the row leaves them blank.
 */
public class VolumeInfo {
    /**
     * An int, so it reads 0 until the setter runs.
     */
    private int volumeNumber;
    private String letter;
    private String label;
    private String fileSystem;
    /**
     * Type, status and file system are stored as given; no value is checked against a fixed set.
     */
    private String type;
    /**
     * Size stays text, so any unit it carries is neither parsed nor converted here.
     */
    private String size;
    private String status;
    private String info;

    public int getVolumeNumber() {
        return volumeNumber;
    }

    public void setVolumeNumber(int volumeNumber) {
        this.volumeNumber = volumeNumber;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(String fileSystem) {
        this.fileSystem = fileSystem;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside the quotes, e.g. letter='null' for a volume
        // without a letter.
        return "VolumeInfo{" +
                "volumeNumber=" + volumeNumber +
                ", letter='" + letter + '\'' +
                ", label='" + label + '\'' +
                ", fileSystem='" + fileSystem + '\'' +
                ", type='" + type + '\'' +
                ", size='" + size + '\'' +
                ", status='" + status + '\'' +
                ", info='" + info + '\'' +
                '}';
    }
}
