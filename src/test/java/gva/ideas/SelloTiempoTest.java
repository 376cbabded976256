/*
 * Exercises SelloTiempo against the TSA stub that Servicios starts. It stamps through
 * DatoPKI.sellar or SelloTiempo.sellar, validates against the stamped data, round-trips through a
 * DER file and bytes, rejects an altered token and accepts a reply without Content-Length. Codes
 * 5, 6 and 2 cover an empty stamp, an unreachable TSA and a missing file.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionSelloTiempo;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelloTiempoTest {

  @BeforeClass
  public static void arrancar() throws Exception {
    Servicios.arrancar();
  }

  @Test
  public void sellaEnLaTSAPorDefectoYSeExportaYCarga() throws Exception {
    DatoPKI lObjDato = new DatoPKI(Pki.DATOS);
    SelloTiempo lObjSello = lObjDato.sellar();
    assertTrue(lObjDato.validarSelloTiempo(lObjSello));
    assertFalse(new DatoPKI("otros".getBytes()).validarSelloTiempo(lObjSello));
    // The time starts with fourteen digits; the assertion message shows the actual value on
    // failure.
    assertTrue(lObjSello.getTiempo(), lObjSello.getTiempo().matches("\\d{14}.*"));
    // The stamp's embedded TSA certificate must equal the tsa certificate from the Pki material.
    assertEquals(Pki.cert("tsa").toX509(), lObjSello.getCertificadoTSA().toX509());

    lObjSello.guardar(Pki.ruta("sello.der"));
    SelloTiempo lObjDesdeFichero = new SelloTiempo(Pki.ruta("sello.der"));
    SelloTiempo lObjDesdeBytes = new SelloTiempo(lObjSello.toDER());
    for (SelloTiempo lObjCargado : new SelloTiempo[] {lObjDesdeFichero, lObjDesdeBytes}) {
      assertEquals(lObjSello.getTiempo(), lObjCargado.getTiempo());
      assertTrue(lObjCargado.validar(Pki.DATOS));
    }
  }

  @Test
  public void selloAlteradoNoValida() throws Exception {
    SelloTiempo lObjSello = new DatoPKI(Pki.DATOS).sellar();
    // Se cambia el año de la hora del sello: la huella de los datos sigue siendo la misma
    byte[] lBytSello = lObjSello.toDER();
    // The bytes are read as ISO-8859-1, so each byte maps to one char and the string index is also
    // the byte index of the first time digit.
    int lIntPos = new String(lBytSello, "ISO-8859-1").indexOf(lObjSello.getTiempo().substring(0, 14));
    lBytSello[lIntPos] = (byte) '1';
    assertFalse(new SelloTiempo(lBytSello).validar(Pki.DATOS));
  }

  @Test
  public void respuestaSinLongitud() throws Exception {
    // Reenvía la petición a la TSA y devuelve su respuesta troceada, sin Content-Length
    HttpServer lObjServidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    lObjServidor.createContext("/", lObjPeticion -> {
      // Each request is relayed to the real TSA with the time-stamp query content type, and the
      // reply bytes are passed back unchanged.
      HttpURLConnection lObjTSA = (HttpURLConnection) new URL("http://127.0.0.1:" + Servicios.PUERTO_TSA).openConnection();
      lObjTSA.setDoOutput(true);
      lObjTSA.setRequestProperty("Content-Type", "application/timestamp-query");
      lObjTSA.getOutputStream().write(lObjPeticion.getRequestBody().readAllBytes());
      byte[] lBytRespuesta = lObjTSA.getInputStream().readAllBytes();
      lObjPeticion.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
      // A length of 0 makes the JDK HttpServer send a chunked body.
      lObjPeticion.sendResponseHeaders(200, 0);
      lObjPeticion.getResponseBody().write(lBytRespuesta);
      lObjPeticion.close();
    });
    lObjServidor.start();
    try {
      SelloTiempo lObjSello = new SelloTiempo();
      // The address is host:port with no scheme; sellaEnUnaURLDada shows that a full http URL is
      // accepted too.
      lObjSello.sellar(Pki.DATOS, "127.0.0.1:" + lObjServidor.getAddress().getPort());
      assertTrue(lObjSello.validar(Pki.DATOS));
    } finally {
      lObjServidor.stop(0);
    }
  }

  @Test
  public void sellaEnUnaURLDada() throws Exception {
    SelloTiempo lObjSello = new SelloTiempo();
    lObjSello.sellar(Pki.DATOS, "127.0.0.1:" + Servicios.PUERTO_TSA);
    assertTrue(lObjSello.validar(Pki.DATOS));
    assertTrue(new DatoPKI(Pki.DATOS).sellar("http://127.0.0.1:" + Servicios.PUERTO_TSA).validar(Pki.DATOS));
  }

  @Test
  public void sinCargarOSinTSA() {
    // A SelloTiempo that was never stamped or loaded fails with code 5 both on export and on
    // certificate access.
    assertEquals(5, assertThrows(ExcepcionSelloTiempo.class, () -> new SelloTiempo().toDER()).getCodigoError());
    assertEquals(5, assertThrows(ExcepcionSelloTiempo.class, () -> new SelloTiempo().getCertificadoTSA()).getCodigoError());
    assertEquals(6, assertThrows(ExcepcionSelloTiempo.class,
        () -> new SelloTiempo().sellar(Pki.DATOS, "127.0.0.1:1")).getCodigoError());
    assertEquals(2, assertThrows(ExcepcionSelloTiempo.class,
        () -> new SelloTiempo(Pki.ruta("no-existe.der"))).getCodigoError());
  }
}
