/*
 * Runs revocation and chain-validity checks against the LDAP directory, OCSP responder and TSA
 * that Servicios starts once per JVM, using the usuario, revocado and caducado certificates from
 * the Pki material.
 */
package gva.ideas;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Certificado.estaRevocado y esValido, y DatoPKI.comprobarFirma, contra el directorio y el OCSP. */
public class RevocacionTest {

  @BeforeClass
  public static void arrancar() throws Exception {
    Servicios.arrancar();
  }

  @Test
  public void revocacionPorOCSP() throws Exception {
    assertFalse(Pki.cert("usuario").estaRevocado());
    assertTrue(Pki.cert("revocado").estaRevocado());
  }

  @Test
  public void revocacionPorLasCRLsSinOCSP() throws Exception {
    // With OCSP stopped, estaRevocado must still give the right answer from the directory's CRLs;
    // the finally block restarts the responder so later tests in the same JVM still find it.
    Servicios.pararOCSP();
    try {
      assertFalse(Pki.cert("usuario").estaRevocado());
      assertTrue(Pki.cert("revocado").estaRevocado());
    } finally {
      Servicios.arrancarOCSP();
    }
  }

  @Test
  public void validezDeLaCadena() throws Exception {
    assertTrue(Pki.cert("usuario").esValido());
    assertFalse(Pki.cert("revocado").esValido());
    assertFalse(Pki.cert("caducado").esValido());
  }

  @Test
  public void firmaDeUnTitularValido() throws Exception {
    DatoPKI lObjDato = new DatoPKI(Pki.DATOS);
    assertTrue(lObjDato.comprobarFirma(lObjDato.firmar(Pki.p12("usuario")), Pki.cert("usuario")));
    assertFalse(lObjDato.comprobarFirma(new DatoPKI("otros".getBytes()).firmar(Pki.p12("usuario")), Pki.cert("usuario")));
    // A signature that matches the data still fails comprobarFirma when the signer's certificate
    // is revoked.
    assertFalse(lObjDato.comprobarFirma(lObjDato.firmar(Pki.p12("revocado")), Pki.cert("revocado")));
  }
}
