/*
 * Static helpers that read the JVM's os.name and os.arch properties to choose the PKCS#11 library
 * file for the running platform.
 */
package fr.raltara.segur.util;

import org.apache.log4j.Logger;

public final class SystemUtil {

    private static Logger log = Logger.getLogger(SystemUtil.class);

    private SystemUtil() {
        super();
        // Throwing from the private constructor blocks instantiation even through reflection.
        throw new UnsupportedOperationException("Cette classe utilitaire ne doit pas être instanciée.");
    }

    public static boolean is64Bit() {
        String arch = System.getProperty("os.arch");
        log.debug("Type d'architecture processeur: " + arch);
        // Any os.arch containing 64, such as amd64 or aarch64, counts as 64-bit, and a missing
        // property yields false.
        return (arch != null) && (arch.contains("64"));
    }

    public static OperatingSystem getOperatingSystem() {
        // Lower-casing lets the substring checks match names such as "Windows 10" or "Mac OS X".
        String osName = System.getProperty("os.name").toLowerCase();
        log.debug("Système d'exploitation: " + osName);

        if (osName.contains("win")) {
            return OperatingSystem.WINDOWS;
        } else if (osName.contains("mac")) {
            return OperatingSystem.MACOS;
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            return OperatingSystem.LINUX;
        }

        return OperatingSystem.AUTRE;
    }

    public static String getLibraryPath() {

        OperatingSystem os = getOperatingSystem();
        switch (os) {
        case WINDOWS:
            // A 64-bit os.arch selects the 64-bit library in System32; otherwise the 32-bit
            // library in SysWOW64 is used.
            return is64Bit() ? "C:/Windows/System32/cps3_pkcs11_w64.dll" : "C:/Windows/SysWOW64/cps3_pkcs11_w32.dll";
        case MACOS:
            return "/usr/local/lib/libcps3_pkcs11_osx.dylib";
        default:
            // LINUX and AUTRE both reach this branch, so only Windows and macOS get a library
            // path.
            throw new UnsupportedOperationException("Système d'exploitation non supporté pour cette bibliothèque.");
        }
    }

}
