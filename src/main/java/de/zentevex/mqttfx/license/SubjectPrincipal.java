package de.zentevex.mqttfx.license;

import java.security.Principal;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The subject of a license certificate: whom the license is for.
 */
public class SubjectPrincipal {

    private final LdapName name;

    private SubjectPrincipal(Principal principal) {
        try {
            this.name = new LdapName(principal.getName());
        } catch (InvalidNameException ex) {
            throw new IllegalArgumentException("Not a distinguished name: " + principal.getName(), ex);
        }
    }

    public static SubjectPrincipal of(Principal principal) {
        return new SubjectPrincipal(principal);
    }

    public String getCN() {
        return part("CN");
    }

    public String getEmailAddress() {
        return part("EMAILADDRESS");
    }

    public String getOrganisation() {
        return part("O");
    }

    /**
     * The value of the first part of the name with the given type, or "" when there is none.
     */
    private String part(String type) {
        return name.getRdns().stream()
                .filter(rdn -> rdn.getType().equalsIgnoreCase(type))
                .map(Rdn::getValue)
                .map(String::valueOf)
                .findFirst()
                .orElse("");
    }
}
