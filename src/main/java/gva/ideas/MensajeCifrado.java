/*
 * Wraps encrypted data, a session key and a RANDOM_DATA block in an XML envelope that can be built
 * from raw parts, written to a file or a byte array, and parsed back from either form. All three
 * constructors set the shared document field that every getter and serializer reads. The getters
 * find each part by element name and decode its CUERPO attribute, and descifrar gathers the three
 * parts and hands them to a DispositivoPKI, which does the decryption itself. getBytes pairs with
 * the byte-array constructor and guardarXML with the path constructor, so each output can be
 * loaded back.
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionMensaje;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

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

public class MensajeCifrado {

	/**
	 * The whole envelope; getters, guardarXML and getBytes all work from this document alone.
	 */
	private Document aObjDoc;
	/**
	 * Root MENSAJE_CIFRADO element, assigned only when building from parts; both parsing
	 * constructors leave it null, which the getters tolerate because they search the document.
	 */
	private Element aObjRaiz;
	
    /**
     * Builds the envelope in memory with children DATOS_CIFRADOS, LLAVE_SESION and RANDOM_DATA, in
     * the same order as the parameters. Each part is stored as the CUERPO attribute, encoded by
     * Utilidades.BytestoBase64, so the getters can decode it with Utilidades.Base64toBytes.
     */
    public MensajeCifrado(byte[] pBytDatosCifrados, byte[] pBytLlaveSesion, byte[] pBytRandomData) throws ExcepcionMensaje {


    	
    	//Creamos el documento XML
    	
    	DocumentBuilderFactory lObjDBF = null;
    	DocumentBuilder lObjDB = null;
    	
		lObjDBF = DocumentBuilderFactory.newInstance();    		
		try {
			lObjDB = lObjDBF.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Only the code and a fixed description are set here; the parsing constructors also
			// attach the native exception text.
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
			throw lObjExcepcion;
		}
		aObjDoc = lObjDB.newDocument();

    	//Creamos el nodo raiz
		
		aObjRaiz = aObjDoc.createElement("MENSAJE_CIFRADO");
		aObjDoc.appendChild(aObjRaiz);
		
		// Apendamos el Objeto DATOS_CIFRADOS
		
		Element lObjNodoDatosEncriptados = aObjDoc.createElement("DATOS_CIFRADOS");
		aObjRaiz.appendChild(lObjNodoDatosEncriptados);
		String lStrDatosEncriptados = Utilidades.BytestoBase64(pBytDatosCifrados);
		lObjNodoDatosEncriptados.setAttribute("CUERPO", lStrDatosEncriptados);		
		
		// Apendamos el Objeto LLAVE_SESION
		
		Element lObjNodoLlaveSesion = aObjDoc.createElement("LLAVE_SESION");
		aObjRaiz.appendChild(lObjNodoLlaveSesion);
		String lStrLlaveSesion = Utilidades.BytestoBase64(pBytLlaveSesion);
		lObjNodoLlaveSesion.setAttribute("CUERPO", lStrLlaveSesion);		
		
		// Apendamos el Objeto RANDOM_DATA
		
		Element lObjNodoRandomData = aObjDoc.createElement("RANDOM_DATA");
		aObjRaiz.appendChild(lObjNodoRandomData);
		String lStrRandomData = Utilidades.BytestoBase64(pBytRandomData);
		lObjNodoRandomData.setAttribute("CUERPO", lStrRandomData);		

    }
    
    /**
     * Parses an envelope held in memory, typically the output of getBytes. Error mapping matches
     * the path constructor: setup problems give INI_OBJETOS, and malformed XML or a read error
     * give CARGA_DE_FICHERO_NO_VALIDA, tagged with this constructor's signature.
     */
    public MensajeCifrado(byte[] pBytDatos) throws ExcepcionMensaje {

    	DocumentBuilderFactory lObjDBF = null;
    	DocumentBuilder lObjDB = null;
    	
    	try{
			lObjDBF = DocumentBuilderFactory.newInstance();    		
			// No se admiten DOCTYPE para evitar entidades externas
			lObjDBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			lObjDB = lObjDBF.newDocumentBuilder();

			aObjDoc = lObjDB.newDocument();
			// The parsed document replaces the empty one just created, so after this line aObjDoc
			// reflects exactly the given bytes.
			aObjDoc = lObjDB.parse(new ByteArrayInputStream(pBytDatos));
		} catch (ParserConfigurationException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " MensajeCifrado(byte[])");
			throw lObjExcepcion;
		} catch (SAXException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " MensajeCifrado(byte[])");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " MensajeCifrado(byte[])");
			throw lObjExcepcion;
		}
    	
    }
    
    /**
     * Same as the byte-array constructor, but the XML is read from the file at pStrRutaXML, such
     * as one written by guardarXML.
     */
    public MensajeCifrado(String pStrRutaXML) throws ExcepcionMensaje {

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
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " MensajeCifrado(String)");
			throw lObjExcepcion;
		} catch (SAXException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " MensajeCifrado(String)");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " MensajeCifrado(String)");
			throw lObjExcepcion;
		}
    	
    }
    
    
    
       
    /**
     * Copies the DOM unchanged into the file through a Transformer created without a stylesheet.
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
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " guardarXML(String)");
			throw lObjExcepcion;
		} catch (TransformerException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CREAR_XML);
			lObjExcepcion.setDescripcionError("No se pudo crear el fichero XML.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " guardarXML(String)");
			throw lObjExcepcion;
		}		
		
    }
    
    /**
     * Serialises the document into memory with the same identity transform as guardarXML,
     * producing the byte form that MensajeCifrado(byte[]) parses.
     */
    public byte[] getBytes() throws ExcepcionMensaje{
    	
    	
    	
    	byte[] lBytRes = "".getBytes();
    	ByteArrayOutputStream lObjSalida = new ByteArrayOutputStream();
    	
    	TransformerFactory lObjTFactory = TransformerFactory.newInstance();
    	
		try {
			Transformer lObjTransformer = lObjTFactory.newTransformer();
			DOMSource lObjOrigen = new DOMSource(aObjDoc);
			StreamResult lObjDestino = new StreamResult(lObjSalida); 
			lObjTransformer.transform(lObjOrigen, lObjDestino);
			// The bytes are copied out before close, so the returned array does not depend on the
			// stream afterwards.
			lBytRes = lObjSalida.toByteArray();
			// Closing a ByteArrayOutputStream has no effect, but close declares IOException, which
			// is why the third catch block is required.
			lObjSalida.close();
			return lBytRes;
		} catch (TransformerConfigurationException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getBytes()");
			throw lObjExcepcion;
		} catch (TransformerException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CREAR_XML);
			lObjExcepcion.setDescripcionError("No se pudo crear el fichero XML.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getBytes()");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CREAR_XML);
			lObjExcepcion.setDescripcionError("No se pudo crear el fichero XML.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getBytes()");
			throw lObjExcepcion;
		}			
    	
    }
    
    /**
     * Decodes the first LLAVE_SESION element in document order. A missing element makes item(0)
     * null, and the resulting NullPointerException is caught and reported as REC_LLAVE_SESION.
     */
    public byte[] getLlaveSesion() throws ExcepcionMensaje {
    
    	try{    	
	    	NodeList lColNodos = aObjDoc.getElementsByTagName("LLAVE_SESION");
	    	Element lObjElemento = (Element) lColNodos.item(0);
	    	String lStrLlaveSesion = lObjElemento.getAttribute("CUERPO");
	    	byte[] lByteLlaveSesion = Utilidades.Base64toBytes(lStrLlaveSesion);
	    	return lByteLlaveSesion;
    	
    	} catch (Exception e){
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_LLAVE_SESION);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información de la LLAVE DE SESION.");
			throw lObjExcepcion;
		}    	
    	
    } 
    
    /**
     * Alternative name that delegates to getDatosCifrados, so both return the same bytes and raise
     * the same errors.
     */
    public byte[] getDatosEncriptados() throws ExcepcionMensaje {
    	return getDatosCifrados();
    }
    
    
    
    /**
     * Decodes the first DATOS_CIFRADOS element; a missing element or a decoding error becomes
     * REC_DATOS_CIFRADOS.
     */
    public byte[] getDatosCifrados() throws ExcepcionMensaje {
    
    	try{    	
	    	NodeList lColNodos = aObjDoc.getElementsByTagName("DATOS_CIFRADOS");
	    	Element lObjElemento = (Element) lColNodos.item(0);
	    	String lStrDatosEncriptados = lObjElemento.getAttribute("CUERPO");
	    	byte[] lByteDatosEncriptados = Utilidades.Base64toBytes(lStrDatosEncriptados);
	    	return lByteDatosEncriptados;
    	
    	} catch (Exception e){
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_DATOS_CIFRADOS);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información de DATOS ENCRIPTADOS.");
			throw lObjExcepcion;
		}    	
    	
    } 
    
    /**
     * Decodes the first RANDOM_DATA element, with the same null handling as the other getters.
     */
    public byte[] getRandomData() throws ExcepcionMensaje {
    
    	try{    	
	    	NodeList lColNodos = aObjDoc.getElementsByTagName("RANDOM_DATA");
	    	Element lObjElemento = (Element) lColNodos.item(0);
	    	String lStrRandomData = lObjElemento.getAttribute("CUERPO");
	    	byte[] lByteRandomData = Utilidades.Base64toBytes(lStrRandomData);    	
			return lByteRandomData;
    	
    	} catch (Exception e){
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_CER);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información del CERTIFICADO.");
			throw lObjExcepcion;
		}    	
    	
    } 

    /**
     * Returns whatever the device produces from the three decoded parts; the envelope itself does
     * no cryptography.
     */
    public byte[] descifrar(DispositivoPKI pObjDispositivoPKI) throws ExcepcionMensaje, ExcepcionDispositivoPKI, ExcepcionPoliticaPKI{
    	
    	byte[] lBytDatosDescifrados = null;
    	
    	// All three parts are decoded before the device is called, so a malformed envelope fails
    	// with ExcepcionMensaje before pObjDispositivoPKI is used.
    	byte[] lBytLlaveSesion = getLlaveSesion();
    	byte[] lBytDatosCifrados = getDatosCifrados();
    	byte[] lBytRandomData = getRandomData();
    	
		// Arguments go in the order data, session key, random block, which differs from the
		// storage order of key and data, so it must match the device method's signature.
		lBytDatosDescifrados = pObjDispositivoPKI.descifrar(lBytDatosCifrados, lBytLlaveSesion, lBytRandomData);
    	
		return lBytDatosDescifrados;
		
	}

}
