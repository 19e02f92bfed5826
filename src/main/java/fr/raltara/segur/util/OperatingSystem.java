/*
 * Four constants in this order, so ordinal() runs from WINDOWS at 0 to AUTRE at 3.
 */
package fr.raltara.segur.util;

/**
 * Operating systems that SystemUtil tells apart.
 */
public enum OperatingSystem {
    WINDOWS, MACOS, LINUX, AUTRE
}
