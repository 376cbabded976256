/*
 * Tests DispositivoPKI on a card module stub under the Pki directory with PIN 1234: opening from
 * configuration or from an explicit module path, reading the certificate, signing, decrypting,
 * wrong PINs and PIN changes. The card holds the usuario certificate for both signing and
 * encryption.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionDispositivoPKI;

import org.junit.Test;

/** DispositivoPKI con una tarjeta: el sustituto de IdeasCrypt (stubs/ideascrypt). */
public class TarjetaTest {

  private static final String PIN = "1234";

  @Test
  public void abreLaPrimeraTarjetaDeLaConfiguracionYFirma() throws Exception {
    // PKCS11_1 no existe; PKCS11_2 es la tarjeta
    DispositivoPKI lObjTarjeta = new DispositivoPKI(PIN);
    Certificado lObjCert = Pki.cert("usuario");
    assertEquals(DispositivoPKI.TIPO_PKCS11, lObjTarjeta.TIPO_DISPOSITIVO);
    assertEquals(lObjCert.toX509(), lObjTarjeta.getCertFirmaToX509());
    assertEquals(lObjCert.toX509(), lObjTarjeta.getCertCifradoToX509());
    assertArrayEquals(lObjCert.toDER(), lObjTarjeta.getCertToDER());
    lObjTarjeta.guardarCert(Pki.ruta("tarjeta.der"));
    assertArrayEquals(lObjCert.toDER(), Utilidades.cargarInformacion(Pki.ruta("tarjeta.der")));
    // The card gives no private key object and fails with code 19; signing goes through the device
    // instead.
    assertEquals(19, assertThrows(ExcepcionDispositivoPKI.class, lObjTarjeta::getClavePrivada).getCodigoError());

    DatoPKI lObjDato = new DatoPKI(Pki.DATOS);
    assertTrue(lObjDato.comprobarIntegridadFirma(lObjTarjeta.firmar(Pki.DATOS), lObjTarjeta.getCert()));
    assertTrue(lObjDato.componerMensajeFirmado(lObjTarjeta).comprobarIntegridadFirma());
    // cerrar returns 0 on a normal close.
    assertEquals(0, lObjTarjeta.cerrar());
  }

  @Test
  public void descifraUnMensajeParaSuCertificado() throws Exception {
    DispositivoPKI lObjTarjeta = new DispositivoPKI(Pki.ruta("tarjeta.dll"), PIN);
    MensajeCifrado lObjMensaje = new DatoPKI(Pki.DATOS).componerMensajeCifrado(lObjTarjeta.getCert());
    // A message encrypted to the card's own certificate is decrypted on the card back to the
    // original bytes.
    assertArrayEquals(Pki.DATOS, lObjMensaje.descifrar(lObjTarjeta));
    lObjTarjeta.cerrar();
  }

  @Test
  public void pinErroneo() {
    // Fallan las dos rutas: la excepción es la de la última
    assertEquals(8, assertThrows(ExcepcionDispositivoPKI.class, () -> new DispositivoPKI("0000")).getCodigoError());
    assertEquals(8, assertThrows(ExcepcionDispositivoPKI.class,
        () -> new DispositivoPKI(Pki.ruta("tarjeta.dll"), "0000")).getCodigoError());
  }

  @Test
  public void cambiaElPIN() throws Exception {
    // Works on a temporary copy of the module file, so the PIN change leaves tarjeta.dll unchanged
    // for the other tests.
    String lStrRuta = Pki.copia("tarjeta.dll", ".dll");
    DispositivoPKI lObjTarjeta = new DispositivoPKI(lStrRuta, PIN);
    // A wrong current PIN returns false rather than throwing.
    assertFalse(lObjTarjeta.cambiarPassword("0000", "4321"));
    assertTrue(lObjTarjeta.cambiarPassword(PIN, "4321"));
    // Un segundo cambio sobre la misma tarjeta abierta parte del PIN nuevo
    assertTrue(lObjTarjeta.cambiarPassword("4321", "5678"));
    lObjTarjeta.cerrar();
    // Reopening with 5678 succeeds and the original PIN now fails with code 8, so the change
    // persisted in the copy.
    new DispositivoPKI(lStrRuta, "5678").cerrar();
    assertEquals(8, assertThrows(ExcepcionDispositivoPKI.class, () -> new DispositivoPKI(lStrRuta, PIN)).getCodigoError());
  }
}
