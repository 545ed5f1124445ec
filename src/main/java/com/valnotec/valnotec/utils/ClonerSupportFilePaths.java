/*
 * Returns the path of the res/scripts folder, taking it from the working directory in debug mode
 * or from the class path otherwise, as fixed by the constructor flag.
 */
package com.valnotec.valnotec.utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class ClonerSupportFilePaths {
    private final boolean isDebugMode;
    private static final String SCRIPTS = "scripts";
    private static final String FORWARD_SLASH = "/";

    public ClonerSupportFilePaths(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
    }

    /**
     * Scripts files located resource folder.
     *
     * @return scripts root folder path.
     */
    public String getScriptsRootFolderPath() {
        String scriptsRootFolderPath;
        if (isDebugMode) {
            String moduleName = "usbcloner";
            String workingDirectory = System.getProperty("user.dir");
            Path workingDirectoryPath = Paths.get(workingDirectory);

            // Path.endsWith compares whole name elements, so /work/usbcloner gives
            // /work/usbcloner/res/scripts while /work gives /work/usbcloner/res/scripts too.
            if (workingDirectoryPath.endsWith(moduleName)) {
                scriptsRootFolderPath = String.join(FORWARD_SLASH, workingDirectoryPath.toString(), "res", SCRIPTS);
            } else {
                scriptsRootFolderPath = String.join(FORWARD_SLASH, workingDirectoryPath + FORWARD_SLASH + moduleName, "res", SCRIPTS);
            }
        } else {
            String classPath = System.getProperty("java.class.path");
            // Goes two levels up from the class path, so /A/Contents/Java/x.jar leads to
            // /A/Contents/app/res/scripts.
            Path contentsPath = Paths.get(classPath).getParent().getParent();
            Path appPath = contentsPath.resolve("app");
            scriptsRootFolderPath = String.join(FORWARD_SLASH, appPath.toString(), "res", SCRIPTS);
            // Everything through the first colon is dropped, so C:/app/res/scripts becomes
            // /app/res/scripts; paths without a colon stay unchanged.
            scriptsRootFolderPath = Optional.of(scriptsRootFolderPath).filter(path -> path.contains(":"))
                    .map(path -> path.split(":", 2)[1]).orElse(scriptsRootFolderPath);
        }
        return scriptsRootFolderPath;
    }
}
