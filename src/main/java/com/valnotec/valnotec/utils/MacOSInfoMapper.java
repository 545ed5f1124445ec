package com.valnotec.valnotec.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valnotec.valnotec.ExternalDrive;
import com.valnotec.valnotec.model.MacOSInfo;

public class MacOSInfoMapper {

    /**
     * Returns null on any failure: unparsable text, failed structure check or a Gson error. The
     * exception is logged, not thrown, so callers must null-check the result.
     */
    public static MacOSInfo parseAndTransformJson(String jsonContent) {
        MacOSInfo os = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson checks the structure before Gson binds it, so Gson never sees missing or
            // wrongly typed fields.
            JsonNode rootNode = objectMapper.readTree(jsonContent);

            // Validate the JSON structure against the required format
            if (!isValidJson(rootNode)) {
                throw new IllegalArgumentException("Invalid JSON format");
            }

            // Proceed with transformation if JSON format is valid
            Gson gson = new GsonBuilder().create();
            os = gson.fromJson(jsonContent, MacOSInfo.class);

        } catch (Exception ex) {
            ExternalDrive.logger.error("Exception: " + ex.getMessage());
        }
        return os;
    }

    private static boolean isValidJson(JsonNode rootNode) {
        // Check if the root node is an object and contains the required arrays
        if (!rootNode.isObject()) {
            return false;
        }

        JsonNode intelNode = rootNode.get("intel");
        // Both "intel" and "m" must be present. An empty array passes validation.
        JsonNode mNode = rootNode.get("m");

        // Ensure both required arrays exist and are valid
        return isValidOsInfoArray(intelNode) && isValidOsInfoArray(mNode);
    }

    private static boolean isValidOsInfoArray(JsonNode arrayNode) {
        // Check if the node is an array and all elements in it are valid OSInfo objects
        if (arrayNode == null || !arrayNode.isArray()) {
            return false;
        }

        for (JsonNode node : arrayNode) {
            if (!isValidOsInfo(node)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Extra fields are allowed. Every listed field must be a JSON string, including the two flags.
     */
    private static boolean isValidOsInfo(JsonNode osInfoNode) {
        // Check if the node contains all required fields with valid types
        return osInfoNode.has("os") && osInfoNode.get("os").isTextual() &&
                osInfoNode.has("oslink") && osInfoNode.get("oslink").isTextual() &&
                osInfoNode.has("recommended") && osInfoNode.get("recommended").isTextual() &&
                osInfoNode.has("dmg_version") && osInfoNode.get("dmg_version").isTextual() &&
                osInfoNode.has("preboot_name") && osInfoNode.get("preboot_name").isTextual() &&
                isBooleanString(osInfoNode.get("is_preboot_required")) &&
                isBooleanString(osInfoNode.get("is_restore_via_script"));
    }

    /**
     * Accepts "true" or "false" in any letter case. Real JSON booleans and missing fields fail.
     */
    private static boolean isBooleanString(JsonNode node) {
        // Check if the node is a string that represents a boolean value
        if (node == null || !node.isTextual()) {
            return false;
        }

        String value = node.asText().toLowerCase();
        return "true".equals(value) || "false".equals(value);
    }


}
