/*
 * Loads a CRL from a file and checks which certificates it lists and its issuer DN. It then saves
 * the CRL and reloads the copy to confirm the revoked entry survives.
 */
package gva.ideas;

import static org.junit.Assert.*;

import org.junit.Test;

public class CRLTest {

  @Test
  public void cargaGuardaYContieneCertificados() throws Exception {
    CRL lObjCRL = new CRL(Pki.ruta("ca.crl"));
    assertTrue(lObjCRL.contieneCert(Pki.cert("revocado")));
    assertFalse(lObjCRL.contieneCert(Pki.cert("usuario")));
    assertEquals("CN=CA Pruebas, OU=PKI, O=Generalitat, C=ES", lObjCRL.getDNEmisor());

    lObjCRL.guardarCRL(Pki.ruta("guardada.crl"));
    assertTrue(new CRL(Pki.ruta("guardada.crl")).contieneCert(Pki.cert("revocado")));
  }
}
