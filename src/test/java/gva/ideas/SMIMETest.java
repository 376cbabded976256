/*
 * Builds S/MIME mails with SMIME, sends them through an authenticated GreenMail SMTP server
 * created fresh for each test, then reads what arrived and checks headers, parts, signatures and
 * encryption with BouncyCastle and with openssl. Most tests compose a one-recipient mail through
 * correo, call firmar, cifrar or firmarCifrar, then enviar, and inspect the single message
 * recibido returns. descifrar and comprobarFirma peel the envelope and the signature layers in
 * that order. The openssl check writes smime.eml and smime.txt under the Pki directory.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionSMIME;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SMIME entregando en un servidor SMTP GreenMail en 127.0.0.1:25, con autenticación. */
public class SMIMETest {

  /**
   * Sender address, also registered as the GreenMail user whose login cuenta and clave match the
   * credentials every SMIME here is given.
   */
  private static final String ORIGEN = "juan@ejemplo.es";
  private GreenMail aObjServidor;

  /**
   * A new server per test keeps getReceivedMessages limited to what that test sent, which the
   * count checks depend on.
   */
  @Before
  public void arrancar() {
    aObjServidor = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    aObjServidor.setUser(ORIGEN, "cuenta", "clave");
    aObjServidor.start();
  }

  @After
  public void parar() {
    aObjServidor.stop();
  }

  private SMIME correo(String pStrTexto, String pStrDestino) throws Exception {
    SMIME lObjCorreo = new SMIME("127.0.0.1", "cuenta", "clave", ORIGEN);
    lObjCorreo.setAsunto("Asunto de prueba");
    lObjCorreo.setMensaje(pStrTexto);
    lObjCorreo.addTO(pStrDestino);
    return lObjCorreo;
  }

  private MimeMessage recibido() {
    MimeMessage[] lObjRecibidos = aObjServidor.getReceivedMessages();
    // Exactly one delivery is expected, since the mails checked through this helper have a single
    // recipient.
    assertEquals(1, lObjRecibidos.length);
    return lObjRecibidos[0];
  }

  /** Comprueba la firma con BouncyCastle y con openssl, y devuelve la parte firmada. */
  private MimeBodyPart comprobarFirma(MimeMultipart pObjFirmado, X509Certificate pObjCert) throws Exception {
    SMIMESigned lObjFirmado = new SMIMESigned(pObjFirmado);
    // Only the first signer is verified, against the certificate the caller passes.
    SignerInformation lObjFirmante = (SignerInformation) lObjFirmado.getSignerInfos().getSigners().iterator().next();
    assertTrue(lObjFirmante.verify(pObjCert, "BC"));

    // Wraps the multipart in a session-less message and calls saveChanges so writeTo emits the
    // MIME headers openssl needs to parse the file.
    MimeMessage lObjMensaje = new MimeMessage((javax.mail.Session) null);
    lObjMensaje.setContent(pObjFirmado);
    lObjMensaje.saveChanges();
    try (FileOutputStream lObjSalida = new FileOutputStream(Pki.ruta("smime.eml"))) {
      lObjMensaje.writeTo(lObjSalida);
    }
    // La firma con clave privada (la de SMIMESignedGenerator) no lleva el certificado: se da aparte
    Pki.ejecutar("openssl", "smime", "-verify", "-in", "smime.eml", "-CAfile", "ca.pem", "-certfile", "usuario.pem",
        "-out", "smime.txt");
    return lObjFirmado.getContent();
  }

  @Test
  public void componeYEnviaConAnexosYDestinatarios() throws Exception {
    Utilidades.guardarInformacion(Pki.ruta("anexo.txt"), Pki.DATOS);
    SMIME lObjCorreo = new SMIME("127.0.0.1", "cuenta", "clave", ORIGEN, "Juan Garcia");
    lObjCorreo.setAsunto("Asunto de prueba");
    // Un anexo antes del cuerpo y otro después
    lObjCorreo.addAnexo(Pki.ruta("anexo.txt"));
    lObjCorreo.setMensaje("Hola");
    // A missing attachment file fails with code 9 and adds nothing, as the final count of three
    // parts shows.
    assertEquals(9, assertThrows(ExcepcionSMIME.class, () -> lObjCorreo.addAnexo(Pki.ruta("no-existe.txt"))).getCodigoError());
    lObjCorreo.addAnexo(Pki.ruta("anexo.txt"));
    // Body type 7 is rejected with code 10; the next call replaces the plain body with HTML.
    assertEquals(10, assertThrows(ExcepcionSMIME.class, () -> lObjCorreo.setMensaje("Hola", 7)).getCodigoError());
    lObjCorreo.setMensaje("<b>Hola</b>", SMIME.TIPO_HTML);
    lObjCorreo.addTO("ana@ejemplo.es");
    lObjCorreo.addCC("luis@ejemplo.es");
    lObjCorreo.addBCC("eva@ejemplo.es");
    // GreenMail stores one message per recipient, so the TO, CC and BCC addresses give three
    // copies.
    assertTrue(lObjCorreo.enviar());

    MimeMessage[] lObjRecibidos = aObjServidor.getReceivedMessages();
    assertEquals(3, lObjRecibidos.length);
    MimeMessage lObjRecibido = lObjRecibidos[0];
    assertEquals("Asunto de prueba", lObjRecibido.getSubject());
    assertEquals(new InternetAddress(ORIGEN, "Juan Garcia"), lObjRecibido.getFrom()[0]);
    assertEquals("ana@ejemplo.es", lObjRecibido.getRecipients(Message.RecipientType.TO)[0].toString());
    assertEquals("luis@ejemplo.es", lObjRecibido.getRecipients(Message.RecipientType.CC)[0].toString());
    // The BCC address receives a copy but is not listed in the headers.
    assertNull(lObjRecibido.getRecipients(Message.RecipientType.BCC));
    MimeMultipart lObjPartes = (MimeMultipart) lObjRecibido.getContent();
    // The HTML body comes first even though one attachment was added before it, followed by both
    // attachments.
    assertEquals(3, lObjPartes.getCount());
    assertTrue(lObjPartes.getBodyPart(0).isMimeType("text/html"));
    assertEquals("<b>Hola</b>", lObjPartes.getBodyPart(0).getContent());
    for (int i = 1; i < 3; i++) {
      assertEquals("anexo.txt", lObjPartes.getBodyPart(i).getFileName());
      assertArrayEquals(Pki.DATOS, lObjPartes.getBodyPart(i).getInputStream().readAllBytes());
    }
  }

  @Test
  public void firmaConUnP12() throws Exception {
    SMIME lObjCorreo = correo("Hola firmado", "ana@ejemplo.es");
    assertTrue(lObjCorreo.firmar(Pki.p12("usuario")));
    lObjCorreo.enviar();
    // The received content is the multipart/signed body, verified against the usuario certificate.
    MimeBodyPart lObjParte = comprobarFirma((MimeMultipart) recibido().getContent(), Pki.cert("usuario").toX509());
    assertEquals("Hola firmado", lObjParte.getContent());
  }

  @Test
  public void firmaConUnaTarjeta() throws Exception {
    SMIME lObjCorreo = correo("Hola desde la tarjeta", "ana@ejemplo.es");
    // Opens the card through its module path and PIN; it is closed after firmar and before enviar,
    // so the signature is already in the mail when it is sent.
    DispositivoPKI lObjTarjeta = new DispositivoPKI(Pki.ruta("tarjeta.dll"), "1234");
    assertTrue(lObjCorreo.firmar(lObjTarjeta));
    lObjTarjeta.cerrar();
    lObjCorreo.enviar();
    MimeBodyPart lObjParte = comprobarFirma((MimeMultipart) recibido().getContent(), Pki.cert("usuario").toX509());
    assertEquals("Hola desde la tarjeta", lObjParte.getContent());
  }

  /** Descifra el correo recibido con la clave del titular. */
  private MimeBodyPart descifrar(MimeMessage pObjRecibido) throws Exception {
    SMIMEEnveloped lObjSobre = new SMIMEEnveloped(pObjRecibido);
    // Only the first recipient info is tried, with the usuario private key.
    Iterator lObjIt = lObjSobre.getRecipientInfos().getRecipients().iterator();
    RecipientInformation lObjDestinatario = (RecipientInformation) lObjIt.next();
    return SMIMEUtil.toMimeBodyPart(lObjDestinatario.getContent(Pki.p12("usuario").getClavePrivada(), "BC"));
  }

  @Test
  public void cifraParaLosDestinatarios() throws Exception {
    SMIME lObjCorreo = correo("Hola", ORIGEN);
    lObjCorreo.setMensaje("<b>Hola cifrado</b>", SMIME.TIPO_HTML);
    // Encrypted for two certificates, while the mail's only recipient is ORIGEN.
    assertTrue(lObjCorreo.cifrar(new Certificado[] {Pki.cert("usuario"), Pki.cert("aplicacion")}));
    lObjCorreo.enviar();
    MimeBodyPart lObjParte = descifrar(recibido());
    assertTrue(lObjParte.isMimeType("text/html"));
    assertEquals("<b>Hola cifrado</b>", lObjParte.getContent());

    SMIME lObjSinCert = correo("Hola", ORIGEN);
    lObjSinCert.addTO("otro@ejemplo.es");
    // With two recipients and only one certificate, cifrar fails with code 11.
    assertEquals(11, assertThrows(ExcepcionSMIME.class,
        () -> lObjSinCert.cifrar(new Certificado[] {Pki.cert("usuario")})).getCodigoError());
  }

  @Test
  public void firmaYCifra() throws Exception {
    SMIME lObjCorreo = correo("Hola firmado y cifrado", ORIGEN);
    // After descifrar the content is a multipart/signed part, so the signing happens inside the
    // encryption.
    assertTrue(lObjCorreo.firmarCifrar(Pki.p12("usuario"), new Certificado[] {Pki.cert("usuario")}));
    lObjCorreo.enviar();
    MimeBodyPart lObjFirmado = descifrar(recibido());
    MimeBodyPart lObjParte = comprobarFirma((MimeMultipart) lObjFirmado.getContent(), Pki.cert("usuario").toX509());
    assertEquals("Hola firmado y cifrado", lObjParte.getContent());
  }

  @Test
  public void sinServidor() throws Exception {
    // Stopping GreenMail first makes enviar fail with code 7; the @After stop then runs on an
    // already stopped server.
    aObjServidor.stop();
    assertEquals(7, assertThrows(ExcepcionSMIME.class, () -> correo("Hola", ORIGEN).enviar()).getCodigoError());
  }
}
