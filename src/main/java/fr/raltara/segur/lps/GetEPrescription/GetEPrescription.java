/*
 * Holds the static codePorteur and the isCPS switch; isCPS always returns false, whatever
 * codePorteur holds.
 */
package fr.raltara.segur.lps.GetEPrescription;

/**
 * CPS state of the e-prescription client, which AssertionPSHandler also reads. That client is not
 * part of this program, so its CPS mode stays off and its carrier code empty.
 */
public class GetEPrescription {

    public static String codePorteur = "";

    public static boolean isCPS() {
        return false;
    }
}
