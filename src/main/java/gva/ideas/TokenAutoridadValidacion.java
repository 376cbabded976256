package gva.ideas;

import com.sun.mail.util.BASE64DecoderStream;
import javax.mail.util.SharedByteArrayInputStream;

import gva.ideas.excepciones.ExcepcionSelloTiempo;
import gva.ideas.excepciones.ExcepcionTokenAutoridadValidacion;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMESigned;

/************************************************************************************
* Clase: <b>TokenAutoridadValidacion</b>                                            *
*************************************************************************************
* Implementa la validación del token emitido por la Autoridad de Validación.        *
* Este token contiene la Validación Extendida Itinerante enviada por la autoridad   *
* de Validación, y se compone de una petición Firmada con la necesidad de cargarla, *
* y una respuesta al validar el Certificado del Usuario, devuelto en blanco.        *
* Cuando se ejecutan los métodos públicos de esta clase, si ha ocurrido algún       *
* error, se levantará una excepción informando del error.                           *
* Si no salta ninguna excepción, sólo debemos quedarnos con el resultado de la      *
* ejecución del método, en el caso de que lo devuelva, como el de validación.       *
*************************************************************************************/


public class TokenAutoridadValidacion {

  private MimeMessage      aObjMensaje;        // Contiene el Objeto MIME del Token.
  private MensajeFirmado   aObjMensajeFirmado; // Contiene el Objeto P7 provisionado
                                               //  en la Carga del Fichero.
  private byte[]           aBytesOCSP;         // Este campo contiene la parte OCSP del Token.
  private byte[]           aBytesTSS;          // Este campo contiene el Sello de Tiempo devuelto en el Token.
  
  
  /*----------------------*
   *    constructores     * 
   *----------------------*/  
  
  /**
   * Método constructor de la clase.
   * @param pStrRutaFichero String, con la ruta del fichero origen.
   */
  public TokenAutoridadValidacion(String pStrRutaFichero) throws ExcepcionTokenAutoridadValidacion {
    // 1. Cargar el Fichero en un Array de bytes.
    try {
      byte [] lBytDatos = Utilidades.cargarInformacion(pStrRutaFichero);
      
      // 2. Llamar al Proceso de Inicialización del Token.
      inicializarToken(lBytDatos);
    }
    catch (ExcepcionUtilidades e) {
      // Error en la carga de Datos desde Fichero.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(1);
      lObjExcepcion.setDescripcionError ("La carga del fichero no se ha podido realizar.");
      throw lObjExcepcion;
    }    
  }//TokenAutoridadValidacion - 1.
  
  /**
   * Método constructor de la clase.
   * @param pBytToken byte[], con el objeto Token.
   */
  public TokenAutoridadValidacion(byte[] pBytToken) throws ExcepcionTokenAutoridadValidacion {
    // Iniciar el Objeto Token.
    inicializarToken(pBytToken);
  }//TokenAutoridadValidacion - 2.
  
  
  /*----------------------*
   *       métodos        * 
   *----------------------*/  
  
  /**
   * Método encargado de iniciar el Objeto Token.
   * @param pBytToken byte[], con el objeto Token.
   */
  private void inicializarToken(byte[] pBytToken) throws ExcepcionTokenAutoridadValidacion {
    
    try {
      
      // Se inserta el proveedor BC, por si no estuviera insertado.
      Utilidades.insertarProveedorBouncy();
      
      // Definimos las propiedades que vamos a usar.
      Properties lObjPropiedades = new Properties();
      // Crear la sesión en función de las propiedades.
      Session session = Session.getDefaultInstance(lObjPropiedades,null);
      
      // Instanciación del Objeto MIME.
      aObjMensaje = new MimeMessage( session,new ByteArrayInputStream(pBytToken));
      
      // Obtenemos el Contenido MIME.
      MimeMultipart lObjMultiPartMensaje = (MimeMultipart)aObjMensaje.getContent();
      
      // Un Mensaje Firmado de tipo S/MIME posee un Contenido multiparte, 
      //  formado por el mensaje en sí (primera parte), y la firma.
      SMIMESigned lObjSignedMsg = new SMIMESigned(lObjMultiPartMensaje);
      
      // Extracción del Mensaje.
      // Siempre, la primera parte contiene el mensaje en sí.
      MimeBodyPart lObjBodyPart = lObjSignedMsg.getContent();
      
      // Obtenemos el Objeto Multipart (MIME), contenido en la parte MIME anterior.
      Multipart lObjMultiPart = (Multipart)lObjBodyPart.getContent();
      
      // La parte en la posición 0 contiene la Firma en formato P7.
      MimeBodyPart lObjPartFirma = (MimeBodyPart)lObjMultiPart.getBodyPart(0);
      
      // Obtenemos información de la Firma.
      // Esta será leida secuencialmente, no permitiendo volver a revisarla.
      SharedByteArrayInputStream lObjSBAIS = (SharedByteArrayInputStream)lObjPartFirma.getContent();
      
      // Leemos el Array de Bytes Correspondiente a la Firma.
      byte[] lBytesFirma = leerInputStream(lObjSBAIS);
      
      // Convertir la información leida en un String, que contenga toda la Firma.
      String lStrP7Firma = Utilidades.BytestoString(lBytesFirma);
      
      // Instancia de la Clase MensajeFirmado.
      aObjMensajeFirmado = new MensajeFirmado();
      // Cargar los datos de la Firma al Objeto, desde el String con su información.
      aObjMensajeFirmado.cargarDeString(lStrP7Firma);

      // Obtenemos la parte de la respuesta OCSP.
      MimeBodyPart lObjPartOCSP = (MimeBodyPart)lObjMultiPart.getBodyPart(1);
      // Obtenemos información de la respuesta.
      // Esta será leida secuencialmente, no permitiendo volver a revisarla.
      BASE64DecoderStream lObjOCSPDS = (BASE64DecoderStream)lObjPartOCSP.getContent();      
      
      // Leemos el Array de Bytes Correspondiente a la respuesta OCSP.
      aBytesOCSP = leerInputStream(lObjOCSPDS);
      
      // Obtenemos información del Sello de Tiempo de la Entidad de Validación.
      MimeBodyPart lObjPartTSS = (MimeBodyPart)lObjMultiPart.getBodyPart(2);
      
      // Obtenemos información del Token.
      // Esta será leida secuencialmente, no permitiendo volver a revisarla.
      BASE64DecoderStream lObjTSS = (BASE64DecoderStream)lObjPartTSS.getContent();      
      
      // Leemos el Array de Bytes Correspondiente al Sello de Tiempo del Token.
      aBytesTSS = leerInputStream(lObjTSS);
    }
    catch (Exception e) {
      // Error en la instanciación de un Objeto MIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(2);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto MIME.");
      throw lObjExcepcion;
    }
  }//inicializarToken.
  
  
  /**
   * Método encargado de validar el Objeto Token.
   * @param pStrRutaFichero String, con la ruta del fichero origen.
   * @return boolean, indicando que el token es original.
   */  
  public boolean validar(String pStrRutaFichero) throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver indicando el resultado de la Validación.
    boolean lBolRes = false;
    
    try {
      // Cargar el Fichero en un Array de bytes.
      byte [] lBytDatos = Utilidades.cargarInformacion(pStrRutaFichero);
      
      // Validar el Token en función de los datos cargados.
      lBolRes = validar(lBytDatos);
    }
    catch (ExcepcionUtilidades e) {
      // Error en la carga de Datos desde Fichero.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(1);
      lObjExcepcion.setDescripcionError ("La carga del fichero no se ha podido realizar.");
      throw lObjExcepcion;
    }
    
    return lBolRes;
  }//validar - 1.
  
  /**
   * Método encargado de validar el Objeto Token.
   * @param pBytToken byte[], con el objeto Token.
   * @return boolean, indicando que el token es original.
   */  
  public boolean validar(byte[] pBytToken) throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver indicando el resultado de la Validación.
    boolean lBolRes = false;
    
    try {
    
      // Definimos las propiedades que vamos a usar.
      Properties lObjPropiedades = new Properties();
      // Crear la sesión en función de las propiedades.
      Session lObjSesion = Session.getDefaultInstance(lObjPropiedades, null);
      
      // Crear el Objeto MIME, en función de los datos leidos.
      aObjMensaje = new MimeMessage(lObjSesion, new ByteArrayInputStream(pBytToken));
      
      // Validar el Mensaje, y devolver el Resultado de la Validación.
      lBolRes = verify();
    }
    catch (MessagingException e) {
      // Error en la instanciación de un Objeto MIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(2);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto MIME.");
      throw lObjExcepcion;
    }
  
    return lBolRes;
  }//validar - 2.
  
  /**
   * Método encargado de validar el Objeto Token.
   * @return boolean, indicando que el token es original.
   */  
  public boolean validar() throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver indicando el resultado de la Validación.
    boolean lBolRes = false;
    
    // Se asegura que se ha instanciado el Objeto MIME.
    if (aObjMensaje != null) {
      
      // Ejecutar el Proceso de Validación.
      lBolRes = verify();
    }
    else {
      // El Objeto MIME no ha sido instanciado, y por tanto no se ha
      //  cargado el Objeto.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(6);
      lObjExcepcion.setDescripcionError ("El objeto no se encuentra inicializado.");
      throw lObjExcepcion;
    }
    
    return lBolRes;
  }//validar - 3.
  
  /**
   * Metodo verify: Chequea si un mensaje firmado es valido y/o integro
   * @return boolean, indicando el resultado de la Validación.
   */
  private boolean verify() throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver indicando el resultado de la Validación.
    boolean lBolRes = false;
    
    try {
      
      SMIMESigned lObjSMIME = new SMIMESigned((MimeMultipart)aObjMensaje.getContent());
    
      SignerInformationStore lObjSigners = lObjSMIME.getSignerInfos();
      Collection lObjColSigners = lObjSigners.getSigners();
      
      Iterator it = lObjColSigners.iterator();
      CertStore lObjCerts = lObjSMIME.getCertificatesAndCRLs("Collection","BC");
    

      SignerInformation lObjSigner = (SignerInformation)it.next();
      Collection lObjColCerts = lObjCerts.getCertificates(lObjSigner.getSID());

      Iterator certIt = lObjColCerts.iterator();
      X509Certificate lX509Cert = (X509Certificate)certIt.next();
            
      // Verify that the signature is correct with the signer's certificate.
      try {
        lBolRes = lObjSigner.verify(lX509Cert,"BC");
      }
      catch (CMSException e) {
        // The content does not match the signed digest: the token is not the original one.
        lBolRes = false;
      }
    }
    catch (IOException e) {
      // Problemas en la instanciación del Objeto SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(3);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto SMIME.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    catch (MessagingException e) {
      // Error en la instanciación del Objeto MIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(2);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto MIME.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    catch (CMSException e) {
      // Problemas en la instanciación del Objeto SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(3);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto SMIME.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    catch (NoSuchProviderException e) {
      // Problemas al obtener el Certificado a partir de la información
      //  contenida en el SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    catch (NoSuchAlgorithmException e) {
      // Problemas al obtener el Certificado a partir de la información
      //  contenida en el SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    catch (CertificateNotYetValidException e) {
      // El certificado del Firmante no ha sido validado.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(5);
      lObjExcepcion.setDescripcionError ("El certificado del firmante no ha sido validado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    catch (CertificateExpiredException e) {
      // El certificado del Firmante ha expirado.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(5);
      lObjExcepcion.setDescripcionError ("El certificado del firmante no ha sido validado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    catch (CertStoreException e) {
      // No se han podido obtener los datos con los datos del Certificado.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" verify(byte)");
      throw lObjExcepcion;
    }
    
    return lBolRes;
  }//verify.
  
  
  /**
   * Método encargado de devolver el Certificado del Firmante del Token.
   * @return Certificado, que contiene el certificado de la Autoridad de Validación
   *                       que ha firmado el token.
   */  
  public Certificado getCertificadoAutoridadValidacion() throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver indicando el resultado de la Validación.
    Certificado lObjCertificado = null;
    
    try {
      
      // Se asegura que se ha instanciado el Objeto MIME.
      if (aObjMensaje != null) {
        SMIMESigned lObjSMIME = new SMIMESigned((MimeMultipart)aObjMensaje.getContent());
    
        SignerInformationStore lObjSigners = lObjSMIME.getSignerInfos();
        Collection lObjColSigners = lObjSigners.getSigners();
      
        Iterator it = lObjColSigners.iterator();
        CertStore lObjCerts = lObjSMIME.getCertificatesAndCRLs("Collection","BC");


        SignerInformation lObjSigner = (SignerInformation)it.next();
        Collection lObjColCerts = lObjCerts.getCertificates(lObjSigner.getSID());

        Iterator certIt = lObjColCerts.iterator();
        X509Certificate lX509Cert = (X509Certificate)certIt.next();
        
        // Devolver el Objeto Certificado generado.
        lObjCertificado = new Certificado(lX509Cert);
      }
      else {
        // El Objeto MIME no ha sido instanciado.
        ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
        lObjExcepcion.setCodigoError(6);
        lObjExcepcion.setDescripcionError ("El objeto no se encuentra inicializado.");
        throw lObjExcepcion;
      }
    }
    catch (MessagingException e) {
      // Error en la instanciación del Objeto MIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(2);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto MIME.");
      throw lObjExcepcion;
    }
    catch (IOException e) {
      // Problemas en la instanciación del Objeto SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(3);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto SMIME.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" getCertificadoAutoridadValidacion()");
      throw lObjExcepcion;
    }
    catch (CMSException e) {
      // Problemas en la instanciación del Objeto SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(3);
      lObjExcepcion.setDescripcionError ("Ha fallado la creación del objeto SMIME.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" getCertificadoAutoridadValidacion()");
      throw lObjExcepcion;
    }
    catch (NoSuchProviderException e) {
      // Problemas al obtener el Certificado a partir de la información
      //  contenida en el SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" getCertificadoAutoridadValidacion()");
      throw lObjExcepcion;
    }
    catch (NoSuchAlgorithmException e) {
      // Problemas al obtener el Certificado a partir de la información
      //  contenida en el SMIME.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" getCertificadoAutoridadValidacion()");
      throw lObjExcepcion;
    }
    catch (CertStoreException e) {
      // No se han podido obtener los datos con los datos del Certificado.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +" getCertificadoAutoridadValidacion()");
      throw lObjExcepcion;
    }

    return lObjCertificado;
  }//getCertificadoAutoridadValidacion.
  
  
  /**
   * método privado que recibe un inputStream y nos devuelve el array de bytes leidos.
   * @param pObjInputStream InputStream, con con el origen de datos.
   * @return byte[], correspondiente al fichero cargado.
   */
  private byte[] leerInputStream(InputStream pObjInputStream) throws ExcepcionTokenAutoridadValidacion {
    byte []lBytBuffer;
    
    try {
    
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
    
      int bytes_read = 0;
      byte[] b = new byte[128];
        
      while ((bytes_read = pObjInputStream.read(b)) != -1) {
        bos.write(b, 0, bytes_read);
        bos.flush();
      }
    
      // Cerrar el objeto.
      bos.close();
        
      // Recuperar la información de la E/S.
      //  Obtener del campo de datos.
      lBytBuffer = bos.toByteArray();
    }
    catch(Exception e) {
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(7);
      lObjExcepcion.setDescripcionError ("No se han podido leer los datos.");
      throw lObjExcepcion;
    }
    return lBytBuffer;
  }//leerInputStream.
  
  /**
   * Método encargado de comprobar la Firma Digital de los Datos.
   * @param pBytesDatos byte[], con los datos a Validar.
   * @return boolean, indicando el Resultado de la Validación de la Firma.
   */
  public boolean comprobarIntegridadFirmaUsuario(byte [] pBytesDatos) throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver y a rellenar con el resultado de la validación.
    boolean lBolRes = false;
    
    try {
    
      // Llamar al método correspondiente de la Clase MensajeFirmado.
      // Antes, debemos registrar los datos a validar.
      aObjMensajeFirmado.setDatos(pBytesDatos);
    
      lBolRes = aObjMensajeFirmado.comprobarIntegridadFirma();
    }
    catch(Exception e) {
      // No se ha podido validar la firma.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(8);
      lObjExcepcion.setDescripcionError ("No se han podido comprobar la Firma Digital del Usuario.");
      throw lObjExcepcion;
    }
    
    return lBolRes;
  }//comprobarIntegridadFirmaUsuario.
  
  /**
   * Método encargado de devolver el Certificado que ha Firmado los Datos.
   * @return Certificado, con el certificado del Firmante.
   */
  public Certificado getCertificadoUsuario() throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver y a rellenar.
    Certificado lObjCertificado = null;
    
    try {
      // Obtener el Certificado del Objeto MensajeFirmado.
      lObjCertificado = aObjMensajeFirmado.getCertificado();
    }
    catch (Exception e) {
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      throw lObjExcepcion;
    }
    
    return lObjCertificado;
  }//getCertificadoUsuario.
  
  
  /**
   * Método encargado de comprobar la Respuesta OCSP
   * @return int con el código de estado.
   *          0 = válido
   *          1 = inválido
   *          2 = desconocido
   */
  public int comprobarTokenOCSP() throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver con el Estado del Token OCSP.
    int lIntStatus;
    
    try {
    
      // Obtener un Objeto a partir del Array de Bytes.
      DERSequence lObjDERSequence = (DERSequence)Utilidades.toDER(aBytesOCSP);
    
      // La Respuesta Básica está contenida en la posición 1.
      if (lObjDERSequence.size() >= 2) {
        
        DERObject lObjDERObject = (DERObject)lObjDERSequence.getObjectAt(1);
        if (lObjDERObject instanceof org.bouncycastle.asn1.DERTaggedObject) {
          DERTaggedObject lObjCertStatus = (DERTaggedObject)lObjDERObject;
          
          // Obtener el Estado del Certificado de la respuesta OCSP.
          //  0 = Bueno: El certificado es válido. Esta opción se mantiene vigente, para indicar 
          //             explícitamente lo que la implementación de OCSP tiene en cuenta.
          //  1 = Malo: El certificado ha sido revocado.
          //  2 = Desconocido: La implementación del protocolo OCSP, no es capaz de determinar el
          //                   estado del certificado de la petición.
          
          lIntStatus = lObjCertStatus.getTagNo();
          
        }
        else lIntStatus = OCSP.ESTADO_DESCONOCIDO;
      }
      else lIntStatus = OCSP.ESTADO_DESCONOCIDO;
    }
    catch (Exception e) {
      // No se ha podido validar el Certificado del Usuario.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(9);
      lObjExcepcion.setDescripcionError ("No se han podido comprobar la respuesta OCSP del certificado del usuario.");
      throw lObjExcepcion;
    }
    
    return lIntStatus;
  }//comprobarTokenOCSP.
  
  
  /**
   * Método encargado de devolver la hora del Sello de Tiempo del Token.
   * @return String con la Fecha devuelta en el Sello de Tiempo.
   */
  public String getHoraSelloTiempo() throws ExcepcionSelloTiempo {
    // Variable a devolver y a rellenar.
    String lStrHoraSelloTiempo;
    
    // Inizializar el Objeto Sello de Tiempo.
    SelloTiempo lObjSelloTiempo = new SelloTiempo(aBytesTSS);
    
    // Trás inicializar el objeto, sólo debemos pedir la información.
    lStrHoraSelloTiempo = lObjSelloTiempo.getTiempo();
    
    return lStrHoraSelloTiempo;
  }//getHoraSelloTiempo.
  
  
  /**
   * Método encargado de devolver el Certificado de la TSA que ha firmado el Sello de Tiempo.
   * @return Certificado, con el certificado de la TSA.
   */
  public Certificado getCertificadoTSA() throws ExcepcionTokenAutoridadValidacion {
    // Variable a devolver y a rellenar.
    Certificado lObjCertificadoTSA;
    
    try {
      
      CMSSignedData lObjCMS = new CMSSignedData(aBytesTSS);
      CertStore certs = lObjCMS.getCertificatesAndCRLs("Collection","BC");
 
      SignerInformationStore signers = lObjCMS.getSignerInfos();
      Collection c = signers.getSigners();
      Iterator it = c.iterator();
 
      SignerInformation signer = (SignerInformation)it.next();
      Collection certCollection = certs.getCertificates(signer.getSID());
 
      Iterator certIt = certCollection.iterator();
      X509Certificate lObjTSACert = (X509Certificate)certIt.next();
      
      // Devolver el Objeto Certificado generado.
      lObjCertificadoTSA = new Certificado(lObjTSACert);
    }
    catch (Exception e) {
      // No se ha podido obtener datos del Certificado del TSA.
      ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError ("Ha fallado la obtención del certificado.");
      throw lObjExcepcion;
    }
    
    return lObjCertificadoTSA;
  }//getCertificadoTSA.
  
} //Clase.
