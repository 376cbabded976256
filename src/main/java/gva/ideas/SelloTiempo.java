package gva.ideas;

import gva.ideas.excepciones.ExcepcionDatoPKI;
import gva.ideas.excepciones.ExcepcionSelloTiempo;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * <p>Clase para el manejo de Sellos de Tiempo</p>
 */
public class SelloTiempo {

  private SignedData aObjSelloTiempo = null;
  private boolean aBolInicializado = false;

// Métodos de construcción

  /**
   * Constructor por defecto
   */
  public SelloTiempo() {
  }

  /**
   * Crea un sello de tiempo a partir de la información de un fichero
   * @param pStrRutaFichero Ruta al fichero que contiene la información del sello de tiempo
   * @throws ExcepcionSelloTiempo Error en la inicialización del objeto
   * @see #inicializarSelloTiempo(byte[])
   */
  public SelloTiempo(String pStrRutaFichero) throws ExcepcionSelloTiempo {
    try{
        byte[] lBytSelloTiempo = Utilidades.cargarInformacion(pStrRutaFichero);
        inicializarSelloTiempo(lBytSelloTiempo);
      }catch(ExcepcionUtilidades e ){
        ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
        lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
        lObjExcepcion.setDescripcionError(
                "La carga del fichero no se ha podido realizar.");
        throw lObjExcepcion;
      }
  }

  /**
   * Crea un sello de tiempo a partir de la información de un array de bytes
   * @param pBytSelloTiempo Información del sello de tiempo
   * @throws ExcepcionSelloTiempo  Error en la inicialización del objeto
   * @see #inicializarSelloTiempo(byte[])
   */
  public SelloTiempo(byte[] pBytSelloTiempo) throws ExcepcionSelloTiempo {
    inicializarSelloTiempo(pBytSelloTiempo);
  }

  /**
   * Proceso que decodifica el sello de tiempo
   * @param pBytSelloTiempo Información del sello de tiempo a decodificar
   * @throws ExcepcionSelloTiempo Error en la inicialización del objeto
   */
  private void inicializarSelloTiempo(byte[] pBytSelloTiempo) throws ExcepcionSelloTiempo {
    try {
      // Decodificamos el sello de tiempo
      DERObject lObjDER = Utilidades.toDER(pBytSelloTiempo);

      //Cargamos la información
      DERSequence lObjTimeStampToken = (DERSequence) lObjDER;
      DERTaggedObject lObjSignedData =
              (DERTaggedObject) lObjTimeStampToken.getObjectAt(1);
      DERSequence lDERSignedData = (DERSequence)
              lObjSignedData.getObject();
      aObjSelloTiempo = new SignedData(lDERSignedData);
    }
    catch(ExcepcionUtilidades e ){
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
      lObjExcepcion.setDescripcionError(
                    "Se ha producido un error en el tratamiento del objeto DER.");
      throw lObjExcepcion;
    }

    // Indicamos que se ha realizado la inicialización con éxito
    aBolInicializado = true;
  }

// Métodos de creación de Sellos de Tiempo

  /**
   * Crea un nuevo sello de tiempo para los datos especificados
   * @param pBytDatos Información sobre los datos tratados
   * @throws ExcepcionSelloTiempo Error al generar el sello de tiempo
   * @see #sellar(byte[], String)
   */
  public void sellar(byte[] pBytDatos)throws ExcepcionSelloTiempo {
    try{
        String lStrUrl = new StringBuffer("http://")
                .append(Utilidades.obtenerValorPropiedad("URL_TSS"))
                .toString();
        sellar(pBytDatos, lStrUrl);
    }catch(ExcepcionUtilidades eu ){
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_UTILIDADES_IDEAS);
      lObjExcepcion.setDescripcionError(
                    "Se ha producido un error al utilizar la clase utilidades.");
      lObjExcepcion.setDescripcionErrorNativo(eu.getDescripcionError());
      throw lObjExcepcion;
    }

  }

  /**
   * Crea un nuevo sello de tiempo para los datos especificados solicitándolo
   * a la TSA de la URL indicada.
   * @param pBytDatos Información sobre los datos tratados
   * @param pStrUrl URL a la que conectar para crear el sello de tiempo
   * @throws ExcepcionSelloTiempo  Error al generar el sello de tiempo
   * @see #inicializarSelloTiempo(byte[])
   * @see Utilidades#obtenerValorPropiedad(java.lang.String)
   */
  public void sellar(byte[] pBytDatos, String pStrUrl)
          throws ExcepcionSelloTiempo{
    try {
      DatoPKI lObjDato = new DatoPKI(pBytDatos);
      byte[] lBytDatos = lObjDato.getSHA1Hash();
      DERObjectIdentifier lObjOID =
              new DERObjectIdentifier(Utilidades.obtenerValorPropiedad(
                    "ALGORITMO_SHA1"));
      DEREncodableVector lObjVector = new DEREncodableVector();
      lObjVector.add(lObjOID);
      DERSequence lObjAlgs = new DERSequence(lObjVector);
      DEROctetString lObjDatos = new DEROctetString(lBytDatos);
      lObjVector = new DEREncodableVector();
      lObjVector.add(lObjAlgs);
      lObjVector.add(lObjDatos);
      DERSequence lObjMessageImprint = new DERSequence(lObjVector);
      DERInteger lObjVersion = new DERInteger(1);
      DERBoolean lObjCertReq = new DERBoolean(true);
      lObjVector = new DEREncodableVector();
      lObjVector.add(lObjVersion);
      lObjVector.add(lObjMessageImprint);
      lObjVector.add(lObjCertReq);
      DERSequence lObjRequest = new DERSequence(lObjVector);
      byte[] lBytRequest = Utilidades.fromDER(lObjRequest);

      // Comprobamos que se ha indicado el protocolo de la URL (http:// o https://)
      if (pStrUrl.indexOf("://") == -1)
        pStrUrl = new StringBuffer("http://").append(pStrUrl).toString();

      URL lObjUrl = new URL(pStrUrl);
      HttpURLConnection lObjHttp = (HttpURLConnection) lObjUrl.openConnection();
      lObjHttp.setRequestMethod("POST");
      lObjHttp.setRequestProperty("Content-Type", "application/timestamp-query");
      lObjHttp.setDoOutput(true);
      lObjHttp.setDoInput(true);
      DataOutputStream lObjOutput =
              new DataOutputStream(lObjHttp.getOutputStream());
      lObjOutput.write(lBytRequest, 0, lBytRequest.length);
      lObjOutput.flush();
      int lIntResponseCode = lObjHttp.getResponseCode();
      String lStrContentType = lObjHttp.getContentType();
      if (lIntResponseCode == HttpURLConnection.HTTP_OK &&
              lStrContentType.equalsIgnoreCase("application/timestamp-reply")) {
      }else{
        ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
        lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_SELLOTIEMPO);
        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el sello de tiempo");
        lObjExcepcion.setDescripcionErrorNativo("Respuesta no válida sellar(byte[])");
        throw lObjExcepcion;
      }

      // Inicializamos el objeto; la respuesta se lee hasta su final, también si llega troceada
      // y sin Content-Length
      DataInputStream lObjData =
              new DataInputStream(lObjHttp.getInputStream());
      byte[] lBytRespuesta = lObjData.readAllBytes();
      DERObject lObjRespuesta = Utilidades.toDER(lBytRespuesta);
      DERSequence lObjTimeStampResponse =
              (DERSequence) lObjRespuesta.getDERObject();
      DERSequence lObjTimeStampToken =
              (DERSequence) lObjTimeStampResponse.getObjectAt(1);
      inicializarSelloTiempo(Utilidades.fromDER(lObjTimeStampToken));
    }catch (ExcepcionDatoPKI e) {
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_HASH_DATOS);
      lObjExcepcion.setDescripcionError(
                      "Se ha producido un error en la creación del hash de los datos.");
      throw lObjExcepcion;
    }catch(ExcepcionUtilidades e ){
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_UTILIDADES_IDEAS);
      lObjExcepcion.setDescripcionError(
                    "Se ha producido un error al utilizar la clase utilidades.");
      lObjExcepcion.setDescripcionErrorNativo(e.getDescripcionError());
      throw lObjExcepcion;
    }catch (MalformedURLException e) {
      // La URL no es válida
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_SELLOTIEMPO);
      lObjExcepcion.setDescripcionError("Se ha producido un error al crear el sello de tiempo");
      // Obtenemos la traza original
      lObjExcepcion.setDescripcionErrorNativo(
              new StringBuffer(e.toString())
              .append(" sellar(byte[])").toString());
      throw lObjExcepcion;
    }catch (ProtocolException e) {
      // El método no es POST
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_SELLOTIEMPO);
      lObjExcepcion.setDescripcionError("Se ha producido un error al crear el sello de tiempo");
      // Obtenemos la traza original
      lObjExcepcion.setDescripcionErrorNativo(
              new StringBuffer(e.toString())
              .append(" sellar(byte[])").toString());
      throw lObjExcepcion;
    }catch (IOException e) {
      // Error entrada/salida
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_SELLOTIEMPO);
      lObjExcepcion.setDescripcionError("Se ha producido un error al crear el sello de tiempo");
      // Obtenemos la traza original
      lObjExcepcion.setDescripcionErrorNativo(
              new StringBuffer(e.toString())
              .append(" sellar(byte[])").toString());
      throw lObjExcepcion;
    }
  }

// Métodos de información del Sello de Tiempo

  /**
   * Devuelve la fecha de generación del Sello de Tiempo
   * @throws ExcepcionSelloTiempo Error al obtener la fecha
   * @return Fecha de generación del Sello de Tiempo
   */
  public String getTiempo() throws ExcepcionSelloTiempo {
    DERSequence lObjTSTInfo_Sequence = obtenerTSTInfo();
    DERGeneralizedTime lObjGeneralizedTime =
            (DERGeneralizedTime) lObjTSTInfo_Sequence.getObjectAt(4);
    String lStrGeneralizedTime = lObjGeneralizedTime.getTime();
    return lStrGeneralizedTime;
  }

  /**
   * Devuelve el certificado del TSA responsable del Sello de Tiempo
   * @throws ExcepcionSelloTiempo Error al obtener el certificado
   * @return Certificado del TSA que firmó el Sello de Tiempo
   */
  public Certificado getCertificadoTSA() throws ExcepcionSelloTiempo {
    if (aBolInicializado) {
      Enumeration lObjEnum = ASN1Set.getInstance(aObjSelloTiempo.
              getCertificates()).getObjects();
      X509Certificate lX509Cert = null;
      try {
        lX509Cert = new X509CertificateObject(
              X509CertificateStructure.getInstance(lObjEnum.nextElement()));
      } catch (CertificateParsingException e) {
        ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
        lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
        lObjExcepcion.setDescripcionError("Se ha producido un error en el tratamiento del objeto DER.");
        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoTSA()");
        throw lObjExcepcion;
      }
      Certificado lObjCertTSA = new Certificado(lX509Cert);
      return lObjCertTSA;
    } else {
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
      lObjExcepcion.setDescripcionError(
              "No es posible realizar la operación ya que el objeto no se encuentra cargado");
      throw lObjExcepcion;
    }
  }

  /**
   * Valida un conjunto de datos respecto a un objeto de tipo SelloTiempo: la huella de los datos
   * y la firma de la TSA con el certificado que lleva el sello, que ha de ser de sellado de tiempo.
   * La validez de ese certificado se comprueba con getCertificadoTSA().esValido().
   * @throws ExcepcionSelloTiempo Error durante la validación
   * @param pBytDatos Datos que se desean validar
   * @return <b>true</b> si la validación fue correcta, <b>false</b> en otro caso
   */
  public boolean validar(byte[] pBytDatos) throws ExcepcionSelloTiempo {
    try {
      // Obtenemos la time-stamped-data
      DERSequence lObjTSTInfo_Sequence = obtenerTSTInfo();

      // Obtenemos el MessageImprint dentro de la time-stamped-data
      DERSequence lObjMessageImprint =
              (DERSequence) lObjTSTInfo_Sequence.getObjectAt(2);

      // Obtenemos el hash de la información del sello de tiempo
      DEROctetString lObjDatos = (DEROctetString) lObjMessageImprint.getObjectAt(1);
      byte[] lBytDatosTSA = lObjDatos.getOctets();

      // Calculamos el hash de los datos originales
      DatoPKI lObjDato = new DatoPKI(pBytDatos);
      byte[] lBytDatosOriginales = lObjDato.getSHA1Hash();

      // Comparamos el hash con el calculado a previamente desde los datos originales
      boolean lBolRes = MessageDigest.isEqual(lBytDatosTSA,
              lBytDatosOriginales);

      // Comprobamos la firma de la TSA sobre la time-stamped-data con el certificado firmante
      // que lleva el sello, que ha de ser un certificado de sellado de tiempo (timeStamping)
      Utilidades.insertarProveedorBouncy();
      CMSSignedData lObjCMS = new CMSSignedData(toDER());
      SignerInformation lObjFirmante =
              (SignerInformation) lObjCMS.getSignerInfos().getSigners().iterator().next();
      X509Certificate lX509CertTSA = (X509Certificate) lObjCMS.getCertificatesAndCRLs("Collection", "BC")
              .getCertificates(lObjFirmante.getSID()).iterator().next();
      List lObjUsos = lX509CertTSA.getExtendedKeyUsage();
      lBolRes = lBolRes && lObjUsos != null && lObjUsos.contains("1.3.6.1.5.5.7.3.8")
              && lObjFirmante.verify(lX509CertTSA, "BC");
      return lBolRes;
    } catch (ExcepcionDatoPKI e) {
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_HASH_DATOS);
      lObjExcepcion.setDescripcionError(
              "Se ha producido un error en la creación del hash de los datos.");
      throw lObjExcepcion;
    } catch (CMSException e) {
      // La time-stamped-data no corresponde a la firma: el sello no es el original
      return false;
    } catch (GeneralSecurityException | NoSuchElementException e) {
      // Sin el proveedor, o sin el certificado firmante en el sello, no se puede comprobar su firma
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
      lObjExcepcion.setDescripcionError("Se ha producido un error en el tratamiento del objeto DER.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() + " validar(byte[])");
      throw lObjExcepcion;
    }
  }

  /**
   * Obtiene la información del TSTInfo del Sello de tiempo
   * @throws ExcepcionSelloTiempo Error al obtener la información
   * @return Información del TSTInfo contenida en el Sello de tiempo
   */
  private DERSequence obtenerTSTInfo() throws ExcepcionSelloTiempo {
    try {

      if (aBolInicializado) {

        // Obtenemos la información del TST Info
        ContentInfo lObjTSTInfo = aObjSelloTiempo.getContentInfo();
        DEROctetString lObjContent = (DEROctetString) lObjTSTInfo.getContent();
        DERSequence lObjTSTInfo_Sequence =
                (DERSequence) Utilidades.toDER(lObjContent.getOctets());
        return lObjTSTInfo_Sequence;
      } else {
        ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
        lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
        lObjExcepcion.setDescripcionError(
                "No es posible realizar la operación ya que el objeto no se encuentra cargado");
        throw lObjExcepcion;
      }
    } catch (ExcepcionUtilidades e) {
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
          lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
          lObjExcepcion.setDescripcionError(
                        "Se ha producido un error en el tratamiento del objeto DER.");
      throw lObjExcepcion;
    }
  }

// Métodos de exportación

  /**
   * Converts object to DER format.
   * @throws ExcepcionSelloTiempo Error al convertir el objeto en DER
   * @return Sello de tiempo codificado en DER
   */
  public byte[] toDER() throws ExcepcionSelloTiempo {
    try {
      if (aBolInicializado) {
        DERSequence lObjTSTInfo = (DERSequence) aObjSelloTiempo.getDERObject();
        DERTaggedObject lObjTimeStampToken = new DERTaggedObject(true, 0,
                lObjTSTInfo);
        DERObjectIdentifier lObjOID =
                new DERObjectIdentifier("1.2.840.113549.1.7.2");
        DEREncodableVector lObjVector = new DEREncodableVector();
        lObjVector.add(lObjOID);
        lObjVector.add(lObjTimeStampToken);
        DERSequence lObjTimeStampResponse = new DERSequence(lObjVector);
        byte[] lBytTSA = Utilidades.fromDER(lObjTimeStampResponse);
        return lBytTSA;
      } else {
        ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
        lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
        lObjExcepcion.setDescripcionError(
                "No es posible realizar la operación ya que el objeto no se encuentra cargado");
        throw lObjExcepcion;
      }
    } catch (ExcepcionUtilidades e ) {
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
      lObjExcepcion.setDescripcionError(
                    "Se ha producido un error en el tratamiento del objeto DER.");
      throw lObjExcepcion;
    }
  }

  /**
   * Guarda en disco el sello de tiempo codificado en DER.
   * @param pStrRuta Ruta del fichero de destino
   * @throws ExcepcionSelloTiempo Error al guardar el sello en disco
   */

  public void guardar(String pStrRuta) throws ExcepcionSelloTiempo {
    try{
      byte[] lBytTSA = toDER();
      Utilidades.guardarInformacion(pStrRuta, lBytTSA);
    }catch(ExcepcionUtilidades e ){
      ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
      lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_GUARDAR_SELLOTIEMPO);
      lObjExcepcion.setDescripcionError(
                    "Se ha producido un error al guardar el sello de tiempo a disco.");
      throw lObjExcepcion;
    }
  }
}
