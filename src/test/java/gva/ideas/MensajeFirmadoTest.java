/*
 * Tests MensajeFirmado in its XML and PKCS#7 forms. It covers XML round trips, detached PKCS#7
 * that needs the data set afterwards, and attached PKCS#7 made by the openssl command with one or
 * two signers. It also checks the error codes for absent data, an absent signature and more than
 * one certificate.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionMensaje;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

public class MensajeFirmadoTest {

  private MensajeFirmado firmado() throws Exception {
    return new DatoPKI(Pki.DATOS).componerMensajeFirmado(Pki.p12("usuario"));
  }

  /** PKCS#7 con el contenido en UTF-16LE dentro, firmado por openssl con los firmantes dados. */
  private String pkcs7Incluido(String... pStrFirmantes) throws Exception {
    // The signed content is UTF-16LE text, yet the test below expects getDatos to return the
    // original bytes.
    Utilidades.guardarInformacion(Pki.ruta("datos16.txt"),
        new String(Pki.DATOS).getBytes(StandardCharsets.UTF_16LE));
    Vector<String> lObjOrden = new Vector<>(java.util.List.of("openssl", "cms", "-sign", "-in", "datos16.txt",
        "-binary", "-nodetach", "-noattr", "-md", "sha1", "-outform", "DER", "-out", "incluido.p7"));
    for (String lStrFirmante : pStrFirmantes) {
      lObjOrden.addAll(java.util.List.of("-signer", lStrFirmante + ".pem", "-inkey", lStrFirmante + ".key"));
    }
    Pki.ejecutar(lObjOrden.toArray(new String[0]));
    // The DER output is returned as Base64, the form that cargarDeString and the PKCS#7 file
    // loader read.
    return Utilidades.BytestoBase64(Utilidades.cargarInformacion(Pki.ruta("incluido.p7")));
  }

  @Test
  public void guardaYCargaXML() throws Exception {
    MensajeFirmado lObjMensaje = firmado();
    lObjMensaje.guardarXML(Pki.ruta("firmado.xml"));

    MensajeFirmado lObjCargado = new MensajeFirmado();
    lObjCargado.cargarDeXML(Pki.ruta("firmado.xml"));
    assertArrayEquals(Pki.DATOS, lObjCargado.getDatos());
    assertArrayEquals(lObjMensaje.getFirma(), lObjCargado.getFirma());
    assertEquals(Pki.cert("usuario").getDN(), lObjCargado.getCertificado().getDN());
    assertTrue(lObjCargado.comprobarIntegridadFirma());
    // comprobarIntegridadFirmas gives one Boolean per signer; here there is a single entry.
    assertEquals(Boolean.TRUE, lObjCargado.comprobarIntegridadFirmas().get(0));

    lObjCargado.setDatos("otros".getBytes());
    // Changing the data after loading makes verification fail, so the check runs over the current
    // data.
    assertFalse(lObjCargado.comprobarIntegridadFirma());
  }

  @Test
  public void pkcs7SeparadoNecesitaLosDatos() throws Exception {
    MensajeFirmado lObjCargado = new MensajeFirmado();
    lObjCargado.cargarDeString(firmado().toPKCS7());
    // A detached PKCS#7 carries no content, so getDatos gives code 22 and getFirma gives code 20.
    // The certificate is still readable.
    assertEquals(22, assertThrows(ExcepcionMensaje.class, lObjCargado::getDatos).getCodigoError());
    assertEquals(20, assertThrows(ExcepcionMensaje.class, lObjCargado::getFirma).getCodigoError());
    assertEquals(Pki.cert("usuario").toX509(), lObjCargado.getCertificado().toX509());

    lObjCargado.setDatos(Pki.DATOS);
    assertTrue(lObjCargado.comprobarIntegridadFirma());
    lObjCargado.setDatos("otros".getBytes());
    assertFalse(lObjCargado.comprobarIntegridadFirma());
  }

  @Test
  public void pkcs7DesdeFicheroConContenidoUnicode() throws Exception {
    Utilidades.guardarInformacion(Pki.ruta("incluido.b64"), pkcs7Incluido("usuario").getBytes());
    MensajeFirmado lObjCargado = new MensajeFirmado();
    lObjCargado.cargarDePKCS7(Pki.ruta("incluido.b64"));
    assertArrayEquals(Pki.DATOS, lObjCargado.getDatos());
    assertEquals(Pki.cert("usuario").toX509(), lObjCargado.getCertificado().toX509());
    assertTrue(lObjCargado.comprobarIntegridadFirma());
  }

  @Test
  public void variosFirmantes() throws Exception {
    MensajeFirmado lObjCargado = new MensajeFirmado();
    lObjCargado.cargarDeString(pkcs7Incluido("usuario", "aplicacion"));
    // With two signers getCertificado refuses with code 21, while getCertificados returns both
    // certificates in signer order.
    assertEquals(21, assertThrows(ExcepcionMensaje.class, lObjCargado::getCertificado).getCodigoError());
    Vector lObjCerts = lObjCargado.getCertificados();
    assertEquals(2, lObjCerts.size());
    assertEquals(Pki.cert("usuario").toX509(), ((Certificado) lObjCerts.get(0)).toX509());
    assertEquals(Pki.cert("aplicacion").toX509(), ((Certificado) lObjCerts.get(1)).toX509());
    assertEquals(java.util.List.of(true, true), lObjCargado.comprobarIntegridadFirmas());

    lObjCargado.setDatos("otros".getBytes());
    // Each signature is checked against the new data on its own, so both results turn false.
    assertEquals(java.util.List.of(false, false), lObjCargado.comprobarIntegridadFirmas());
  }

  @Test
  public void sinCargar() {
    // Serialising before anything is loaded gives code 18.
    assertEquals(18, assertThrows(ExcepcionMensaje.class, () -> new MensajeFirmado().toPKCS7()).getCodigoError());
  }
}
