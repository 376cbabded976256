/*
 * Tests OCSP queries against the responder from Servicios and against short-lived local
 * responders. It covers valid and revoked status, which responder signatures are accepted, the
 * text for each request status, and failures from a wrong issuer or an unreachable URL. Network
 * and signature errors surface in the constructor, which is where the query is made.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionOCSP;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.bouncycastle.ocsp.OCSPReq;

import org.junit.BeforeClass;
import org.junit.Test;

public class OCSPTest {

  @BeforeClass
  public static void arrancar() throws Exception {
    Servicios.arrancar();
  }

  @Test
  public void certificadoValido() throws Exception {
    OCSP lObjOCSP = new OCSP(Pki.cert("usuario"), Pki.cert("ca"));
    assertEquals(OCSP.PETICION_CORRECTA, lObjOCSP.comprobarEstadoPeticion());
    assertEquals("CORRECTA", lObjOCSP.comprobarPeticion());
    assertTrue(lObjOCSP.esRespuestaOcspBasica());
    assertEquals(OCSP.ESTADO_VALIDO, lObjOCSP.comprobarEstadoCertificado());
    assertEquals("VALIDO", lObjOCSP.comprobarCertificado());
  }

  @Test
  public void certificadoRevocadoEnUnaURLDada() throws Exception {
    OCSP lObjOCSP = new OCSP(Pki.cert("revocado"), Pki.cert("ca"), "http://127.0.0.1:" + Servicios.PUERTO_OCSP);
    assertEquals(OCSP.ESTADO_REVOCADO, lObjOCSP.comprobarEstadoCertificado());
    assertEquals("REVOCADO", lObjOCSP.comprobarCertificado());
  }

  @Test
  public void soloSeCreeALaACOASuRespondedorDelegado() throws Exception {
    // Two extra responders on fixed ports: one signs with the delegated responder certificate, the
    // other with the holder's own key.
    Process lObjDelegado = Servicios.arrancarOCSP(8889, "respondedor");
    // El titular no es la AC ni tiene un certificado de la AC para firmar respuestas OCSP
    Process lObjTitular = Servicios.arrancarOCSP(8890, "usuario");
    try {
      assertEquals(OCSP.ESTADO_VALIDO,
          new OCSP(Pki.cert("usuario"), Pki.cert("ca"), "http://127.0.0.1:8889").comprobarEstadoCertificado());
      // A response signed by the holder is rejected at construction with code 1.
      assertEquals(1, assertThrows(ExcepcionOCSP.class,
          () -> new OCSP(Pki.cert("usuario"), Pki.cert("ca"), "http://127.0.0.1:8890")).getCodigoError());
    } finally {
      // Both processes are destroyed even when an assertion fails, which frees the fixed ports.
      lObjDelegado.destroy();
      lObjTitular.destroy();
    }
  }

  /**
   * Holds the request bytes captured by the handler, so the last test can parse them after the
   * server has stopped.
   */
  private static byte[] gBytPeticion;

  /** Respuesta OCSP sin respuesta básica, sólo con el estado de la petición (OCSPResponseStatus). */
  private OCSP respuestaConEstado(int pIntEstado) throws Exception {
    HttpServer lObjServidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    lObjServidor.createContext("/", lObjPeticion -> {
      gBytPeticion = lObjPeticion.getRequestBody().readAllBytes();
      // The reply has no basic response, and its last byte is the status under test.
      byte[] lBytRespuesta = {0x30, 0x03, 0x0a, 0x01, (byte) pIntEstado};
      lObjPeticion.getResponseHeaders().set("Content-Type", "application/ocsp-response");
      lObjPeticion.sendResponseHeaders(200, lBytRespuesta.length);
      lObjPeticion.getResponseBody().write(lBytRespuesta);
      lObjPeticion.close();
    });
    lObjServidor.start();
    try {
      // The server is stopped right after construction, so the whole exchange must finish inside
      // the constructor.
      return new OCSP(Pki.cert("usuario"), Pki.cert("ca"), "http://127.0.0.1:" + lObjServidor.getAddress().getPort());
    } finally {
      lObjServidor.stop(0);
    }
  }

  @Test
  public void textoDeCadaEstadoDeLaPeticion() throws Exception {
    // Index i is the status value sent, so the array order must follow the status numbers 0 to 6.
    String[] lStrTextos = {"CORRECTA", "CONFIRMACION DE PETICION RECIBIDA INCORRECTAMENTE", "ERROR INTERNO",
        "INTENTAR MAS TARDE", "ESTADO DESCONOCIDO", "SE DEBE FIRMAR LA PETICION", "NO AUTORIZADA"};
    for (int i = 0; i < lStrTextos.length; i++) {
      OCSP lObjOCSP = respuestaConEstado(i);
      assertEquals(i, lObjOCSP.comprobarEstadoPeticion());
      assertEquals(lStrTextos[i], lObjOCSP.comprobarPeticion());
      // Without a basic response the certificate status stays NO_ESTABLECIDO.
      assertEquals(OCSP.NO_ESTABLECIDO, lObjOCSP.comprobarEstadoCertificado());
    }
    // La petición es de la versión v1
    assertEquals(1, new OCSPReq(gBytPeticion).getVersion());
  }

  @Test
  public void emisorQueNoCorrespondeORespondedorCaido() {
    assertThrows(ExcepcionOCSP.class, () -> new OCSP(Pki.cert("usuario"), Pki.cert("tsa")));
    // An issuer that does not match, or port 1 with nothing listening, must both raise
    // ExcepcionOCSP.
    assertThrows(ExcepcionOCSP.class, () -> new OCSP(Pki.cert("usuario"), Pki.cert("ca"), "http://127.0.0.1:1"));
  }
}
