package AltaVia;

import java.util.Vector;

/**
 * Parses a Kerberos krb5 configuration.
 */
class Krb5Config {
    public String       configText    = "";
    public String       defaultRealm  = "";
    public Vector<Krb5Realm>   realms        = new Vector<Krb5Realm>();
    /**
     * Flat list of pairs: a domain at an even index, its realm at the next index.
     */
    public Vector<String> domainRealms  = new Vector<String>();
    public Vector<Krb5CaPath>   capaths       = new Vector<Krb5CaPath>();
    public boolean      dnsLookupKdc  = false;

    /**
     * Loads the Kerberos configuration structure from the krb5 conf text.
     *
     * @param krb5ConfText  The krb5 conf.  If empty, the structure is left
     *                     reset.
     */
    public void load(String krb5ConfText) {
        // reset the structure
        reset();
        // Set after reset so the raw text is kept even if parsing below throws.
        configText = krb5ConfText;

        // nothing to parse
        if (StringUtils.isNullOrEmpty(krb5ConfText)) {
            return;
        }

        // Wipe out comments and stuff
        Vector<String> line_vec = readLines(krb5ConfText);

        String[] key_value;

        // First want to get the libdefaults section
        Vector<String> libdefaults_vec = getSection(line_vec, "libdefaults");

        for (int i = 0; i < libdefaults_vec.size(); i++) {
            key_value = parseLine(libdefaults_vec.get(i));

            if (StringUtils.equalsIgnoreCase(key_value[0], "default_realm"))
                defaultRealm = key_value[1];
            else if (StringUtils.equalsIgnoreCase(key_value[0], "dns_lookup_kdc"))
                dnsLookupKdc = key_value[1].equals("true") ? true : false;
        }

        Vector<String> realms_vec = getSection(line_vec, "realms");
        Krb5Realm   currentRealm = null;

        for (int i = 0; i < realms_vec.size(); i++) {
            String currentLine = realms_vec.get(i);

            //   If we point at the }, our realm is done
            if (currentLine.equals("}")) {
                currentRealm = null;
                continue;
            }

            key_value = parseLine(currentLine);

            // If the value is { then we have a new block
            if (StringUtils.equalsIgnoreCase(key_value[1], "{")) {
                currentRealm = new Krb5Realm();
                currentRealm.name = key_value[0];
                realms.add(currentRealm);
            } else if (StringUtils.equalsIgnoreCase(key_value[0], "default_domain"))
                currentRealm.defaultDomain = key_value[1];
            else if (StringUtils.equalsIgnoreCase(key_value[0], "kdc"))
                currentRealm.kdcs.add(key_value[1]);
            else if (StringUtils.equalsIgnoreCase(key_value[0], "admin_server"))
                currentRealm.adminServer = key_value[1];
        }

        // domain realm
        Vector<String> domain_realm_vec = getSection(line_vec, "domain_realm");

        for (int i = 0; i < domain_realm_vec.size(); i++) {
            key_value = parseLine(domain_realm_vec.get(i));
            // Domain and realm are added together so the pairs stay aligned.
            domainRealms.add(key_value[0]);
            domainRealms.add(key_value[1]);
        }


        // capaths
        Vector<String> capath_vec = getSection(line_vec, "capaths");
        Krb5CaPath    currentCapath = null;

        for (int i = 0; i < capath_vec.size(); i++) {
            String currentLine = capath_vec.get(i);

            //   If we point at the }, our block is done
            if (currentLine.equals("}")) {
                currentCapath = null;
                continue;
            }

            key_value = parseLine(currentLine);

            // If the value is { then we have a new block
            if (StringUtils.equalsIgnoreCase(key_value[1], "{")) {
                currentCapath = new Krb5CaPath();
                currentCapath.name = key_value[0];
                capaths.add(currentCapath);
            } else {
                // Each entry inside a block adds to both lists at the same index.
                currentCapath.serverRealms.add(key_value[0]);
                currentCapath.intermediateRealms.add(key_value[1]);
            }
        }

    }

    /**
     * Get the list of KDCs for the given realm
     *
     * @param  realmName The realm to get the KDCs for
     * @return The vector of KDCs for the given realm
     */
    public Vector<String> getKdcs(String realmName) {
        // Realm names match ignoring case. The stored vector itself is returned, so changes to it
        // alter this configuration. An unknown realm gives a new empty vector.
        for (int i = 0; i < realms.size(); i++) {
            if (StringUtils.equalsIgnoreCase(realmName, realms.get(i).name))
                return realms.get(i).kdcs;
        }

        return new Vector<String>();
    }

    /**
     * Get the Admin Server for the given realm
     * @param  realmName The realm to get the admin Server for
     * @return The admin server for the given realm
     */
    public String  getAdminServer(String realmName) {
        for (int i = 0; i < realms.size(); i++) {
            if (StringUtils.equalsIgnoreCase(realmName, realms.get(i).name))
                return realms.get(i).adminServer;
        }

        return "";
    }

    /**
     * Reset the krb5Conf structure
     */
    public void reset() {
        configText        = "";
        defaultRealm      = "";
        realms.clear();
        domainRealms.clear();
        capaths.clear();
        dnsLookupKdc      = false;
    }

    /**
     * Break a configContent string into lines
     */
    private Vector<String> readLines(String krb5ConfText) {
        byte[] octets = null;
        String contents = null;

        try {
            octets = HeaderUtil.toBytes(krb5ConfText);
        } catch(Exception e) {
            throw new JoseException(e);
        }

        contents = HeaderUtil.toText(octets);
        // CRLF is replaced before lone CR, so "\r\n" becomes one line break, not two.
        contents = contents.replace("\r\n", "\n");
        contents = contents.replace("\r", "\n");

        String[] lines = StringUtils.split(contents, "\n", true, false);

        String  currentLine = null;
        Vector<String> returnVector  = new Vector<String>();

        for (int i = 0; i < lines.length; i++) {
            currentLine = lines[i].trim();

            // Lines that are blank or start with ';' or '#' after trimming are dropped as
            // comments.
            if (currentLine.startsWith(";") || currentLine.startsWith("#")
                        || currentLine.length() == 0)
                ;

            else
                returnVector.add(currentLine);
        }

        return returnVector;
    }

    /**
     * Given the krb5 conf file broken into lines and the section name, this
     * returns a vector of lines in that section.  It does not return the
     * begin section or end section tags.
     */
    private Vector<String> getSection(Vector<String> krb5ConfLines, String section) {
        String            currentLine;
        Vector<String>    returnVector = new Vector<String>();
        boolean             inSection    = false;

        for (int i = 0; i < krb5ConfLines.size(); i++) {
            currentLine = krb5ConfLines.get(i);

            if (currentLine.startsWith("[")) {
                if (inSection)
                    return returnVector;

                // Headers must match exactly and are case-sensitive; "[ realms ]" does not select
                // "realms".
                inSection = currentLine.equals("[" + section + "]");

                if (inSection)
                    continue;
            }

            if (inSection)
                returnVector.add(currentLine);
        }

        return returnVector;
    }

    /**
     * Parse out a line of configuration into a key value pair
     */
    private String[] parseLine(String currentLine) {
        char[] delim = {' ', '\t'};
        // Splits at the first '=', so a value may itself contain '='.
        int    eq_pos = currentLine.indexOf("=");

        if (eq_pos < 0)
            throw new JoseException(202, "Invalid Krb5 config file: " + currentLine);

        String[]  k_v = new String[2];

        k_v[0] = StringUtils.trim(currentLine.substring(0, eq_pos), delim);
        k_v[1] = StringUtils.trim(currentLine.substring(eq_pos + 1), delim);

        // they can even put comments afterwards
        for (int i = 0; i < k_v[1].length(); i++)
            if (k_v[1].charAt(i) == '#' || k_v[1].charAt(i) == ';') {
                k_v[1] = StringUtils.trim(k_v[1].substring(0, i), delim);
                break;
            }

        return k_v;
    }
}
