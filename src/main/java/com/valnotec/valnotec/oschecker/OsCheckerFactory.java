package com.valnotec.valnotec.oschecker;

import com.valnotec.valnotec.OsChecker;

/**
 * Picks the checker for the host that OsChecker.detectOS names.
 */
public class OsCheckerFactory {

    public static OsCheckerStrategy getOsChecker() {
        return switch (OsChecker.detectOS()) {
            case WINDOWS -> new WindowsOsChecker();
            case MAC -> new MacOsChecker();
            case LINUX -> new LinuxOsChecker();
        };
    }
}
