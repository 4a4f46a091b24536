package com.evdevel.util;

/**
 * A set of system-related utilities.
 */
public class SystemInfo {
    private static final int OS_UNKNOWN = -1;
    private static final int OS_WINDOWS_LEGACY = 0;

    private static final int OS_MAC = 1;
    private static final int OS_LINUX = 2;
    private static final int OS_WINDOWS_VISTA = 3;
    private static final int OS_OTHER = 4;

    public static final String UNKNOWN = "Unknown";
    private static int osType = OS_UNKNOWN;
    private static String osVersion = UNKNOWN;
    private static String osName = UNKNOWN;
    private static String osArch = UNKNOWN;
    private static String javaVersion = UNKNOWN;
    private static float osVersionNumber = 0; // Unknown at this moment, will be set during OS detect

    private static float javaSpecVersion = -1f; // Unknown at this moment, will be set when first required

    public static boolean isWindows() {
        if (osType == OS_UNKNOWN) {
            osType = detectOs();
        }

        // Unrecognized OS names report false here, because detectOs falls back to
        // OS_OTHER.
        return OS_WINDOWS_LEGACY == osType || isWindowsVista(); // Windows Vista is also a Windows OS
    }

    /** Combo boxes get a 22-pixel spacer for their height on Windows, where controls are sized to 22 pixels. */
    public static boolean needsComboSpacer() {
        return isWindows();
    }

    /** True when the JGoodies Plastic look and feel is on the class path. */
    public static boolean isJgoodies() {
        try {
            Class.forName("com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isMac() {
        if (osType == OS_UNKNOWN) {
            osType = detectOs();
        }

        return OS_MAC == osType;
    }

    public static boolean isLinux() {
        if (osType == OS_UNKNOWN) {
            osType = detectOs();
        }

        return OS_LINUX == osType;
    }

    public static boolean isWindowsVista() {
        if (osType == OS_UNKNOWN) {
            osType = detectOs();
        }

        return OS_WINDOWS_VISTA == osType;
    }

    public static String getOsVersion() {
        if (osVersion.equals(UNKNOWN)) {
            // Each value is read once from system properties and then cached for later calls.
            osVersion = System.getProperty("os.version");
        }
        return osVersion;
    }

    public static String getOsName() {
        if (osName.equals(UNKNOWN)) {
            osName = System.getProperty("os.name");
        }
        return osName;
    }

    public static String getOsArch() {
        if (osArch.equals(UNKNOWN)) {
            osArch = System.getProperty("os.arch");
        }
        return osArch;
    }

    public static String getJavaVersion() {
        if (javaVersion.equals(UNKNOWN)) {
            javaVersion = System.getProperty("java.version");
        }
        return javaVersion;
    }

    /**
     * Also sets osVersionNumber as a side effect. Until an is* method has run, version checks
     * compare against 0.
     */
    private static int detectOs() {
        // First, parse the OS version
        osVersionNumber = parseOsVersion();

        String theOsName = System.getProperty("os.name").toUpperCase();
        // The default for OS names that match none of the prefixes below.
        int os = OS_OTHER;

        if ( theOsName.startsWith("WIN") ) {
            if ( isOsVersionAtLeast(6.0f) ) // Windows Vistas are reported as version 6
                os = OS_WINDOWS_VISTA;
            else
                os = OS_WINDOWS_LEGACY;
        } else if ( theOsName.startsWith("MAC OS") ) {
            os = OS_MAC;
        } else if ( theOsName.startsWith("LINUX") ) {
            os = OS_LINUX;
        }

        return os;
    }

    private static float parseOsVersion() {
        // A very basic method that works only of the version string started with a float
        String osVersionString = System.getProperty("os.version");

        float version = 0.0f;

        try {
            // Works only when the whole string parses, for example "6.1". A value such as
            // "10.15.7" throws and becomes 0.
            version = Float.parseFloat(osVersionString);
        } catch (Exception e) {
            // The value was malformed, return an "Unknown" state
            version = 0f;
        }

        return version;
    }

    private static void loadJavaSpecVersion() {
        // A very basic method that works only of the version string started with a float
        String javaSpecVersionString = System.getProperty("java.specification.version");

        try {
            // Example: "1.8" parses to 1.8 and "11" to 11.0, and both count as 1.6 or later.
            // Malformed input is treated as 1.5.
            javaSpecVersion = Float.parseFloat(javaSpecVersionString);
        } catch (Exception e) {
            // The value was malformed, return a predefined version
            javaSpecVersion = 1.5f;
        }
    }

    public static boolean isJava15() {
        // -1 marks "not loaded yet", so the property is read at most once.
        if (javaSpecVersion == -1) {
            // Not an actual value, the method wasn't called yet
            loadJavaSpecVersion();
        }

        return javaSpecVersion == 1.5f;
    }

    public static boolean isJava16OrLater() {
        if (javaSpecVersion == -1) {
            // Not an actual value, the method wasn't called yet
            loadJavaSpecVersion();
        }

        return javaSpecVersion >= 1.6f;
    }

    public static boolean isOsVersionAtLeast(float theVersion) {
        // true when the detected OS version is at least theVersion
        return theVersion <= osVersionNumber;
    }

    public static boolean isJavaAtLeast(float majorVersion) {
        if (javaSpecVersion == -1) {
            // Not an actual value, the method wasn't called yet
            loadJavaSpecVersion();
        }

        return javaSpecVersion >= majorVersion;
    }

    private SystemInfo() {
        // This is a utility class, disable instantiation
    }
}
