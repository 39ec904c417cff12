/*
 * Wraps a certificate issuer's `Principal` so that its `toString` is exactly the principal's name,
 * with nothing added.
 */
package de.zentevex.mqttfx.license;

import java.security.Principal;

/**
 * The issuer of a license certificate.
 */
public class IssuerPrincipal {

    private final Principal principal;

    private IssuerPrincipal(Principal principal) {
        this.principal = principal;
    }

    public static IssuerPrincipal of(Principal principal) {
        return new IssuerPrincipal(principal);
    }

    @Override
    public String toString() {
        return principal.getName();
    }
}
