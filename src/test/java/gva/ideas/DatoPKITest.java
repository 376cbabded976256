/*
 * Tests DatoPKI: raw signing with a .p12 and verification against certificates, rejection of empty
 * input, building signed and encrypted messages, and hash computation.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionDatoPKI;

import java.io.File;
import java.security.MessageDigest;

import org.junit.Test;

public class DatoPKITest {

  @Test
  public void firmaConUnP12YVerifica() throws Exception {
    DatoPKI lObjDato = new DatoPKI(Pki.DATOS);
    byte[] lBytFirma = lObjDato.firmar(Pki.p12("usuario"));
    // Verification succeeds with the signer's certificate, with or without a policy file. It fails
    // when either the data or the certificate differs.
    assertTrue(lObjDato.comprobarIntegridadFirma(lBytFirma, Pki.cert("usuario")));
    assertTrue(lObjDato.comprobarIntegridadFirma(lBytFirma, Pki.cert("usuario"), "politica.xml"));
    assertFalse(new DatoPKI("otros datos".getBytes()).comprobarIntegridadFirma(lBytFirma, Pki.cert("usuario")));
    assertFalse(lObjDato.comprobarIntegridadFirma(lBytFirma, Pki.cert("aplicacion")));
  }

  @Test
  public void datosVaciosDesdeBytesOFichero() throws Exception {
    // Empty input gives code 26 whether it is passed as bytes or as an empty file.
    assertEquals(26, assertThrows(ExcepcionDatoPKI.class, () -> new DatoPKI(new byte[0])).getCodigoError());
    File lObjVacio = new File(Pki.ruta("vacio.txt"));
    lObjVacio.createNewFile();
    assertEquals(26, assertThrows(ExcepcionDatoPKI.class, () -> new DatoPKI(lObjVacio.getPath())).getCodigoError());
    Utilidades.guardarInformacion(Pki.ruta("datos.txt"), Pki.DATOS);
    assertArrayEquals(Pki.DATOS, new DatoPKI(Pki.ruta("datos.txt")).getDatoPKI());
  }

  @Test
  public void componeMensajesFirmadoYCifrado() throws Exception {
    DatoPKI lObjDato = new DatoPKI(Pki.DATOS);
    MensajeFirmado lObjFirmado = lObjDato.componerMensajeFirmado(Pki.p12("usuario"));
    assertTrue(lObjFirmado.comprobarIntegridadFirma());
    // The signed message carries the original bytes, and the encrypted message decrypts back to
    // them with the matching .p12.
    assertArrayEquals(Pki.DATOS, lObjFirmado.getDatos());

    MensajeCifrado lObjCifrado = lObjDato.componerMensajeCifrado(Pki.cert("usuario"));
    assertArrayEquals(Pki.DATOS, lObjCifrado.descifrar(Pki.p12("usuario")));
  }

  @Test
  public void destinatarioSinCifradoDeDatos() {
    // Code 27 is raised both for a certificate limited to digital signature and for one with no
    // key usage extension.
    assertEquals(27, assertThrows(ExcepcionDatoPKI.class,
        () -> new DatoPKI(Pki.DATOS).componerMensajeCifrado(Pki.cert("aplicacion"))).getCodigoError());
    assertEquals(27, assertThrows(ExcepcionDatoPKI.class,
        () -> new DatoPKI(Pki.DATOS).componerMensajeCifrado(Pki.cert("sinuso"))).getCodigoError());
  }

  @Test
  public void huellas() throws Exception {
    byte[] lBytSHA1 = MessageDigest.getInstance("SHA1").digest(Pki.DATOS);
    assertArrayEquals(lBytSHA1, new DatoPKI(Pki.DATOS).getSHA1Hash());
    // getHash with the certificate gives the SHA-1 digest, matching its sha1WithRSA algorithm,
    // whether the certificate object was built by the library or by the JDK.
    assertArrayEquals(lBytSHA1, new DatoPKI(Pki.DATOS).getHash(Pki.cert("usuario")));
    // El JDK nombra el algoritmo "SHA1withRSA"
    assertArrayEquals(lBytSHA1, new DatoPKI(Pki.DATOS).getHash(Pki.certJDK("usuario")));
  }
}
