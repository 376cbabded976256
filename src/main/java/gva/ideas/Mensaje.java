/*
 * Packs a block of data, its signature and the signer's certificate into a small XML document,
 * writes that document to a file or reads it back, and checks the signature against the data. One
 * constructor builds the DOM from raw bytes and the other parses a file; both leave the result in
 * the shared document field that every other method reads. The getters find each part by element
 * name and decode its CUERPO attribute, and comprobarIntegridadFirma chains all three getters with
 * the platform Signature API. Failures are reported as ExcepcionMensaje objects carrying an error
 * code and a description.
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionMensaje;
import gva.ideas.excepciones.ExcepcionPKI;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Mensaje {

	/**
	 * The whole message; every getter and guardarXML read from this document alone, never from the
	 * root field.
	 */
	private Document aObjDoc;
	/**
	 * Root MENSAJE_FIRMADO element, assigned only by the byte-array constructor; after loading
	 * from a file it stays null, which the getters tolerate because they search the document.
	 */
	private Element aObjRaiz;
	
    /**
     * Builds the message in memory with its children in the order DATOS, CERTIFICADO, FIRMA, which
     * differs from the parameter order (data, signature, certificate), so callers must pass the
     * signature second. Each part is an empty element whose CUERPO attribute holds the bytes
     * encoded by Utilidades.BytestoBase64, the form the getters decode with
     * Utilidades.Base64toBytes.
     */
    public Mensaje(byte[] pBytesDatos, byte[] pBytesFirma, byte[] pBytesCertificado) throws ExcepcionMensaje {


    	
    	//Creamos el documento XML
    	
    	DocumentBuilderFactory lObjDBF = null;
    	DocumentBuilder lObjDB = null;
    	
		lObjDBF = DocumentBuilderFactory.newInstance();    		
		try {
			lObjDB = lObjDBF.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
			throw lObjExcepcion;
		}
		aObjDoc = lObjDB.newDocument();

    	//Creamos el nodo raiz
		
		aObjRaiz = aObjDoc.createElement("MENSAJE_FIRMADO");
		// The root has to be attached to the document, or getElementsByTagName on the document
		// would not reach the children added below.
		aObjDoc.appendChild(aObjRaiz);
		
		// Apendamos el Objeto DATOS
		
		Element lObjNodoDatos = aObjDoc.createElement("DATOS");
		aObjRaiz.appendChild(lObjNodoDatos);
		String lStrDatos = Utilidades.BytestoBase64(pBytesDatos);
		lObjNodoDatos.setAttribute("CUERPO", lStrDatos);		
		
		// Apendamos el Objeto CERTIFICADO
		
		Element lObjNodoCertificado = aObjDoc.createElement("CERTIFICADO");
		aObjRaiz.appendChild(lObjNodoCertificado);
		String lStrCertificado = Utilidades.BytestoBase64(pBytesCertificado);
		lObjNodoCertificado.setAttribute("CUERPO", lStrCertificado);		
		
		// Apendamos el Objeto FIRMA
		
		Element lObjNodoFirma = aObjDoc.createElement("FIRMA");
		aObjRaiz.appendChild(lObjNodoFirma);
		String lStrFirma = Utilidades.BytestoBase64(pBytesFirma);
		lObjNodoFirma.setAttribute("CUERPO", lStrFirma);		

    }
    
    /**
     * Loads a message previously written by guardarXML. Parser setup failures give INI_OBJETOS,
     * while malformed XML (SAXException) and an unreadable file (IOException) both give
     * CARGA_DE_FICHERO_NO_VALIDA, each with the native text tagged by the constructor signature.
     * The structure is not checked here, so a missing part only surfaces when its getter runs.
     */
    public Mensaje(String pStrRutaXML) throws ExcepcionMensaje {

    	DocumentBuilderFactory lObjDBF = null;
    	DocumentBuilder lObjDB = null;
    	
    	try{
			lObjDBF = DocumentBuilderFactory.newInstance();    		
			// No se admiten DOCTYPE para evitar entidades externas
			lObjDBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			lObjDB = lObjDBF.newDocumentBuilder();

			aObjDoc = lObjDB.newDocument();
			File lObjXML = new File(pStrRutaXML);
			aObjDoc = lObjDB.parse(lObjXML);	    	
		} catch (ParserConfigurationException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Mensaje(String)");
			throw lObjExcepcion;
		} catch (SAXException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Mensaje(String)");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Mensaje(String)");
			throw lObjExcepcion;
		}
    	
    }
    
       
    /**
     * Writes the document to the given path through a Transformer created without a stylesheet,
     * which copies the DOM unchanged, so the file can be read back by the String constructor.
     */
    public void guardarXML(String pStrRutaFichero) throws ExcepcionMensaje{
    	
    	File lObjFichero = new File(pStrRutaFichero);
    	
    	TransformerFactory lObjTFactory = TransformerFactory.newInstance();
    	
		try {
			Transformer lObjTransformer = lObjTFactory.newTransformer();
			DOMSource lObjOrigen = new DOMSource(aObjDoc);
			StreamResult lObjDestino = new StreamResult(lObjFichero); 
			lObjTransformer.transform(lObjOrigen, lObjDestino); 
		} catch (TransformerConfigurationException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " GuardarXML(String)");
			throw lObjExcepcion;
		} catch (TransformerException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CREAR_XML);
			lObjExcepcion.setDescripcionError("No se pudo crear el fichero XML.");
			throw lObjExcepcion;
			
		} 
		
    }
    
    /**
     * Decodes the first FIRMA element in document order. With no such element item(0) is null, and
     * the resulting NullPointerException, like any decoding error, is caught by the broad catch
     * and turned into REC_FIRMA.
     */
    public byte[] getFirma() throws ExcepcionMensaje {
    
    	try{    	
	    	NodeList lColNodos = aObjDoc.getElementsByTagName("FIRMA");
	    	Element lObjElemento = (Element) lColNodos.item(0);
	    	String lStrFirma = lObjElemento.getAttribute("CUERPO");
	    	byte[] lByteFirma = Utilidades.Base64toBytes(lStrFirma);
	    	return lByteFirma;
    	
    	} catch (Exception e){
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_FIRMA);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información de la FIRMA.");
			throw lObjExcepcion;
		}    	
    	
    }
    
    /**
     * Same lookup for CERTIFICADO, but the decoded bytes are also turned into a Certificado, so a
     * certificate that cannot be built is reported as REC_CER along with the native exception
     * text.
     */
    public Certificado getCertificado() throws ExcepcionMensaje {
    
    	try{    	
	    	NodeList lColNodos = aObjDoc.getElementsByTagName("CERTIFICADO");
	    	Element lObjElemento = (Element) lColNodos.item(0);
	    	String lStrCertificado = lObjElemento.getAttribute("CUERPO");
	    	byte[] lBytCertificado = Utilidades.Base64toBytes(lStrCertificado);
			Certificado lObjCertificado = new Certificado(lBytCertificado);
			return lObjCertificado;
    	
    	} catch (Exception e){
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_CER);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información del CERTIFICADO.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificado()");
			throw lObjExcepcion;
		}    	
    	
    }  
    
    /**
     * Decodes the first DATOS element; any failure becomes REC_DATOS without native detail.
     */
    public byte[] getDatos() throws ExcepcionMensaje {
    
    	try{
			
	    	NodeList lColNodos = aObjDoc.getElementsByTagName("DATOS");
	    	Element lObjElemento = (Element) lColNodos.item(0);
	    	String lStrDatos = lObjElemento.getAttribute("CUERPO");
	    	byte[] lByteDatos = Utilidades.Base64toBytes(lStrDatos);
	    	return lByteDatos;    	
			
		} catch (Exception e){
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_DATOS);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información de DATOS.");
			throw lObjExcepcion;
		}    	

    	
    }    
    
    /**
     * Verifies the stored signature over the stored data with the public key of the stored
     * certificate, using the algorithm named by the ALGORITMO_FIRMA property. A signature that
     * merely does not match returns false; getter failures propagate with their own codes, while
     * an unknown algorithm, an unusable key or a malformed signature all map to
     * OPERACION_VALIDAR_FIRMA_NO_VALIDA.
     */
    public boolean comprobarIntegridadFirma() throws ExcepcionPKI {
    	
    	try{
    	
    		byte[] lBytFirma = getFirma();
    		Certificado lObjCertificado = getCertificado();
    		byte[] lBytDatos = getDatos();
    		PublicKey lObjPubKey = lObjCertificado.getClavePublica();
    		String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
    		
    		Signature lObjFirma = Signature.getInstance(lStrAlg);
    		// initVerify has to come before update and verify; on an uninitialised Signature those
    		// calls throw SignatureException.
    		lObjFirma.initVerify(lObjPubKey);
    		lObjFirma.update(lBytDatos, 0, lBytDatos.length);
    		
    		boolean lBolRes = lObjFirma.verify(lBytFirma);
    		
    		return lBolRes;
    	
    	} catch (NoSuchAlgorithmException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
			throw lObjExcepcion;			
		} catch (InvalidKeyException e) {	
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
			throw lObjExcepcion;
		} catch (SignatureException e) {	
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
			throw lObjExcepcion;
		}
    	
    	
    	
    }
    
    
}
