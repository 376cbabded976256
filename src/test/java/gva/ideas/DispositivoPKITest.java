/*
 * Tests DispositivoPKI opened from PKCS#12 files: certificate selection by key usage, signing with
 * the exposed private key, saving the certificate, error codes for a missing file or wrong
 * password, and password change.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionDispositivoPKI;

import java.security.Signature;

import org.junit.Test;

public class DispositivoPKITest {

  @Test
  public void abreUnP12YDaSusCertificadosYClave() throws Exception {
    DispositivoPKI lObjDisp = Pki.p12("usuario");
    Certificado lObjCert = Pki.cert("usuario");
    assertEquals(DispositivoPKI.TIPO_PKCS12, lObjDisp.TIPO_DISPOSITIVO);
    assertEquals(lObjCert.toX509(), lObjDisp.getCertFirmaToX509());
    // With a certificate allowing both uses, the signing, encryption and general certificates are
    // all the same one.
    assertEquals(lObjCert.toX509(), lObjDisp.getCertCifradoToX509());
    assertEquals(lObjCert.toX509(), lObjDisp.getCert().toX509());
    assertArrayEquals(lObjCert.toDER(), lObjDisp.getCertToDER());

    Signature lObjFirma = Signature.getInstance("SHA1withRSA");
    lObjFirma.initSign(lObjDisp.getClavePrivada());
    lObjFirma.update(Pki.DATOS);
    // A signature made directly with the JDK using the device's private key must verify through
    // DatoPKI with SHA1withRSA over the raw data.
    assertTrue(new DatoPKI(Pki.DATOS).comprobarIntegridadFirma(lObjFirma.sign(), lObjCert));

    lObjDisp.guardarCert(Pki.ruta("guardado-disp.der"));
    assertArrayEquals(lObjCert.toDER(), Utilidades.cargarInformacion(Pki.ruta("guardado-disp.der")));
    // Closing is expected to return 0.
    assertEquals(0, lObjDisp.cerrar());
  }

  @Test
  public void ficheroInexistenteYClaveErronea() {
    assertEquals(1, assertThrows(ExcepcionDispositivoPKI.class,
        () -> new DispositivoPKI(Pki.ruta("no-existe.p12"), Pki.CLAVE)).getCodigoError());
    // A wrong password gives code 8, while a missing file gives code 1.
    assertEquals(8, assertThrows(ExcepcionDispositivoPKI.class,
        () -> new DispositivoPKI(Pki.ruta("usuario.p12"), "mala")).getCodigoError());
  }

  @Test
  public void certificadoPorUsoDeClave() throws Exception {
    // El de aplicación sólo permite firma digital
    DispositivoPKI lObjDisp = Pki.p12("aplicacion");
    assertEquals(Pki.cert("aplicacion").toX509(), lObjDisp.getCertFirmaToX509());
    // A signature-only certificate gives code 5 when the encryption certificate is requested, and
    // code 18 on any decryption attempt.
    assertEquals(5, assertThrows(ExcepcionDispositivoPKI.class, lObjDisp::getCertCifradoToX509).getCodigoError());
    assertEquals(18, assertThrows(ExcepcionDispositivoPKI.class,
        () -> lObjDisp.descifrar(new byte[8], new byte[8], new byte[8])).getCodigoError());

    // Sin la extensión de uso de clave
    DispositivoPKI lObjSinUso = Pki.p12("sinuso");
    // Without the key usage extension no certificate is chosen: code 4 for signing, 5 for the
    // general certificate and 17 for signing data.
    assertEquals(4, assertThrows(ExcepcionDispositivoPKI.class, lObjSinUso::getCertFirmaToX509).getCodigoError());
    assertEquals(5, assertThrows(ExcepcionDispositivoPKI.class, lObjSinUso::getCertToX509).getCodigoError());
    assertEquals(17, assertThrows(ExcepcionDispositivoPKI.class, () -> lObjSinUso.firmar(Pki.DATOS)).getCodigoError());
  }

  @Test
  public void cambiaLaClaveDelP12() throws Exception {
    // Works on a copy, so the shared fixture keeps its original password.
    String lStrRuta = Pki.copia("usuario.p12", ".p12");
    DispositivoPKI lObjDisp = new DispositivoPKI(lStrRuta, Pki.CLAVE);
    // A wrong old password returns false without throwing. After a successful change the open
    // device keeps its key, and the file opens only with the new password; the old one gives code
    // 8.
    assertFalse(lObjDisp.cambiarPassword("mala", "nueva"));
    assertTrue(lObjDisp.cambiarPassword(Pki.CLAVE, "nueva"));
    assertNotNull(lObjDisp.getClavePrivada());
    assertNotNull(new DispositivoPKI(lStrRuta, "nueva").getClavePrivada());
    assertEquals(8, assertThrows(ExcepcionDispositivoPKI.class,
        () -> new DispositivoPKI(lStrRuta, Pki.CLAVE)).getCodigoError());
  }
}
