/*
 * Builds a validation-authority token by hand and checks that TokenAutoridadValidacion loads and
 * validates it. token puts the user's PKCS#7 signature, the OCSP single response for that user and
 * a fresh time stamp into one multipart, signs it as S/MIME with the aplicacion key and serialises
 * the whole mail. construir runs once after Servicios starts and keeps the usuario token both in
 * gBytToken and in token.eml for the tests.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionTokenAutoridadValidacion;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tokens de una autoridad de validación construidos como los lee la clase: un S/MIME firmado por la
 * autoridad cuyo contenido tiene la firma PKCS#7 del usuario, una respuesta OCSP simple y un sello
 * de tiempo.
 */
public class TokenAutoridadValidacionTest {

  /**
   * The usuario token, shared by all tests and built once because building it stamps at the TSA.
   */
  private static byte[] gBytToken;

  /** El token para los datos de prueba firmados por el titular indicado. */
  private static byte[] token(String pStrTitular) throws Exception {
    String lStrPKCS7 = new DatoPKI(Pki.DATOS).componerMensajeFirmado(Pki.p12(pStrTitular)).toPKCS7();
    OCSP lObjOCSP = new OCSP(Pki.cert(pStrTitular), Pki.cert("ca"));
    // getSingleResponse reads the OCSP object's aObjBasicOCSPResponse field, and the result goes
    // through Utilidades.fromDER to give the bytes stored in the token.
    byte[] lBytOCSP = Utilidades.fromDER(lObjOCSP.getSingleResponse(lObjOCSP.aObjBasicOCSPResponse));
    byte[] lBytSello = new DatoPKI(Pki.DATOS).sellar().toDER();

    MimeMultipart lObjContenido = new MimeMultipart();
    // The PKCS#7 text goes in as 7bit because toPKCS7 gives a string, while the binary OCSP and
    // stamp parts use base64; this part order is what the class reads.
    lObjContenido.addBodyPart(parte(lStrPKCS7.getBytes(), "7bit"));
    lObjContenido.addBodyPart(parte(lBytOCSP, "base64"));
    lObjContenido.addBodyPart(parte(lBytSello, "base64"));
    MimeBodyPart lObjFirmado = new MimeBodyPart();
    lObjFirmado.setContent(lObjContenido);

    DispositivoPKI lObjAutoridad = Pki.p12("aplicacion");
    SMIMESignedGenerator lObjGenerador = new SMIMESignedGenerator();
    // The authority signs with SHA-1 and attaches its own certificate, which
    // getCertificadoAutoridadValidacion later returns.
    lObjGenerador.addSigner(lObjAutoridad.getClavePrivada(), lObjAutoridad.getCertFirmaToX509(),
        SMIMESignedGenerator.DIGEST_SHA1);
    lObjGenerador.addCertificatesAndCRLs(CertStore.getInstance("Collection",
        new CollectionCertStoreParameters(List.of(lObjAutoridad.getCertFirmaToX509())), "BC"));
    MimeMessage lObjToken = new MimeMessage((javax.mail.Session) null);
    lObjToken.setContent(lObjGenerador.generate(lObjFirmado, "BC"));
    // saveChanges sets the headers before writeTo serialises the full signed mail.
    lObjToken.saveChanges();
    ByteArrayOutputStream lObjSalida = new ByteArrayOutputStream();
    lObjToken.writeTo(lObjSalida);
    return lObjSalida.toByteArray();
  }

  private static MimeBodyPart parte(byte[] pBytContenido, String pStrCodificacion) throws Exception {
    MimeBodyPart lObjParte = new MimeBodyPart();
    lObjParte.setDataHandler(new DataHandler(new ByteArrayDataSource(pBytContenido, "application/octet-stream")));
    // Setting the header explicitly overrides the encoding JavaMail would otherwise choose.
    lObjParte.setHeader("Content-Transfer-Encoding", pStrCodificacion);
    return lObjParte;
  }

  @BeforeClass
  public static void construir() throws Exception {
    Servicios.arrancar();
    gBytToken = token("usuario");
    Utilidades.guardarInformacion(Pki.ruta("token.eml"), gBytToken);
  }

  @Test
  public void cargaYValidaElToken() throws Exception {
    TokenAutoridadValidacion lObjToken = new TokenAutoridadValidacion(Pki.ruta("token.eml"));
    assertTrue(lObjToken.validar());
    assertTrue(lObjToken.validar(gBytToken));
    assertTrue(lObjToken.validar(Pki.ruta("token.eml")));
    assertEquals(Pki.cert("aplicacion").toX509(), lObjToken.getCertificadoAutoridadValidacion().toX509());

    // Se altera un carácter del contenido firmado (la firma del usuario en Base64)
    String lStrToken = new String(gBytToken);
    // Takes the character 40 places past the first "MII" and swaps it between 'A' and 'B' so it
    // always changes: an 'A' becomes 'B', and anything else becomes 'A'.
    int lIntPos = lStrToken.indexOf("MII");
    byte[] lBytAlterado = gBytToken.clone();
    lBytAlterado[lIntPos + 40] = (byte) (lBytAlterado[lIntPos + 40] == 'A' ? 'B' : 'A');
    // The object loaded from the file still rejects the altered bytes, so validar(byte[]) checks
    // the bytes it is given, not those loaded at construction.
    assertFalse(lObjToken.validar(lBytAlterado));
  }

  @Test
  public void firmaYCertificadoDelUsuario() throws Exception {
    TokenAutoridadValidacion lObjToken = new TokenAutoridadValidacion(gBytToken);
    assertTrue(lObjToken.comprobarIntegridadFirmaUsuario(Pki.DATOS));
    assertFalse(lObjToken.comprobarIntegridadFirmaUsuario("otros".getBytes()));
    assertEquals(Pki.cert("usuario").toX509(), lObjToken.getCertificadoUsuario().toX509());
  }

  @Test
  public void estadoOCSPySelloDeTiempo() throws Exception {
    TokenAutoridadValidacion lObjToken = new TokenAutoridadValidacion(gBytToken);
    assertEquals(OCSP.ESTADO_VALIDO, lObjToken.comprobarTokenOCSP());
    // A token built for the revoked holder reports ESTADO_REVOCADO from its embedded OCSP
    // response.
    assertEquals(OCSP.ESTADO_REVOCADO, new TokenAutoridadValidacion(token("revocado")).comprobarTokenOCSP());
    assertTrue(lObjToken.getHoraSelloTiempo().matches("\\d{14}.*"));
    assertEquals(Pki.cert("tsa").toX509(), lObjToken.getCertificadoTSA().toX509());
  }

  @Test
  public void ficheroOBytesQueNoSonUnToken() {
    // A missing file gives code 1, and bytes that are not a token give code 2.
    assertEquals(1, assertThrows(ExcepcionTokenAutoridadValidacion.class,
        () -> new TokenAutoridadValidacion(Pki.ruta("no-existe.eml"))).getCodigoError());
    assertEquals(2, assertThrows(ExcepcionTokenAutoridadValidacion.class,
        () -> new TokenAutoridadValidacion("no es un token".getBytes())).getCodigoError());
  }
}
