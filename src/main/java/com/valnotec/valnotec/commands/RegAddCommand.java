/*
 * Builds a reg add call that creates or overwrites one registry value.
 */
package com.valnotec.valnotec.commands;

public class RegAddCommand extends AbstractCommand {
    private final String keyPath;
    private final String valueName;
    private final String valueType;
    private final String valueData;

    public RegAddCommand(String keyPath, String valueName, String valueType, String valueData) {
        this.keyPath = keyPath;
        this.valueName = valueName;
        this.valueType = valueType;
        this.valueData = valueData;
    }

    @Override
    public String[] getCmd() {
        // Each switch and its value are separate array elements, so keyPath, valueName, valueType
        // and valueData go in unchanged; /f overwrites an existing value without a prompt.
        return new String[]{"reg", "add", keyPath, "/v", valueName, "/t", valueType, "/d", valueData, "/f"};
    }
}
