/*
 * Builds a Mensaje from data, a raw signature and the signer's DER certificate, and round trips it
 * through XML. The reloaded copy must verify, while the same signature over other data must not.
 */
package gva.ideas;

import static org.junit.Assert.*;

import org.junit.Test;

public class MensajeTest {

  @Test
  public void construyeGuardaCargaYVerifica() throws Exception {
    byte[] lBytFirma = new DatoPKI(Pki.DATOS).firmar(Pki.p12("usuario"));
    Mensaje lObjMensaje = new Mensaje(Pki.DATOS, lBytFirma, Pki.cert("usuario").toDER());
    lObjMensaje.guardarXML(Pki.ruta("mensaje.xml"));

    Mensaje lObjCargado = new Mensaje(Pki.ruta("mensaje.xml"));
    assertArrayEquals(Pki.DATOS, lObjCargado.getDatos());
    assertArrayEquals(lBytFirma, lObjCargado.getFirma());
    assertEquals(Pki.cert("usuario").getDN(), lObjCargado.getCertificado().getDN());
    assertTrue(lObjCargado.comprobarIntegridadFirma());

    assertFalse(new Mensaje("otros".getBytes(), lBytFirma, Pki.cert("usuario").toDER()).comprobarIntegridadFirma());
  }
}
