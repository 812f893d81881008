/*
 * Holds license terms and checks them against the running server. The key constructor decrypts the
 * key with LicenseEncrypter and splits it on ';' into nine fields in fixed order: company, server
 * ID, type, comma-separated plugins, yyyy-MM-dd expiry date, three booleans, and a line-count
 * limit. encrypt() joins the same fields in the same order, so the two must change together.
 * checkAll and checkFromVsCode run the private checks one after another and stop at the first
 * failure with a LicenseCheckerException.
 */
package com.briratec.sonar.plugins.linty.license;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class License {

    /**
     * One pattern both parses and prints expiry dates, so a key produced by encrypt() reads back
     * to the same day.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final Logger LOG = LoggerFactory.getLogger(License.class);

    private final String company;
    private final String serverID;
    private final String type;
    private final String[] plugins;
    private final Date expirationDate;
    private final boolean bugFinder;
    private final boolean support;
    private final boolean vsCode;
    private final long ncloc;

    /**
     * Always throws; LicenseChecker calls it when no key is configured, so a missing key surfaces
     * as the same exception type as a bad one.
     */
    public License() throws LicenseCheckerException {
        throw new LicenseCheckerException("Linty license not found.");
    }

    public License(String encryptedLicenseKey) throws LicenseCheckerException {
        // Any failure, such as bad Base64, wrong padding, fewer than nine fields or an unparsable
        // date or number, is reported as an invalid license.
        try {
            String decryptedLicense = new LicenseEncrypter().decrypt(encryptedLicenseKey);
            String[] splitDecryptedLicense = decryptedLicense.split(";");
            company = splitDecryptedLicense[0];
            serverID = splitDecryptedLicense[1];
            type = splitDecryptedLicense[2];
            plugins = splitDecryptedLicense[3].split(",");
            expirationDate = DATE_FORMAT.parse(splitDecryptedLicense[4]);
            // parseBoolean never fails; any text other than "true" in any letter case yields
            // false.
            bugFinder = Boolean.parseBoolean(splitDecryptedLicense[5]);
            support = Boolean.parseBoolean(splitDecryptedLicense[6]);
            vsCode = Boolean.parseBoolean(splitDecryptedLicense[7]);
            // Fields after index 8 are ignored.
            ncloc = Long.parseLong(splitDecryptedLicense[8]);
        } catch (Exception e) {
            throw new LicenseCheckerException("Linty license is invalid.");
        }
    }

    /**
     * Does the same conversions as the key constructor but from separate strings; a malformed date
     * or count, or a null plugin list, becomes an invalid-license error.
     */
    public License(String company, String serverID, String type, String plugins, String expirationDate, String bugFinder, String support, String vsCode, String ncloc)
        throws LicenseCheckerException {
        try {
            this.company = company;
            this.serverID = serverID;
            this.type = type;
            this.plugins = plugins.split(",");
            this.expirationDate = DATE_FORMAT.parse(expirationDate);
            this.bugFinder = Boolean.parseBoolean(bugFinder);
            this.support = Boolean.parseBoolean(support);
            this.vsCode = Boolean.parseBoolean(vsCode);
            this.ncloc = Long.parseLong(ncloc);
        } catch (Exception e) {
            throw new LicenseCheckerException("Linty license is invalid.");
        }
    }

    public String company() {
        return company;
    }

    public String serverID() {
        return serverID;
    }

    public String type() {
        return type;
    }

    /**
     * Returns the field's own array, so edits by a caller change what checkPlugin later accepts.
     */
    public String[] plugins() {
        return plugins;
    }

    public Date expirationDate() {
        return expirationDate;
    }

    public boolean bugFinder() {
        return bugFinder;
    }

    public boolean support() {
        return support;
    }

    public boolean vsCode() {
        return vsCode;
    }

    public long ncloc() {
        return ncloc;
    }

    /**
     * Order matters: a server ID mismatch is reported even when the license has also expired, and
     * the remaining-lines log only appears once the server, expiry and plugin checks pass.
     */
    public void checkAll(@Nullable String actualServerID, long actualNcloc, String actualPlugin, boolean activeBugFinderRules) throws LicenseCheckerException {
        checkServerID(actualServerID);
        checkExpirationDate();
        checkPlugin(actualPlugin);
        checkNcloc(actualNcloc);
        checkBugFinder(activeBugFinderRules);
    }

    /**
     * Unlike checkAll, it skips the line-count and bug-finder checks and needs the vsCode flag
     * instead.
     */
    public void checkFromVsCode(String actualServerID, String actualPlugin) throws LicenseCheckerException {
        checkServerID(actualServerID);
        checkExpirationDate();
        checkPlugin(actualPlugin);
        checkVsCode();
    }

    /**
     * Fields must not contain ';', and plugin names must not contain ',', or decrypting the result
     * shifts every later field.
     */
    public String encrypt() throws Exception {
        String licenseKey = String.join(";",
            List.of(
                company,
                serverID,
                type,
                String.join(",", plugins),
                DATE_FORMAT.format(expirationDate),
                String.valueOf(bugFinder),
                String.valueOf(support),
                String.valueOf(vsCode),
                String.valueOf(ncloc)));
        return new LicenseEncrypter().encrypt(licenseKey);
    }

    private void checkServerID(@Nullable String actualServerID) throws LicenseCheckerException {
        if (actualServerID == null) {
            throw new LicenseCheckerException("SonarQube Server ID could not be found.");
        }

        // The comparison is exact and case-sensitive.
        if (!actualServerID.equals(serverID)) {
            throw new LicenseCheckerException("SonarQube Server ID does not match license Server ID.\nActual: " + actualServerID + "\nExpected: " + serverID);
        }
    }

    private void checkExpirationDate() throws LicenseCheckerException {
        Date now = new Date();

        // The date was parsed as midnight local time, so a key for a given day fails from just
        // after the start of that day.
        if (now.after(expirationDate)) {
            throw new LicenseCheckerException("Linty license has expired since " + DATE_FORMAT.format(expirationDate) + ".");
        }
    }

    private void checkPlugin(String plugin) throws LicenseCheckerException {
        // Plugin names must match exactly, case included.
        if (Arrays.stream(plugins).noneMatch(p -> p.equals(plugin))) {
            throw new LicenseCheckerException("sonar-" + plugin + "-plugin is installed but your Linty license does not allow its usage.");
        }
    }

    private void checkNcloc(long actualNcloc) throws LicenseCheckerException {
        // Equal counts pass: with a limit of 1000, 1000 lines logs 0 remaining, while 1001 throws.
        if (actualNcloc > ncloc) {
            throw new LicenseCheckerException("Too many lines of code have already been analyzed on your SonarQube platform.\nCurrent: " + actualNcloc + "\nMaximum: " + ncloc);
        }
        LOG.info("Remaining number of lines of code: " + (ncloc - actualNcloc));
    }

    private void checkBugFinder(boolean activeBugFinderRules) throws LicenseCheckerException {
        // Fails only when such rules are active and the license lacks the flag; inactive rules
        // always pass.
        if (activeBugFinderRules && !bugFinder) {
            throw new LicenseCheckerException("Bug Finder rules are active but your Linty license does not allow its usage.");
        }
    }

    private void checkVsCode() throws LicenseCheckerException {
        if (!vsCode) {
            throw new LicenseCheckerException("Your Linty license does not allow usage from VS Code.");
        }
    }

}
