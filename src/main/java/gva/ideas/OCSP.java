package gva.ideas;

import gva.ideas.excepciones.ExcepcionOCSP;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;

/**
 * <p>Title: OCSP.java</p>
 * <p>Description: Realiza consultas OCSP.</p>
 */
public class OCSP {

    public static final int NO_ESTABLECIDO = -1;
    public static final int ESTADO_VALIDO = 0;
    public static final int ESTADO_REVOCADO = 1;
    public static final int ESTADO_DESCONOCIDO = 2;
    public static final int PETICION_CORRECTA = 0;
    public static final int PETICION_MAL_CONSTRUIDA = 1;
    public static final int PETICION_ERROR_INTERNO = 2;
    public static final int PETICION_INTENTAR_MAS_TARDE = 3;
    public static final int PETICION_SE_REQUIERE_FIRMA = 5;
    public static final int PETICION_NO_AUTORIZADA = 6;

    DERObject aObjEstadoPeticion = null;
    DERObject aObjBasicOCSPResponse = null;

    /**
     * Constructor.
     * @param pObjCert Certificado, certificado a verificar.
     * @param pObjCACert Certificado, certificado de la AC.
     * @throws ExcepcionOCSP.
     */
    public OCSP (Certificado pObjCert, Certificado pObjCACert) throws ExcepcionOCSP {

        String lStrURLOcsp = null;

        try{
            lStrURLOcsp = (new StringBuffer("http://")).append(Utilidades.obtenerValorPropiedad("URL_OCSP")).toString();

        }catch(ExcepcionUtilidades e){

            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo((new StringBuffer(e.toString())).append(" OCSP(Certificado, Certificado)").toString());

            throw lObjExcepcion;
        }

        realizarPeticionOCSP(pObjCert, pObjCACert, lStrURLOcsp);
    }

    /**
     * Constructor.
     * @param pObjCert Certificado, certificado a verificar.
     * @param pObjCACert Certificado, certificado de la AC.
     * @param pStrURLOcsp String, URL del servidor de OCSP.
     * @throws ExcepcionOCSP.
     */
    public OCSP (Certificado pObjCert, Certificado pObjCACert, String pStrURLOcsp) throws ExcepcionOCSP {
        realizarPeticionOCSP(pObjCert, pObjCACert, pStrURLOcsp);
    }

    /**
     * Devuelve true si la respuesta OCSP es del tipo correcto.
     * @return boolean.
     */
    public boolean esRespuestaOcspBasica(){

        boolean lBolRes = (aObjEstadoPeticion != null && aObjBasicOCSPResponse != null);

        if(lBolRes){

            if(aObjBasicOCSPResponse instanceof DERTaggedObject){

                DERTaggedObject lObjBytesTag = (DERTaggedObject) aObjBasicOCSPResponse;

                DERObject lObjSeq = lObjBytesTag.getObject();

                if(lObjSeq instanceof DERSequence){

                    int lIntNumElementos = ((DERSequence) lObjSeq).size();

                    if (lIntNumElementos > 0) {

                        DERObject lObjObjectIdentifier = (DERObject) ((DERSequence) lObjSeq).getObjectAt(0);
                        if(lObjObjectIdentifier instanceof DERObjectIdentifier){

                            String lStrObjectIdentifier = ((DERObjectIdentifier) lObjObjectIdentifier).getId();

                            lBolRes = lStrObjectIdentifier.equalsIgnoreCase("1.3.6.1.5.5.7.48.1.1");

                        }else{
                            lBolRes = false;
                        }
                    }else{
                        lBolRes = false;
                    }
                }else{
                    lBolRes = false;
                }
            }else{
                lBolRes = false;
            }
        }

        return lBolRes;
    }

    /**
     * Comprueba el resultado de la petición.
     * @return String.
     */
    public String comprobarPeticion(){

        String lStrResultado = "ESTADO DESCONOCIDO";

        if(aObjEstadoPeticion != null && aObjEstadoPeticion instanceof DEREnumerated){

            DEREnumerated lObjEstado = (DEREnumerated) aObjEstadoPeticion;
            int lIntEstado = (lObjEstado.getValue()).intValue();

            switch (lIntEstado){

                case PETICION_CORRECTA:
                    lStrResultado = "CORRECTA";
                    break;
                case PETICION_MAL_CONSTRUIDA:
                    lStrResultado = "CONFIRMACION DE PETICION RECIBIDA INCORRECTAMENTE";
                    break;
                case PETICION_SE_REQUIERE_FIRMA:
                    lStrResultado = "SE DEBE FIRMAR LA PETICION";
                    break;
                case PETICION_INTENTAR_MAS_TARDE:
                    lStrResultado = "INTENTAR MAS TARDE";
                    break;
                case PETICION_ERROR_INTERNO:
                    lStrResultado = "ERROR INTERNO";
                    break;
                case PETICION_NO_AUTORIZADA:
                    lStrResultado = "NO AUTORIZADA";
                    break;
            }
        }

        return lStrResultado;
    }

    /**
     * Comprueba el estado del certificado.
     * @return String.
     */
    public String comprobarCertificado(){

        String lStrResultado = "NO SE HA PODIDO REALIZAR LA COMPROBACION";

        if(aObjEstadoPeticion != null && aObjBasicOCSPResponse != null){
             try {
                 DERSequence lObjSingleResponse = getSingleResponse(aObjBasicOCSPResponse);
                 DERTaggedObject lObjCertStatus = getCertStatus(lObjSingleResponse);
                 int lIntStatus = lObjCertStatus.getTagNo();

                 // -------------------------------------------------------------
                 // Estado del certificado [0] valido
                 //                        [1] revocado
                 //                        [2] desconocido
                 // -------------------------------------------------------------
                 if(lIntStatus == ESTADO_VALIDO) {
                     lStrResultado = "VALIDO";
                 }
                 if(lIntStatus == ESTADO_REVOCADO) {
                     lStrResultado = "REVOCADO";
                 }
                 if(lIntStatus == ESTADO_DESCONOCIDO) {
                     lStrResultado = "DESCONOCIDO";
                 }

             } catch (ExcepcionUtilidades | ExcepcionOCSP pki) {
             }
        }

        return lStrResultado;
    }

    /**
     * Obtiene el estado de la petición.
     * @return int.
     */
    public int comprobarEstadoPeticion(){

        int lIntRes = NO_ESTABLECIDO;

        if(aObjEstadoPeticion != null && aObjEstadoPeticion instanceof DEREnumerated){

            DEREnumerated lObjEstado = (DEREnumerated) aObjEstadoPeticion;
            lIntRes = (lObjEstado.getValue()).intValue();

        }

        return lIntRes;
    }

    /**
     * Obtiene el estado del certificado.
     * @return int.
     */
    public int comprobarEstadoCertificado(){

        int lIntRes = NO_ESTABLECIDO;

        if(aObjEstadoPeticion != null && aObjBasicOCSPResponse != null){

            try {
                DERSequence lObjSingleResponse = getSingleResponse(aObjBasicOCSPResponse);
                DERTaggedObject lObjCertStatus = getCertStatus(lObjSingleResponse);

                lIntRes = lObjCertStatus.getTagNo();

            } catch (ExcepcionUtilidades | ExcepcionOCSP pki) {
            }
        }

        return lIntRes;
    }

    /**
     * Obtiene el estado del certificado de una respuesta individual.
     * @param pObjSingleResponse DERSequence, respuesta OCSP.
     * @return DERTaggedObject, objeto cuya etiqueta indica el estado del certificado.
     * @throws ExcepcionOCSP.
     */
    protected DERTaggedObject getCertStatus(DERSequence pObjSingleResponse) throws ExcepcionOCSP{

        //-----------------------------------------------------------------
        // SingleResponse ::= SEQUENCE {
        //                                   certID 	CertID,
        //                                   certStatus CertStatus,         ---> Es lo que nos interesa conocer
        //                                   thisUpdate GeneralizedTime,
        //                                   nextUpdate \[0\] EXPLICIT GeneralizedTime OPTIONAL,
        //                                   singleExtensions \[1\] EXPLICIT Extensions OPTIONAL }
        //-----------------------------------------------------------------
        // Estado del certificado [0] valido
        //                       [1] revocado
        //                       [2] desconocido
        //-----------------------------------------------------------------

        DERTaggedObject lObjRes = null;

        if(pObjSingleResponse.size() >= 2){

            // Si hay hijos cojo el 2º elemento
            DERObject lObjCertStatus = (DERObject) pObjSingleResponse.getObjectAt(1);

            if(lObjCertStatus instanceof DERTaggedObject){

                lObjRes = (DERTaggedObject) lObjCertStatus;

            }else{

                ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
                lObjExcepcion.setCodigoError(1);
                lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
                lObjExcepcion.setDescripcionErrorNativo("Respuesta no válida getCertStatus(DERSequence)");

                throw lObjExcepcion;
            }

        }else{
            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo("Tamaño de respuesta no válido getCertStatus(DERSequence)");

            throw lObjExcepcion;
        }

        return lObjRes;
    }

    /**
     * Obtiene la respuesta de la petición OCSP.
     * @param pObjBytes DERObject, objeto con la respuesta.
     * @return DERSequence, objeto con la respuesta de la petición.
     * @throws ExcepcionOCSP.
     */
    protected DERSequence getSingleResponse(DERObject pObjBytes) throws ExcepcionUtilidades, ExcepcionOCSP{

        //----------------------------------------------------------------------
        // BasicOCSPResponse ::= SEQUENCE {
        //                  tbsResponseData 	ResponseData,
        //                  signatureAlgorithm AlgorithmIdentifier,
        //                  signature 	BIT STRING,
        //                  certs \[0\] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
        //----------------------------------------------------------------------
        // ResponseData ::= SEQUENCE {
        //                  version \[0\] EXPLICIT Version DEFAULT v1,
        //                  responderID 	ResponderID,
        //                  producedAt GeneralizedTime,
        //                  responses 	SEQUENCE OF SingleResponse,       ----> Es lo que nos interesa
        //                  responseExtensions \[1\] EXPLICIT Extensions OPTIONAL }
        //----------------------------------------------------------------------

        DERSequence lObjRes = null;
        DERObject lObjObjSeq = null;
        DERObject lObjObjOctetString = null;
        DEROctetString lObjOctetString = null;
        DERSequence lObjSeq = null;
        boolean lBolExcepcion = false;

        if(pObjBytes instanceof DERTaggedObject){

            lObjObjSeq = ((DERTaggedObject)pObjBytes).getObject();

            if(lObjObjSeq != null && lObjObjSeq instanceof DERSequence){

                lObjSeq = (DERSequence)lObjObjSeq;

                if(lObjSeq.size() >= 2){

                    // Si hay hijos cojo el 2º elemento
                    lObjObjOctetString = (DERObject) lObjSeq.getObjectAt(1);

                    if(lObjObjOctetString instanceof DEROctetString){

                        lObjOctetString = (DEROctetString)lObjObjOctetString;
                        lObjObjSeq = Utilidades.toDER(lObjOctetString.getOctets());

                        if(lObjObjSeq instanceof DERSequence){

                            lObjSeq = (DERSequence)lObjObjSeq;

                            if(lObjSeq.size() > 0){

                                // Si hay hijos cojo el 1º elemento
                                lObjObjSeq = (DERObject) lObjSeq.getObjectAt(0);

                                if(lObjObjSeq instanceof DERSequence){

                                    lObjSeq = (DERSequence)lObjObjSeq;

                                    if(lObjObjSeq instanceof DERSequence){

                                        DERSequence lObjResponseData = (DERSequence)lObjObjSeq;
                                        DERObject lObjDER;
                                        int lIntElemento = 0;

                                        // Buscamos el elemento producedAt
                                        for(lIntElemento=0; lIntElemento < lObjResponseData.size(); lIntElemento++){

                                            lObjDER = (DERObject) lObjResponseData.getObjectAt(lIntElemento);

                                            if(lObjDER instanceof DERGeneralizedTime){

                                                // Cogemos el elemento siguiente
                                                lIntElemento ++;

                                                break;
                                            }
                                        }

                                        if(lIntElemento < lObjResponseData.size()){

                                            lObjObjSeq = (DERObject) lObjResponseData.getObjectAt(lIntElemento);

                                            if(lObjObjSeq != null && lObjObjSeq instanceof DERSequence){

                                                DERSequence lObjResponses = (DERSequence)lObjObjSeq;

                                                if(lObjResponses.size() > 0){

                                                    lObjObjSeq = (DERObject) lObjResponses.getObjectAt(0);

                                                    if(lObjObjSeq instanceof DERSequence){

                                                        lObjRes = (DERSequence) lObjObjSeq;

                                                    }else{
                                                        // Error
                                                        lBolExcepcion = true;
                                                    }
                                                }else{
                                                    // Error
                                                    lBolExcepcion = true;
                                                }
                                            }else{
                                                // Error
                                                lBolExcepcion = true;
                                            }
                                        }else{
                                            // Error
                                            lBolExcepcion = true;
                                        }
                                    }else{
                                        // Error
                                        lBolExcepcion = true;
                                    }
                                }else{
                                    // Error
                                    lBolExcepcion = true;
                                }
                            }else{
                                // Error
                                lBolExcepcion = true;
                            }
                        }else{
                            // Error
                            lBolExcepcion = true;
                        }
                    }else{
                        // Error
                        lBolExcepcion = true;
                    }
                }else{
                    // Error
                    lBolExcepcion = true;
                }
            }else{
                // Error
                lBolExcepcion = true;
            }
        }else{
            // Error
            lBolExcepcion = true;
        }

        if(lBolExcepcion){

            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo("Error obtener respuesta getSingleResponse(DERObject)");

            throw lObjExcepcion;
        }

        return lObjRes;
    }

    /**
     * Realiza la petición OCSP.
     * @param pObjCert Certificado, certificado a verificar.
     * @param pObjCACert Certificado, certificado de la AC.
     * @param pStrURLocsp String, URL del servidor OCSP.
     * @throws ExcepcionOCSP.
     */
    protected void realizarPeticionOCSP(Certificado pObjCert, Certificado pObjCACert, String pStrURLocsp) throws ExcepcionOCSP {

        X509Certificate lObjCert = pObjCert.toX509();
        X509Certificate lObjCACert = pObjCACert.toX509();

        // Comprobar que la AC del certificado a comprobar coincide con la que se indica como AC.
        // Generar la petición OCSP.
        if(lObjCert.getIssuerDN().toString().equalsIgnoreCase(lObjCACert.getSubjectDN().toString())){

            byte[] lBytOCSP = generarPeticionOCSP(lObjCert, lObjCACert);
            enviarPeticionOCSP(lBytOCSP, pStrURLocsp);
            comprobarRespuestaOCSP(lObjCert, lObjCACert);

        }else{
            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo("Error realizar petición "
                +"realizarPeticionOCSP(Certificado, Certificado, String)");

            throw lObjExcepcion;
        }
    }

    /**
     * Comprueba que la respuesta básica recibida está firmada por la AC, o por un respondedor al que
     * la AC ha emitido un certificado para firmar respuestas OCSP, y que su primera respuesta
     * individual, la que se lee, es la del certificado pedido.
     * @param pObjCert X509Certificate, certificado a verificar.
     * @param pObjCACert X509Certificate, certificado de la AC.
     * @throws ExcepcionOCSP.
     */
    protected void comprobarRespuestaOCSP(X509Certificate pObjCert, X509Certificate pObjCACert) throws ExcepcionOCSP{

        // Sin respuesta básica no hay estado del certificado que comprobar
        if(aObjBasicOCSPResponse == null){
            return;
        }

        boolean lBolValida = false;
        try{
            // ResponseBytes ::= SEQUENCE { responseType OBJECT IDENTIFIER, response OCTET STRING }
            DERSequence lObjResponseBytes = (DERSequence) ((DERTaggedObject) aObjBasicOCSPResponse).getObject();
            BasicOCSPResp lObjRespuesta = new BasicOCSPResp(BasicOCSPResponse.getInstance(
                Utilidades.toDER(((ASN1OctetString) lObjResponseBytes.getObjectAt(1)).getOctets())));

            lBolValida = lObjRespuesta.verify(pObjCACert.getPublicKey(), "BC");

            // Respondedor delegado: un certificado de la respuesta emitido por la AC con el uso OCSPSigning
            X509Certificate[] lObjCerts = lObjRespuesta.getCerts("BC");
            for(int i = 0; !lBolValida && lObjCerts != null && i < lObjCerts.length; i++){
                List lObjUsos = lObjCerts[i].getExtendedKeyUsage();
                if(lObjUsos != null && lObjUsos.contains("1.3.6.1.5.5.7.3.9")){
                    lObjCerts[i].verify(pObjCACert.getPublicKey());
                    lBolValida = lObjRespuesta.verify(lObjCerts[i].getPublicKey(), "BC");
                }
            }

            CertificateID lObjCertID = lObjRespuesta.getResponses()[0].getCertID();
            lBolValida = lBolValida && pObjCert.getSerialNumber().equals(lObjCertID.getSerialNumber())
                && Arrays.equals(getIssuerNameHash(pObjCert).getOctets(), lObjCertID.getIssuerNameHash())
                && Arrays.equals(getKeyHash(pObjCACert).getOctets(), lObjCertID.getIssuerKeyHash());

        }catch(Exception e){
            lBolValida = false;
        }

        if(!lBolValida){
            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo("Respuesta no verificada "
                +"comprobarRespuestaOCSP(X509Certificate, X509Certificate)");

            throw lObjExcepcion;
        }
    }

    /**
     * Envia la petición al servidor.
     * @param pBytPeticionOCSP byte[], petición OCSP.
     * @param pStrURLocsp String, URL del servidor OCSP.
     * @throws ExcepcionOCSP.
     */
    protected void enviarPeticionOCSP(byte[] pBytPeticionOCSP, String pStrURLocsp) throws ExcepcionOCSP{

        try{
            DERObject lObjDER = null;

            URL lObjUrl = new URL(pStrURLocsp);

            HttpURLConnection lObjHttp = (HttpURLConnection) lObjUrl.openConnection();
            lObjHttp.setRequestMethod("POST");
            lObjHttp.setRequestProperty("Content-Type", "application/ocsp-request");
            lObjHttp.setDoOutput(true);
            lObjHttp.setDoInput(true);

            DataOutputStream lOut = new DataOutputStream(lObjHttp.getOutputStream());
            lOut.write(pBytPeticionOCSP, 0, pBytPeticionOCSP.length);
            lOut.flush();

            int    lIntResponseCode = lObjHttp.getResponseCode();
            String lStrContentType = lObjHttp.getContentType();

            if(lIntResponseCode == HttpURLConnection.HTTP_OK && lStrContentType.equalsIgnoreCase("application/ocsp-response")){
                int lIntLongitud = lObjHttp.getContentLength();

                DataInputStream lObjData = new DataInputStream(lObjHttp.getInputStream());
                byte[] lBytRespuesta = new byte[lIntLongitud];
                lObjData.readFully(lBytRespuesta, 0, lBytRespuesta.length);

                lObjDER = Utilidades.toDER(lBytRespuesta);

                if(lObjDER instanceof DERSequence){

                    DERSequence lObjSeq = (DERSequence)lObjDER;
                    int lIntNumElementos = lObjSeq.size();


                    if (lIntNumElementos > 0){

                        aObjEstadoPeticion = (DERObject) lObjSeq.getObjectAt(0);

                        if(lIntNumElementos >= 2){

                            aObjBasicOCSPResponse = (DERObject) lObjSeq.getObjectAt(1);
                        }

                    }else{
                        ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
                        lObjExcepcion.setCodigoError(1);
                        lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
                        lObjExcepcion.setDescripcionErrorNativo("Error enviar petición "
                            +"enviarPeticionOCSP(byte[], String)");

                        throw lObjExcepcion;
                    }

                }else{
                    ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
                    lObjExcepcion.setCodigoError(1);
                    lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
                    lObjExcepcion.setDescripcionErrorNativo("Error enviar petición "
                        +"enviarPeticionOCSP(byte[], String)");

                    throw lObjExcepcion;
                }

            }else{
                ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
                lObjExcepcion.setCodigoError(1);
                lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
                lObjExcepcion.setDescripcionErrorNativo("Error enviar petición "
                    +"enviarPeticionOCSP(byte[], String)");

                throw lObjExcepcion;
            }

        }catch (MalformedURLException e){
            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo((new StringBuffer(e.toString()))
                .append(" enviarPeticionOCSP(byte[], String)").toString());

            throw lObjExcepcion;

        }catch (ProtocolException e) {
            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo((new StringBuffer(e.toString())).
                append(" enviarPeticionOCSP(byte[], String)").toString());

            throw lObjExcepcion;

        }catch (IOException e) {
            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo((new StringBuffer(e.toString())).
                append(" enviarPeticionOCSP(byte[], String)").toString());

            throw lObjExcepcion;

        }catch (Exception e) {
            ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
            lObjExcepcion.setDescripcionErrorNativo((new StringBuffer(e.toString())).
                append(" enviarPeticionOCSP(byte[], String)").toString());

            throw lObjExcepcion;
        }
    }

    /**
     * Construye la petición OCSP.
     * @param pObjCert X509Certificate, certificado a verificar.
     * @param pObjCACert X509Certificate, certificado de la AC.
     * @return byte[], petición OCSP.
     * @throws ExcepcionOCSP.
     */
     protected byte[] generarPeticionOCSP(X509Certificate pObjCert, X509Certificate pObjCACert) throws ExcepcionOCSP {

         // Contenido de una petición OCSP
         // ------------------------------
         //  OCSPRequest ::= SEQUENCE { tbsRequest 	TBSRequest,
         //                             optionalSignature 	OPTIONAL [0] EXPLICIT Signature OPTIONAL }
         //  TBSRequest ::= SEQUENCE { version \[0\] EXPLICIT Version DEFAULT v1,
         //                             requestorName   [1] EXPLICITGeneralName OPTIONAL,
         //                             requestList       SEQUENCE OF Request,
         //                             requestExtensions   \[2\] EXPLICIT Extensions OPTIONAL }
         //  Request ::= SEQUENCE { reqCert                 CertID,
         //                         singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL}
         //  CertID ::= SEQUENCE { hashAlgorithm         HashAlgorithm,
         //                        issuerNameHash        OCTET STRING,
         //                        issuerKeyHash         OCTET STRING,
         //                        serialNumber          CertificateSerialNumber }
         //------------------------------

         byte[] lBytRes = null;
         ByteArrayOutputStream lObjOut  = null;
         DEROutputStream lObjDerOut = null;

         //CertID ::= SEQUENCE {
         //                      hashAlgorithm         HashAlgorithm,                       ----> EL HASH DE: AlgorithmIdentifier
         //                      issuerNameHash        OCTET STRING,                        ----> EL HASH DE: Issuer Name
         //                      issuerKeyHash         OCTET STRING,                        ----> EL HASH DE: ClavePublica
         //                      serialNumber          CertificateSerialNumber }            ----> NUMERO DE SERIE

         //HashAlgorithm --------> AlgorithmIdentifier
         // AlgorithmIdentifier  ::=  SEQUENCE  {
         //                                        algorithm                    OBJECT IDENTIFIER,
         //                                        parameters                   ANY DEFINED BY algorithm OPTIONAL  }
         try{
             DEREncodableVector lObjVector = new DEREncodableVector();

             lObjVector.add(OIWObjectIdentifiers.idSHA1);
             lObjVector.add(new DERNull());

             DERSequence lObjAlgorithmIdentifier = new DERSequence(lObjVector);

             // issuerNameHash ---> OCTET STRING not including the tag and length bytes.
             DEROctetString lObjIssuerNameHash = getIssuerNameHash(pObjCert);

             // issuerKeyHash ----> OCTET STRING. The hash shall be calculated over the DER encoding of the issuer's public key.
             // (excluding the tag, length, and number of unused bits).
             DEROctetString lObjIssuerKeyHash = getKeyHash(pObjCACert);

             // Los números de serie del certificado se convierten a DERObject
             DERInteger lObjCertificateSerialNumber = new DERInteger(pObjCert.getSerialNumber());

            lObjVector = new DEREncodableVector();
            lObjVector.add(lObjAlgorithmIdentifier);
            lObjVector.add(lObjIssuerNameHash);
            lObjVector.add(lObjIssuerKeyHash);
            lObjVector.add(lObjCertificateSerialNumber);

            DERSequence lObjCertID = new DERSequence(lObjVector);

            //Request ::= SEQUENCE {
            //                      reqCert  CertID,
            //                      singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL}
            lObjVector = new DEREncodableVector();
            lObjVector.add(lObjCertID);
            DERSequence lObjRequest = new DERSequence(lObjVector);

            //TBSRequest ::= SEQUENCE {
            //                         version \[0\] EXPLICIT Version DEFAULT v1,
            //                         requestorName   [1] EXPLICITGeneralName OPTIONAL,
            //                         requestList       SEQUENCE OF Request,
            //                         requestExtensions   \[2\] EXPLICIT Extensions OPTIONAL }
            // La versión (v1, de valor 0) se incluye de forma explícita en la petición.
            DERInteger lObjVersion = new DERInteger(0);
            DERTaggedObject lObjVersionTagged = new DERTaggedObject(true, 0x00, lObjVersion);

            DEREncodableVector lObjVectorReq = new DEREncodableVector();
            lObjVectorReq.add(lObjRequest);
            DERSequence lObjSeq = new DERSequence(lObjVectorReq);

            lObjVector = new DEREncodableVector();
            lObjVector.add(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.4"));
            DEROctetString lObjResponseTypes = new DEROctetString(getResponseTypesEncoded());
            lObjVector.add(lObjResponseTypes);
            DERSequence lObjExtension = new DERSequence(lObjVector);

            lObjVector = new DEREncodableVector();
            lObjVector.add(lObjExtension);
            DERSequence lObjExtensions = new DERSequence(lObjVector);

            DERTaggedObject lTaggedExtension = new DERTaggedObject(true, 0x02, lObjExtensions);

            lObjVector = new DEREncodableVector();
            lObjVector.add(lObjVersionTagged);
            lObjVector.add(lObjSeq);
            lObjVector.add(lTaggedExtension);

            DERSequence lObjTBSRequest = new DERSequence(lObjVector);

            lObjVector = new DEREncodableVector();
            lObjVector.add(lObjTBSRequest);

            DERSequence lObjOCSPRequest = new DERSequence(lObjVector);

            lObjOut  = new ByteArrayOutputStream();
            lObjDerOut = new DEROutputStream(lObjOut);

            lObjDerOut.writeObject(lObjOCSPRequest);

            lObjDerOut.close();

            lBytRes = lObjOut.toByteArray();

         }catch(Exception e){
             ExcepcionOCSP lObjExcepcion = new ExcepcionOCSP();
             lObjExcepcion.setCodigoError(1);
             lObjExcepcion.setDescripcionError("No se ha podido crear una consulta OCSP.");
             lObjExcepcion.setDescripcionErrorNativo((new StringBuffer(e.toString())).
                 append(" generarPeticionOCSP (X509Certificate, X509Certificate)").toString());

             throw lObjExcepcion;
         }

         return lBytRes;
    }

    /**
     * Devuelve el tipo de respuesta.
     * @return byte[].
     * @throws ExcepcionOCSP.
     */
    protected byte[] getResponseTypesEncoded() throws ExcepcionOCSP, ExcepcionUtilidades{

        byte[] lBytRes = null;

        DEREncodableVector lObjVector = new DEREncodableVector();
        lObjVector.add(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1"));
        DERSequence lObjExtension = new DERSequence(lObjVector);

        lBytRes = Utilidades.fromDER(lObjExtension);

        return lBytRes;
    }

    /**
     * Devuelve el hash SHA-1 del nombre del emisor del certificado.
     * @param pObjCert X509Certificate, certificado.
     * @return DEROctetString.
     * @throws ExcepcionOCSP.
     */
    protected DEROctetString getIssuerNameHash(X509Certificate pObjCert) throws ExcepcionOCSP, ExcepcionUtilidades{

        Digest lObjHashEncoder = new SHA1Digest();
        byte[] lBytIssuerNameHash = new byte[lObjHashEncoder.getDigestSize()];
        // El nombre del emisor tal como está codificado en el certificado
        byte[] lBytIssuerNameDER = pObjCert.getIssuerX500Principal().getEncoded();

        lObjHashEncoder.update(lBytIssuerNameDER,0,lBytIssuerNameDER.length);
        lObjHashEncoder.doFinal(lBytIssuerNameHash,0);

        DEROctetString lObjIssuerNameHash = new DEROctetString(lBytIssuerNameHash);

        return lObjIssuerNameHash;
    }

    /**
     * Devuelve el hash SHA-1 de la clave pública del certificado.
     * @param pObjCert X509Certificate, certificado.
     * @return DEROctetString.
     * @throws ExcepcionOCSP.
     */
    protected DEROctetString getKeyHash(X509Certificate pObjCert) throws ExcepcionOCSP, ExcepcionUtilidades{

        byte[] lBytIssuerKey = null;
        Digest lObjHashEncoder = new SHA1Digest();
        byte[] lBytIssuerKeyHash = new byte[lObjHashEncoder.getDigestSize()];

        // La clave codificada es una secuencia; se toma su primer BIT STRING, que contiene la clave pública.
        byte[] lBytKeyIssuerDER = pObjCert.getPublicKey().getEncoded();
        DERObject lObjKeyIssuer = Utilidades.toDER(lBytKeyIssuerDER);
        DERObject lObjComponente;

        if(lObjKeyIssuer instanceof ASN1Sequence){
            ASN1Sequence lObjSeq = (ASN1Sequence)lObjKeyIssuer;
            Enumeration lObjComponentes = lObjSeq.getObjects();

            while(lObjComponentes.hasMoreElements()){

                lObjComponente = (DERObject) lObjComponentes.nextElement();

                if(lObjComponente instanceof DERBitString){

                    DERBitString lObjBitString =(DERBitString)lObjComponente;
                    lBytIssuerKey = lObjBitString.getBytes();
                    break;
                }
            }
        }

        lObjHashEncoder.update(lBytIssuerKey,0,lBytIssuerKey.length);
        lObjHashEncoder.doFinal(lBytIssuerKeyHash,0);

        DEROctetString lObjIssuerKeyHash = new DEROctetString(lBytIssuerKeyHash);

        return lObjIssuerKeyHash;
    }
}
