/*
 * Checks that Krb5Config parses sections, realm blocks, comments and CRLF endings, and that a
 * second load drops earlier values. Also checks that KerberosLogger forwards lines to a callback
 * until it is detached.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Kerberos: parse a krb5.conf, and send log lines to a logger. */
class KerberosTest {

    @Test
    void parsesKrb5Conf() {
        Krb5Config conf = new Krb5Config();
        conf.load("# test\n[libdefaults]\n default_realm = EXAMPLE.COM\n dns_lookup_kdc = true\n\n[realms]\n EXAMPLE.COM = {\n"
            + "  kdc = kdc1:88\n  kdc = kdc2 ; backup\n  admin_server = kdc1\n }\n\n[domain_realm]\r\n .example.com = EXAMPLE.COM\n");
        assertEquals("EXAMPLE.COM", conf.defaultRealm);
        assertTrue(conf.dnsLookupKdc);
        // getKdcs accepts "example.com" for the EXAMPLE.COM realm. The trailing "; backup" is cut
        // from the second kdc.
        assertEquals(Arrays.asList("kdc1:88", "kdc2"), conf.getKdcs("example.com"));
        assertEquals("kdc1", conf.getAdminServer("EXAMPLE.COM"));
        // domainRealms is a flat list, key then realm. The CRLF after the section header is
        // accepted.
        assertEquals(Arrays.asList(".example.com", "EXAMPLE.COM"), conf.domainRealms);
        // A new load resets all state: dns_lookup_kdc falls back to false and the realm's kdcs are
        // gone.
        conf.load("[libdefaults]\n default_realm = OTHER.ORG\n");
        assertFalse(conf.dnsLookupKdc);
        assertTrue(conf.getKdcs("EXAMPLE.COM").isEmpty());
    }

    @Test
    void sendsLogLinesToTheLogger() {
        List<String> lines = new ArrayList<>();
        KerberosLogger log = new KerberosLogger(null, null, (level, message, category) -> lines.add(level + " " + category + " " + message));
        log.logMessage(2, "AS-REQ sent", "client");
        log.logDirection(1, "to KDC");
        log.detachLogger();
        log.logMessage(2, "lost", "client");
        // Lines show the level, category "Kerberos" and a "[Kerberos]" prefix. The caller's
        // "client" does not appear, logDirection logs at 3, and nothing arrives after
        // detachLogger.
        assertEquals(Arrays.asList("2 Kerberos [Kerberos] AS-REQ sent", "3 Kerberos [Kerberos] Direction: 1, Description: to KDC"), lines);
    }
}
