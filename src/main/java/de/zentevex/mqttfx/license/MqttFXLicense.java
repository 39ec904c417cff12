/*
 * Wraps an X.509 certificate parsed from text and reads the license facts from it. Validity dates
 * come from the certificate's notBefore and notAfter. The licence type, email address and company
 * come from the subject name. The status is decided only by how many whole days remain until
 * notAfter.
 */
package de.zentevex.mqttfx.license;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public class MqttFXLicense {
  private final X509Certificate licenseCertificate;
  private final String certString;

  private MqttFXLicense( final String certString ) throws CertificateException {
    // The stored string is trimmed, but the certificate is parsed from the argument exactly as it
    // was passed in.
    this.certString = certString.trim();
    this.licenseCertificate = createLicenseCertificate( certString );
  }

  public static MqttFXLicense of( final String certString ) throws CertificateException {
    return new MqttFXLicense( certString );
  }

  public IssuerPrincipal getIssuerPrincipal() {
    return IssuerPrincipal.of( getLicenseCertificate().getIssuerDN() );
  }

  public SubjectPrincipal getSubjectPrincipal() {
    return SubjectPrincipal.of( getLicenseCertificate().getSubjectDN() );
  }

  public X509Certificate getLicenseCertificate() {
    return licenseCertificate;
  }

  public LocalDateTime validUntil() {
    // The Date is converted to local time in the JVM's default zone, so the result shifts with
    // that zone.
    return getLicenseCertificate().getNotAfter().toInstant().atZone( ZoneId.systemDefault() ).toLocalDateTime();
  }

  public LocalDateTime validFrom() {
    return getLicenseCertificate().getNotBefore().toInstant().atZone( ZoneId.systemDefault() ).toLocalDateTime();
  }

  public boolean isValid() {
    // Because daysRemaining truncates, the licence counts as invalid once less than one full day
    // is left, even before the exact expiry.
    return daysRemaining() > 0;
  }

  public long daysRemaining() {
    // DAYS.between counts whole days and truncates. With 47 hours left it returns 1, and with 23
    // hours left it returns 0. It is negative once notAfter has passed.
    return ChronoUnit.DAYS.between( LocalDateTime.now(), validUntil() );
  }

  public String getCertString() {
    return certString;
  }

  private X509Certificate createLicenseCertificate( final String certString ) throws CertificateException {
    final CertificateFactory certFactory = CertificateFactory.getInstance( "X.509" );
    // getBytes uses the platform default charset, and the factory accepts PEM or DER bytes for
    // X.509.
    final ByteArrayInputStream bytes = new ByteArrayInputStream( certString.getBytes() );
    final X509Certificate certificate = (X509Certificate) certFactory.generateCertificate( bytes );
    return certificate;
  }

  public String getLicenseType() {
    // The licence type is the subject's common name.
    return getSubjectPrincipal().getCN();
  }

  public String getEmailAddress() {
    return getSubjectPrincipal().getEmailAddress();
  }

  public String getCompany() {
    return getSubjectPrincipal().getOrganisation();
  }

  public String getStatusString() {
    if( isValid() ) {
      return "REGISTERED COPY";
    } else {
      return "UNREGISTERED COPY";
    }
  }

}
