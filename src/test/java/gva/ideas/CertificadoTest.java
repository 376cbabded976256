/*
 * Tests Certificado on fixture certificates: holder and issuer fields, fingerprint and DER round
 * trip, validity period, self-signature and issuer checks. It also checks the error codes a getter
 * throws when the certificate lacks its data. Certificates built by the library and by the JDK
 * factory (Pki.certJDK) are both checked, because a mismatched signature surfaces differently for
 * each.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionCertificado;

import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CertificadoTest {

  @Test
  public void cargaDesdeFicheroYBytesConLosDatosDelTitular() throws Exception {
    Certificado lObjCert = Pki.cert("usuario");
    byte[] lBytDER = Utilidades.cargarInformacion(Pki.ruta("usuario.der"));
    // Loading from a path and loading from the raw DER bytes must give equal X.509 objects.
    assertEquals(lObjCert.toX509(), new Certificado(lBytDER).toX509());
    assertEquals("CN=Juan Garcia Lopez, OU=Ciudadanos, O=Generalitat, C=ES", lObjCert.getDN());
    assertEquals("CN=CA Pruebas, OU=PKI, O=Generalitat, C=ES", lObjCert.getCADN());
    assertEquals("Juan Garcia Lopez", lObjCert.getCommonName());
    assertEquals("Ciudadanos", lObjCert.getOrganizationalUnit());
    assertEquals("Generalitat", lObjCert.getOrganization());
    assertEquals("ES", lObjCert.getCountry());
    assertEquals("1001", lObjCert.getNumeroSerie());
    assertEquals("1.2.840.113549.1.1.5", lObjCert.getIDAlgoritmoFirma());
    // The expected fingerprint is computed independently here as the upper-case hex SHA-1 of the
    // DER file bytes.
    assertEquals(new String(Hex.encode(MessageDigest.getInstance("SHA1").digest(lBytDER))).toUpperCase(),
        lObjCert.getFingerPrint());
    assertEquals("juan@ejemplo.es", lObjCert.getEmail());
    assertEquals("12345678Z", lObjCert.getNIF());
    assertEquals("12345678Z", lObjCert.getDNI());
    assertEquals("Juan", lObjCert.getNombre());
    assertEquals("Garcia", lObjCert.getApellido1());
    assertEquals("Lopez", lObjCert.getApellido2());
    // getApellidos joins the two surnames with a single space.
    assertEquals("Garcia Lopez", lObjCert.getApellidos());
    assertFalse(lObjCert.esCertificadoDeAplicacion());
    assertArrayEquals(lBytDER, lObjCert.toDER());
  }

  @Test
  public void certificadoDeAplicacionNoDaNIF() throws Exception {
    Certificado lObjCert = Pki.cert("aplicacion");
    assertTrue(lObjCert.esCertificadoDeAplicacion());
    // An application certificate has no NIF, so getNIF throws with code 10 instead of returning a
    // value.
    assertEquals(10, assertThrows(ExcepcionCertificado.class, lObjCert::getNIF).getCodigoError());
  }

  @Test
  public void ficheroInexistente() {
    // The constructor reports a missing file as ExcepcionCertificado code 1.
    assertEquals(1, assertThrows(ExcepcionCertificado.class,
        () -> new Certificado(Pki.ruta("no-existe.der"))).getCodigoError());
  }

  @Test
  public void guardaEnFormatoDER() throws Exception {
    String lStrRuta = Pki.ruta("guardado.der");
    Pki.cert("usuario").guardarEnFormatoDER(lStrRuta);
    // Saving must write back exactly the original DER bytes.
    assertArrayEquals(Utilidades.cargarInformacion(Pki.ruta("usuario.der")), Utilidades.cargarInformacion(lStrRuta));
  }

  @Test
  public void periodoDeValidez() throws Exception {
    assertEquals(Certificado.VALIDO, Pki.cert("usuario").comprobarPeriodoValidezCertificado());
    assertEquals("CERTIFICADO VALIDO", Pki.cert("usuario").comprobarPeriodoValidez());
    assertEquals(Certificado.CADUCADO, Pki.cert("caducado").comprobarPeriodoValidezCertificado());
    assertEquals("CERTIFICADO CADUCADO", Pki.cert("caducado").comprobarPeriodoValidez());
  }

  @Test
  public void autofirmadoYEmisor() throws Exception {
    Certificado lObjCA = Pki.cert("ca");
    Certificado lObjUsuario = Pki.cert("usuario");
    assertTrue(lObjCA.estaAutoFirmado());
    assertFalse(lObjUsuario.estaAutoFirmado());
    // comprobarEmisor accepts the issuer as a Certificado, as DER bytes or as a file path, and all
    // three forms must agree.
    assertTrue(lObjUsuario.comprobarEmisor(lObjCA));
    assertTrue(lObjUsuario.comprobarEmisor(lObjCA.toDER()));
    assertTrue(lObjUsuario.comprobarEmisor(Pki.ruta("ca.der")));
    assertFalse(lObjUsuario.comprobarEmisor(Pki.cert("aplicacion")));

    // Con el certificado de la factoría del JDK una firma que no corresponde da SignatureException
    Certificado lObjJDK = Pki.certJDK("usuario");
    assertFalse(lObjJDK.estaAutoFirmado());
    assertTrue(lObjJDK.comprobarEmisor(lObjCA));
    // A certificate not signed by the given one gives false here too, without letting the
    // exception escape.
    assertFalse(lObjJDK.comprobarEmisor(Pki.cert("aplicacion")));
  }

  @Test
  public void sinPoliticasNiNombreAlternativo() throws Exception {
    Certificado lObjTSA = Pki.cert("tsa");
    assertFalse(lObjTSA.esCertificadoDeAplicacion());
    // The TSA certificate is not an application certificate, yet it has no NIF (code 11) and no
    // e-mail (code 6). Its missing surname comes back as a single space.
    assertEquals(11, assertThrows(ExcepcionCertificado.class, lObjTSA::getNIF).getCodigoError());
    assertEquals(6, assertThrows(ExcepcionCertificado.class, lObjTSA::getEmail).getCodigoError());
    assertEquals(" ", lObjTSA.getApellido1());
  }
}
