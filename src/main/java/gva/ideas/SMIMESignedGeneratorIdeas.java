package gva.ideas;

import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionPKI;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.util.CRLFOutputStream;

/**
 * Generador de mensajes S/MIME firmados (multipart/signed). Firma con una clave privada, como
 * SMIMESignedGenerator, o con un DispositivoPKI cuya clave privada no puede salir del dispositivo
 * (tarjeta): en ese caso la firma PKCS#7 separada, sin atributos firmados, la compone
 * MensajeFirmado a partir de la firma que devuelve el dispositivo.
 */
public class SMIMESignedGeneratorIdeas extends SMIMESignedGenerator {

  // Dispositivo con el que se firma cuando la clave privada no se puede extraer
  private DispositivoPKI aObjDispositivoPKI = null;

  /**
   * Añade como firmante el dispositivo indicado. La firma PKCS#7 que compone MensajeFirmado
   * declara los algoritmos ALGORITMO_RSA y ALGORITMO_SHA1 de la configuración, así que sólo se
   * admiten esos (como SMIMESignedGenerator, con IllegalArgumentException).
   * @param pObjDispositivoPKI dispositivo que firma
   * @param pStrAlgoritmoCifrado OID del algoritmo de cifrado
   * @param pStrAlgoritmoHuella OID del algoritmo de huella
   * @exception ExcepcionUtilidades si no se puede leer la configuración
   * @exception ExcepcionPoliticaPKI la que declaran las operaciones de firma del dispositivo
   * @exception ExcepcionDispositivoPKI si el dispositivo no tiene certificado de firma
   */
  public void addSigner(DispositivoPKI pObjDispositivoPKI, String pStrAlgoritmoCifrado, String pStrAlgoritmoHuella)
    throws ExcepcionUtilidades, ExcepcionPoliticaPKI, ExcepcionDispositivoPKI {
    if (!pStrAlgoritmoCifrado.equals(Utilidades.obtenerValorPropiedad("ALGORITMO_RSA"))
        || !pStrAlgoritmoHuella.equals(Utilidades.obtenerValorPropiedad("ALGORITMO_SHA1"))) {
      throw new IllegalArgumentException("Algoritmos no admitidos por el dispositivo: "
          + pStrAlgoritmoCifrado + ", " + pStrAlgoritmoHuella);
    }
    // Comprueba ya que el dispositivo tiene certificado de firma
    pObjDispositivoPKI.getCertFirmaToX509();
    aObjDispositivoPKI = pObjDispositivoPKI;
  }

  /**
   * Genera el multipart/signed del contenido. Con un firmante de clave privada lo hace
   * SMIMESignedGenerator; con un dispositivo se firma la forma canónica (CRLF) de la parte.
   */
  public MimeMultipart generate(MimeBodyPart pObjContenido, String pStrProveedor)
    throws NoSuchAlgorithmException, NoSuchProviderException, SMIMEException {
    if (aObjDispositivoPKI == null) {
      return super.generate(pObjContenido, pStrProveedor);
    }
    try {
      MimeBodyPart lObjContenido = makeContentBodyPart(pObjContenido);
      MimeMultipart lObjMultipart = new MimeMultipart(
          "signed; protocol=\"application/pkcs7-signature\"; micalg=sha1");
      lObjMultipart.addBodyPart(lObjContenido);
      // Fija las cabeceras de la parte tal como se enviará antes de obtener sus bytes
      MimeMessage lObjAuxiliar = new MimeMessage((Session) null);
      lObjAuxiliar.setContent(lObjMultipart);
      lObjAuxiliar.saveChanges();

      ByteArrayOutputStream lObjSalida = new ByteArrayOutputStream();
      lObjContenido.writeTo(new CRLFOutputStream(lObjSalida));
      byte[] lBytDatos = lObjSalida.toByteArray();

      MensajeFirmado lObjMensajeFirmado = new DatoPKI(lBytDatos).componerMensajeFirmado(aObjDispositivoPKI);
      byte[] lBytPKCS7 = Utilidades.Base64toBytes(lObjMensajeFirmado.toPKCS7());

      MimeBodyPart lObjFirma = new MimeBodyPart();
      lObjFirma.setDataHandler(new DataHandler(new ByteArrayDataSource(lBytPKCS7,
          "application/pkcs7-signature; name=smime.p7s")));
      lObjFirma.setHeader("Content-Type", "application/pkcs7-signature; name=smime.p7s");
      lObjFirma.setHeader("Content-Transfer-Encoding", "base64");
      lObjFirma.setHeader("Content-Disposition", "attachment; filename=\"smime.p7s\"");
      lObjFirma.setHeader("Content-Description", "S/MIME Cryptographic Signature");
      lObjMultipart.addBodyPart(lObjFirma);
      return lObjMultipart;
    } catch (MessagingException | IOException e) {
      throw new SMIMEException("No se ha podido componer el mensaje firmado.", e);
    } catch (ExcepcionPKI e) {
      // Fallos del dispositivo, de DatoPKI o de MensajeFirmado
      throw new SMIMEException("No se ha podido firmar con el dispositivo: " + e.getDescripcionError()
          + " (" + e.getDescripcionErrorNativo() + ")", null);
    }
  }
}
