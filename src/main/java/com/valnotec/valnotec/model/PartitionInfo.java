/*
 * Describes one disk partition and is set only through the constructor, since there are no
 * setters. Size and offset are kept as the text passed in, with no unit parsed or checked.
 */
package com.valnotec.valnotec.model;

public class PartitionInfo {
    private int number;
    private String type;
    private String size;
    private String offset;

    // Constructor
    public PartitionInfo(int number, String type, String size, String offset) {
        this.number = number;
        this.type = type;
        this.size = size;
        this.offset = offset;
    }

    // Getters
    public int getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        // Quotes the string fields but not number, for example PartitionInfo{number=1, type='A',
        // size='B', offset='C'}.
        return "PartitionInfo{" +
                "number=" + number +
                ", type='" + type + '\'' +
                ", size='" + size + '\'' +
                ", offset='" + offset + '\'' +
                '}';
    }
}
