package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionMensaje;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS7SignedData;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * CLASE MENSAJEFIRMADO<BR>
 * Esta clase implementa un mensaje firmado y proporciona todos los m&eacute;todos
 * disponibles para su utilizaci&oacute;n.<BR>
 * La estructura tipo de un MENSAJEFIRMADO se puede definir as&iacute;: <BR>
 * - DATOS<BR> - FIRMA<BR> - CERTIFICADO<BR>
 * 
 */
public class MensajeFirmado {

	/**Constante que identifica el dato que se usa de entrada en crear es un fichero PKCS7*/
	public final int PKCS7 = 1;

	/**Constante que identifica el dato que se usa de entrada en crear es un fichero XML*/
	public final int XML = 2;

	/**Objeto que representa el certificado que firma los datos*/
	private Certificado aObjCertificado;

	/**Objeto que representa el array de bytes aBytDatos de los datos originales que se firman*/
	private byte[] aBytDatos;

	/**Objeto que representa el array de bytes aBytFirma de los datos firmados*/
	private byte[] aBytFirma;

	/**Objeto que representa si se ha cargado el objeto a partir del XML{@link #XML} o del objeto PKCS7{@link #PKCS7}*/
	private int aIntOrigen;

	/**Variable que indica si el objeto ha sido inicializado o no*/
	private boolean aBolInicializado = false;

	/**Objeto que representa un obijeto de tipo PKCS7 cargado a partir de un String en Base64 o en Binario*/
	private byte[] aBytPKCS7;

	/**Estructura interna usada para almacenar el contenido del fichero xml*/
	private Document aObjDoc;

	/**Entero que indica el número de firmas que tiene el objeto*/
	private int aIntNumFirmas = 1;

	/**
	 * Inicializa el objeto con la informacion especificada.
	 * @param pBytDatos Array de bytes con los datos que se quieren firmar
	 * @param pBytFirma Array de bytes con los datos característics de la firma
	 * @param pObjCertificado Objeto de tipo Certificado con el que se ha realizado
	 * la firma de los datos
	 * @throws ExcepcionMensaje si <BR>
	 * - Se produce algún error durante la inicializaci&oacute;n del documento XML
	 * - Se produce algún error durante la obtención del certificado
	 * - Si ocurre algún error durante la creación del documento con toda la información
	 * que contiene el objeto MensajeFirmado
	 */
	public void cargarDeElementos(byte[] pBytDatos, byte[] pBytFirma, Certificado pObjCertificado) throws ExcepcionMensaje {
		// Builds the MENSAJE_FIRMADO document that cargarDeXML reads back, with each value in
		// Base64 in a CUERPO attribute. The object is marked as XML origin, so getFirma,
		// guardarXML and crearPKCS7 become available, with the single signature of the document.
		try {
			DocumentBuilderFactory lObjDBF  = DocumentBuilderFactory.newInstance();
			DocumentBuilder lObjDB = null;

			//Se inicializa el objeto lObjDB mediante el método newDocumentBuilder
			try {
				lObjDB = lObjDBF.newDocumentBuilder(); 
			} catch (ParserConfigurationException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
				lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeElementos(byte[] ,byte[] ,Certificado)");
				throw lObjExcepcion;
			}

			//Se crea un nuevo documento con el método newDocument
			aObjDoc = lObjDB.newDocument();

			//Se crean los distintos nodos del documento
			//En primer lugar se crea el nodo raíz
			Element aObjRaiz = aObjDoc.createElement("MENSAJE_FIRMADO");
			aObjDoc.appendChild(aObjRaiz);

			//Se crea el nodo que almacenará los datos originales firmados
			Element lObjNodoDatos = aObjDoc.createElement("DATOS");
			aObjRaiz.appendChild(lObjNodoDatos);
			String lStrDatos = Utilidades.BytestoBase64 (pBytDatos);
			lObjNodoDatos.setAttribute("CUERPO", lStrDatos);

			//Se crea el nodo que almacenará los datos del certificado
			Element lObjNodoCertificado = aObjDoc.createElement("CERTIFICADO");
			aObjRaiz.appendChild(lObjNodoCertificado);
			// toDER may throw ExcepcionCertificado. By then aObjDoc has already been replaced, but
			// no other field or flag has changed.
			String lStrCertificado = Utilidades.BytestoBase64(pObjCertificado.toDER());
			lObjNodoCertificado.setAttribute("CUERPO", lStrCertificado);

			//Se crea el nodo que almacenará los datos de la firma
			Element lObjNodoFirma = aObjDoc.createElement("FIRMA");
			aObjRaiz.appendChild(lObjNodoFirma);
			String lStrFirma = Utilidades.BytestoBase64(pBytFirma);
			lObjNodoFirma.setAttribute("CUERPO", lStrFirma);

			//Se almacenan los datos en los objetos del objeto definidos
			aBytDatos = pBytDatos; 
			// The arrays are stored by reference. Later changes by the caller reach getDatos and
			// the integrity checks, but not the XML document, which already holds their Base64
			// text.
			aBytFirma = pBytFirma;
			// A new Certificado is built from the argument instead of keeping the caller's
			// instance.
			aObjCertificado = new Certificado(pObjCertificado);

			//Se indica que se ha inicializado el objeto con el fichero XML
			aIntOrigen = XML;
			aIntNumFirmas = 1; // El mensaje XML lleva una sola firma

			//Se modifica el estado del objeto a inicializado
			aBolInicializado=true;

		} catch (ExcepcionCertificado e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_CER);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información del CERTIFICADO.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " getCertificado()");
			throw lObjExcepcion;
		}
	}

	/**
	 * Carga el objeto con la informacion en formato XML especificada
	 * @param pStrRutaXML Cadena con la ruta donde se encuentra el fichero
	 * XML que se va a cargar
	 * @throws ExcepcionMensaje si <BR>
	 * - Se produce algún error durante la inicialización del documento XML
	 * - No se ha podido realizar la carga del fichero especificado
	 * - Se ha producido algún error durante la recuperación de la clave pública
	 * del certificado
	 * - No se ha podido realizar la conversión del fichero Base64 a formato DER
	 */
	public void cargarDeXML(String pStrRutaXML) throws ExcepcionMensaje {
		//Se inicializan las variables internas y externas necesarias para el proceso
		//que se describe a continuación
		try { 
			// If the parser does not support the DOCTYPE feature, setFeature throws
			// ParserConfigurationException, which is reported as code 3.
			DocumentBuilderFactory lObjDBF  = DocumentBuilderFactory.newInstance();
			//No se admiten declaraciones DOCTYPE para evitar entidades externas
			lObjDBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder lObjDB  = lObjDBF.newDocumentBuilder();
			aObjDoc = lObjDB.newDocument();

			File lObjXML =  new File(pStrRutaXML); 
			aObjDoc = lObjDB.parse( lObjXML );   //se parsea el XML

			//A continuación se van recuperando los valores asociados a los nodos del XML
			NodeList lColNodos = aObjDoc.getElementsByTagName("DATOS");
			// Only the first DATOS, FIRMA and CERTIFICADO elements are read, and their order in
			// the file does not matter. A missing element makes item(0) return null, and reading
			// its attribute throws NullPointerException, which is not turned into
			// ExcepcionMensaje.
			Element lObjElemento = (Element) lColNodos.item(0);
			String lStrDatos = lObjElemento.getAttribute("CUERPO");
			aBytDatos = Utilidades.Base64toBytes(lStrDatos);

			lColNodos = aObjDoc.getElementsByTagName("FIRMA");
			lObjElemento = (Element) lColNodos.item(0);
			String lStrFirma = lObjElemento.getAttribute("CUERPO");
			aBytFirma = Utilidades.Base64toBytes(lStrFirma);

			lColNodos = aObjDoc.getElementsByTagName("CERTIFICADO");
			lObjElemento = (Element) lColNodos.item(0);
			String lStrCertificado = lObjElemento.getAttribute("CUERPO");
			byte[] lBytCertificado = Utilidades.Base64toBytes(lStrCertificado);
			// Fields are replaced one by one, so a failure here leaves aBytDatos and aBytFirma
			// already overwritten while aIntOrigen and aBolInicializado keep their earlier values.
			aObjCertificado = new Certificado(lBytCertificado);

			//Se indica que se ha inicializado el objeto con el fichero XML
			aIntOrigen = XML;
			aIntNumFirmas = 1; // El mensaje XML lleva una sola firma
			//Se modifica el estado del objeto a inicializado
			aBolInicializado=true;

		} catch (ParserConfigurationException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeXML(String)");
			throw lObjExcepcion;
		} catch (SAXException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeXML(String)");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeXML(String)");
			throw lObjExcepcion;
		} catch (ExcepcionCertificado e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_CER);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la información del CERTIFICADO.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeXML(String)");
			throw lObjExcepcion;				
		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONVERSION_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La conversión a/desde formato DER no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeXML(String)");
			throw lObjExcepcion;
		}
	}

	/**
	 * Carga el objeto con la informacion en Base64 especificada.<BR>
	 * Los datos se reciben en formato desconocido y se van obteniendo. No se 
	 * añaden automaticamente al objeto para evitar problemas con su uso.
	 * @param pStrBase64 Cadena con la información en base64.
	 * @throws ExcepcionMensaje si<BR>
	 * - Se ha producido un error durante la conversión de Base64 a DER del fichero 
	 * que se desea cargar.
	 * - El algoritmo SHA1 especificado no es válido.
	 * - Se ha producido un error durante la carga del certificado en el sistema de archivos
	 * lógico.
	 * - Ha fallado la operación criptográfica de cargar el objeto en formato PKCS7.
	 */
	public void cargarDeString(String pStrBase64) throws ExcepcionMensaje {
		//Se inicializa el origen del objeto
		this.aIntOrigen = PKCS7;

		// The origin is already PKCS7 at this point. A failed decode therefore leaves aIntOrigen
		// as PKCS7 while aBolInicializado keeps its earlier value.
		try {
			//Se cargan los bytes que puede contener el PKCS7
			this.aBytPKCS7 = Utilidades.Base64toBytes(pStrBase64);

			//cambio de formato a der. 
			DERObject lObjDER = Utilidades.toDER(this.aBytPKCS7);
			ContentInfo lObjPKCS7 = ContentInfo.getInstance(lObjDER);

			SignedData lObjSignedData = SignedData.getInstance(lObjPKCS7.getContent());
			ContentInfo lObjContent = lObjSignedData.getContentInfo();
			//Obtener los bytes de los datos originales.
			if (lObjContent.getContent() != null){
				// The embedded content must be an OCTET STRING. Any other type raises a
				// ClassCastException, which is not mapped to ExcepcionMensaje.
				byte[] lBytDatosUnicode = ((ASN1OctetString) lObjContent.getContent()).getOctets();

				//Los datos se guardan convertidos desde unicode.
				aBytDatos = Utilidades.fromUnicode(lBytDatosUnicode);
			}
			else{
				//Sin datos incluidos no quedan los de un mensaje cargado antes: se aportan con setDatos.
				aBytDatos = null;
			}
			
			//Obtener número de firmas. Si tiene más de una firma. Se debe usar el vector para obtener un duevo certificado.
			ASN1Set lObjSet = lObjSignedData.getSignerInfos();
			// The number of SignerInfos drives every later accessor. With 0 signers,
			// getCertificado and comprobarIntegridadFirma throw code 21, while getCertificados and
			// comprobarIntegridadFirmas return an empty Vector.
			this.aIntNumFirmas = lObjSet.size();

			//Con una sola firma se obtiene el certificado firmante.
			if (aIntNumFirmas == 1){
				//Introducir el proveedor si no esta.
				Utilidades.insertarProveedorBouncy();
				PKCS7SignedData lObjSignedPKCS7 = new PKCS7SignedData(this.aBytPKCS7);

				//El método getSigningCertificate devuelve el certificado
				X509Certificate lX509Cert = lObjSignedPKCS7.getSigningCertificate();
				this.aObjCertificado = new Certificado(lX509Cert);
			}
			//Se indica que el objeto ha sido inicializado
			this.aBolInicializado = true;

		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONVERSION_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La conversión a/desde formato DER no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (NoSuchAlgorithmException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversión al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (NoSuchProviderException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversión al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (CRLException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversión al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (InvalidKeyException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversión al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDeString(String)");
			throw lObjExcepcion;
		}
	}

	/**
	 * Carga el objeto con la informacion en formato PKCS7 especificada
	 * @param pStrRutaPKCS7 Cadena con la ruta donde se encuentra el fichero
	 * PKCS7 que se va a cargar
	 * @throws ExcepcionMensaje si <BR>
	 * - No se ha podido realizar la carga del fichero especificado
	 * - Se ha producido algún error durante la recuperación de la clave pública
	 * del certificado
	 * - No se ha podido realizar la conversión del fichero Base64 a formato DER
	 * - No se ha podido realizar la conversión del fichero DER a formato PKCS7
	 * - No se ha podido realizar la generación del fichero Base64
	 */
	public void cargarDePKCS7(String pStrRutaPKCS7) throws ExcepcionMensaje{
		try {
			byte[] lBytDatos = Utilidades.cargarInformacion(pStrRutaPKCS7);
			// The file must hold Base64 text, and its bytes become a String with the platform
			// default charset. An ExcepcionMensaje from cargarDeString passes through unchanged,
			// and only read errors become code 5.
			String lStrDatos64 = new String(lBytDatos);
			this.cargarDeString(lStrDatos64);
		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " cargarDePKCS7(String)");
			throw lObjExcepcion;
		} 
	}

	/**
	 * Obtiene la firma generada durante la creaci&oacute;n del objeto
	 * @return byte[] la firma generada durante la creaci&oacute;n del objeto
	 * @throws ExcepcionMensaje si<BR>
	 * - El objeto no se encuentra inicializado anteriormente.
	 * - La operación no está permitida debida al modo en que se ha inicializado el propio objeto.
	 */
	public byte[] getFirma() throws ExcepcionMensaje{
		if (aBolInicializado){
			// Only XML-origin objects keep the signature bytes separately; a PKCS7 origin keeps
			// them inside aBytPKCS7, so code 20 is raised there.
			if (aIntOrigen == XML){
				return aBytFirma;
			}
			else{
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_NO_PERMITIDA);
				lObjExcepcion.setDescripcionError("Esta operación no está permitida debido al modo de creación del Mensaje (creando el objeto a partir del origen especificado no se puede utilizar este método).");
				lObjExcepcion.setDescripcionErrorNativo("Operación no permitida getFirma(String)");
				throw lObjExcepcion;
			}
		}
		else{
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getFirma()");
			throw lObjExcepcion;
		}
	}

	/**
	 * Obtiene el certificado asociado con los datos firmados por el usuario
	 * @return Certificado el certificado generado durante la creación del objeto
	 * @throws ExcepcionMensaje Si el objeto no está cargado antes de invocar al método
	 * o la operación No está permitida en el contexto del objeto, se debe usar el método plural
	 */
	public Certificado getCertificado() throws ExcepcionMensaje{
		if (aBolInicializado){
			// aIntNumFirmas is the number of SignerInfos after cargarDeString, and 1 after an XML
			// load or cargarDeElementos.
			if (this.aIntNumFirmas == 1){
				return aObjCertificado;
			}
			else{
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_VARIAS_FIRMAS);
				lObjExcepcion.setDescripcionError("El objeto tiene varias firmas, debe usar el método plural para realizar la operación.");
				lObjExcepcion.setDescripcionErrorNativo("Objeto con varias firmas getCertificado()");
				throw lObjExcepcion;
			}
		}
		else{
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getCertificado()");
			throw lObjExcepcion;
		}
	}

	/**
	 * Devuelve un vector de objetos de tipo Certificado que contiene los certificados
	 * que realizaron la firma.
	 * @return Vector con todos los Certificados que forman parte del objeto 
	 * firmado. Si solo se ha firmado una vez, solo se devuelve un objeto. Si
	 * se pueden haber firmado más de una vez, el orden no está especificado, 
	 * es decir, no se puede asegurar el primero es el quefirmó primero o el 
	 * primero es el último.
	 * @throws ExcepcionMensaje si <BR>
	 * - El objeto no se encuentra inicializado.
	 * - No se ha podido realizar la conversión a formato PKCS7.
	 */
	public Vector getCertificados() throws ExcepcionMensaje{
		Vector lObjCerts = new Vector();
		//Comprobar que este cargado el objeto
		try {
			// With one signer the Vector holds the same aObjCertificado instance that
			// getCertificado returns.
			if (this.aBolInicializado){
				//diferentes métodos según si es uno o más de uno el que se ha firmado.
				if (this.aIntNumFirmas == 1){
					//Solo uno, creado en la clase. No hay que hacer una lectura.
					lObjCerts.addElement(this.aObjCertificado);
				}
				else{
					//Leer todos los certificados y devolver los necesarios segun las firmas que contiene el objeto.
					DERObject lObjDER = Utilidades.toDER(this.aBytPKCS7);
					ContentInfo lObjPKCS7 = ContentInfo.getInstance(lObjDER);
					SignedData lObjSignedData = SignedData.getInstance(lObjPKCS7.getContent());

					//Obtener la informacion de cada firma
					ASN1Set lObjInfos = lObjSignedData.getSignerInfos();

					//Obtener todos los certificados contenidos en el la firma. (para no tener que hacer individualmente un get por cada certificado)
					ArrayList lListCerts = new ArrayList();
					// All embedded certificates are decoded once so that each SignerInfo can be
					// matched against the same list.
					ASN1Set lObjSet = ASN1Set.getInstance(lObjSignedData.getCertificates());

					Enumeration lObjEnum = lObjSet.getObjects();
					while (lObjEnum.hasMoreElements())
					{
						lListCerts.add(
								new X509CertificateObject(X509CertificateStructure.getInstance(lObjEnum.nextElement())));
					}
					//Por cada una de las firmas obtenidas, se obtiene el certificado correspondiente que firmó los datos.
					for (int i = 0; i < this.aIntNumFirmas; i++){
						//Obtener el objeto signer info de cada firma.
						SignerInfo lObjSigner = SignerInfo.getInstance(lObjInfos.getObjectAt(i));

						//Obtener certificado de firma e insertarlo en el vector
						IssuerAndSerialNumber lObjIssuer = lObjSigner.getIssuerAndSerialNumber();
						BigInteger lObjSN = lObjIssuer.getCertificateSerialNumber().getValue();

						//Buscar cual de los certificados es el correspondiente a la firma.
						Iterator it = lListCerts.iterator();
						while (it.hasNext()){
							X509Certificate lObjCert =(X509Certificate)it.next();

							//comprobar si es el certificado que se busca y en tal caso, añadir al vector.
							if (lObjSN.equals(lObjCert.getSerialNumber())){
								lObjCerts.addElement(new Certificado(lObjCert));
								break;
							}
						}
					}
				}
			}
			else{
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
				lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
				lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getCertificado()");
				throw lObjExcepcion;
			}
		} catch (ExcepcionUtilidades | CertificateException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversión al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " getCertificado()");
			throw lObjExcepcion;			
		}
		//devolver el vector con la información obtenida.
		return lObjCerts;
	}

	/**
	 * Obtiene los datos firmados por el usuario
	 * @return byte[] la informaci&oacute;n asociada al objeto de tipo MensajeFirmado generado
	 * @throws ExcepcionMensaje si<BR>
	 * - El objeto no se encuentra inicializado anteriormente.
	 * - El objeto ha sido inicializado con un PKCS7 que no contiene los datos del mensaje por lo tanto no están presentes.
	 */
	public byte[] getDatos() throws ExcepcionMensaje{
		if (aBolInicializado){
			// Only a PKCS7 origin checks for missing data. An XML-origin object returns aBytDatos
			// as stored.
			if ((aIntOrigen == PKCS7) && (aBytDatos == null)){
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_NO_PRESENTES);
				lObjExcepcion.setDescripcionError("No se ha podido realizar la operación ya que los datos no se encuentran presentes.");
				lObjExcepcion.setDescripcionErrorNativo("Los datos no están presentes getDatos()");
				throw lObjExcepcion;
			}
			else{
				return aBytDatos;
			}
		}
		else{
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getDatos()");
			throw lObjExcepcion;
		}

	}

	/**
	 * Carga los datos del mensaje en el caso de que el origen sea un PKCS7.
	 * @param pBytDatos
	 */
	public void setDatos(byte[] pBytDatos){
		// There is no check of origin or load state. The new data is also used by XML-origin
		// verification, aObjDoc is not updated so guardarXML still writes the old DATOS, and
		// aBolInicializado is not set.
		this.aBytDatos = pBytDatos;
	}

	/**
	 * Comprueba que la firma de los datos corresponde a la aportada
	 * por el usuario. <BR>
	 * Se realizará, por tanto, la operación de comprobación criptográfica para asegurar
	 * que la información es exactamente la indicada anteriormente.
	 * @return boolean Flag que indica si la integridad ha sido comprobada con éxito(true)
	 * o no(false)
	 * @throws ExcepcionMensaje si <BR>
	 * - El objeto no está inicializado.
	 * - Ha fallado la operación criptográfica de validar la firma digital.
	 * - No se ha podido realizar la conversión a formato PKCS7
	 * - Algoritmo de generación de la firma no soportada
	 * - No se pudieron validar las firmas.
	 */
	public boolean comprobarIntegridadFirma() throws ExcepcionMensaje{
		//variables para trabajar con el algoritmo de firma de bouncy.
		boolean lBolRes = false;

		//Comprobar que este cargado el objeto
		if (aBolInicializado){
			try {
				//Forma de comprobar la firma segun el modo de cargar el objeto MensajeFirmado
				if (aIntOrigen == PKCS7){
					//Los datos deben estar presentes, no se considera opción de que no esten.
					if (aBytDatos == null){
						ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
						lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_NO_PRESENTES);
						lObjExcepcion.setDescripcionError("No se ha podido realizar la operación ya que los datos no se encuentran presentes.");
						lObjExcepcion.setDescripcionErrorNativo("Los datos no están presentes comprobarIntegridadFirma()");
						throw lObjExcepcion;
					}
					
					//Se verifica primero con los datos en unicode y, si no coincide, con los bytes en bruto.
					byte[] lBytDatos = Utilidades.toUnicode (aBytDatos);
					
					//Se insertan los datos en la firma PKCS7 para despues poder hacerse la verificación con el proveedor de bouncycastle.
					if (aIntNumFirmas == 1){
						PKCS7SignedData lObjSignedPKCS7 = new PKCS7SignedData(aBytPKCS7);
						lObjSignedPKCS7.update(lBytDatos,0,lBytDatos.length);
						
						//Se averigua si la integridad es cierta o no con el algoritmo de bouncy
						lBolRes =  lObjSignedPKCS7.verify();
						if (!lBolRes){
							// This is a second attempt on the same PKCS7SignedData with the stored
							// bytes unchanged, and its result is the one returned.
							lObjSignedPKCS7.update(aBytDatos,0,aBytDatos.length);
							lBolRes = lObjSignedPKCS7.verify();
						}
					}
					else{
						// Several signers are handled only by comprobarIntegridadFirmas.
						ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
						lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_VARIAS_FIRMAS);
						lObjExcepcion.setDescripcionError("El objeto tiene varias firmas, debe usar el método plural para realizar la operación.");
						lObjExcepcion.setDescripcionErrorNativo("Objeto con varias firmas comprobarIntegridadFirma()");
						throw lObjExcepcion;
					}
				}
				else{
					//Obtención de la calve pública
					PublicKey lObjPubKey = aObjCertificado.getClavePublica();

					//Obtener el algoritmo de la firma
					String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");

					// ALGORITMO_FIRMA must name the algorithm that produced aBytFirma for the key
					// of aObjCertificado. An unknown name gives NoSuchAlgorithmException, which
					// becomes code 16.
					Signature lObjFirma;
					lObjFirma = Signature.getInstance(lStrAlg);

					lObjFirma.initVerify(lObjPubKey);
					// With XML origin the stored bytes are verified as they are, without the
					// toUnicode step used for PKCS7.
					lObjFirma.update(aBytDatos, 0, aBytDatos.length);

					lBolRes=lObjFirma.verify(aBytFirma);
				}

				return lBolRes;
			} catch (CRLException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (NoSuchProviderException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (NoSuchAlgorithmException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (InvalidKeyException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (SignatureException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (ExcepcionUtilidades e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			}
		}
		else{
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado comprobarIntegridadFirma()");
			throw lObjExcepcion;
		}	
	}

	/**
	 * Comprueba que las firmas de los datos corresponde a la aportada
	 * por el usuario. <BR>
	 * Se realizará, por tanto, la operación de comprobación criptográfica para asegurar
	 * que la información es exactamente la indicada anteriormente.
	 * @return Vector A true el elemento del vector si esa firma es cierta y a false en caso contrario. 
	 * @throws ExcepcionMensaje si <BR>
	 * - El objeto no se encuentra inicializado.
	 * - No se ha podido realizar la conversión a PKCS7.
	 * - Ha fallado la operación criptográfica de validar la firma digital.
	 * - No se ha podido obtener el certificado del objeto MensajeFirmado.
	 * - Algoritmo de generación de la firma no soportada.
	 * - No se pudieron validar las firmas.
	 */
	public Vector comprobarIntegridadFirmas() throws ExcepcionMensaje{
		//variables para trabajar con el algoritmo de firma de bouncy.
		Vector lObjRes = new Vector();
		boolean lBolRes = false;

		//Comprobar que este cargado el objeto
		if (aBolInicializado){
			try {
				//Forma de comprobar la firma segun el modo de cargar el objeto MensajeFirmado
				if (aIntOrigen == PKCS7){
					//Los datos deben estar presentes, no se considera opción de que no esten.
					if (aBytDatos == null){
						ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
						lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_NO_PRESENTES);
						lObjExcepcion.setDescripcionError("No se ha podido realizar la operación ya que los datos no se encuentran presentes.");
						lObjExcepcion.setDescripcionErrorNativo("Los datos no están presentes comprobarIntegridadFirma()");
						throw lObjExcepcion;
					}
					
					//Se verifica primero con los datos en unicode y, si no coincide, con los bytes en bruto.
					byte[] lBytDatos = Utilidades.toUnicode (aBytDatos);
					//Se insertan los datos en la firma PKCS7 para despues poder hacerse la verificación con el proveedor de bouncycastle.
					if (aIntNumFirmas == 1){
						// With one signer the result is a one-element Vector computed in the same
						// way as comprobarIntegridadFirma.
						PKCS7SignedData lObjSignedPKCS7 = new PKCS7SignedData(aBytPKCS7);
						lObjSignedPKCS7.update(lBytDatos,0,lBytDatos.length);
						
						//Se averigua si la integridad es cierta o no con el algoritmo de bouncy.
						lBolRes =  lObjSignedPKCS7.verify();
						if (!lBolRes){
							lObjSignedPKCS7.update(aBytDatos,0,aBytDatos.length);
							lBolRes = lObjSignedPKCS7.verify();
						}
						//Se guarda en un vector.
						lObjRes.addElement(new Boolean(lBolRes));

					}
					else{
						//Coger el vector de certificados.
						Vector lObjCerts = this.getCertificados();

						//Cargar todas las firmas para hacer la comprobación.
						//Cambio de formato a der. 
						DERObject lObjDER = Utilidades.toDER(this.aBytPKCS7);
						ContentInfo lObjPKCS7 = ContentInfo.getInstance(lObjDER);

						SignedData lObjSignedData = SignedData.getInstance(lObjPKCS7.getContent());

						//Obtener la informacion de cada firma
						ASN1Set lObjInfos = lObjSignedData.getSignerInfos();

						//Por cada una de las firmas obtenidas, se obtiene el certificado correspondiente que firmó los datos.
						for (int i = 0; i < this.aIntNumFirmas; i++){
							//Obtener el objeto signer info de cada firma.
							SignerInfo lObjSigner = SignerInfo.getInstance(lObjInfos.getObjectAt(i));

							//verificar la firma mediante el algoritmo de firma.
							String lStrAlgoritmo = lObjSigner.getDigestAlgorithm().getObjectId().getId();
							// The Signature name joins the two OID strings. For example, digest
							// 1.3.14.3.2.26 and cipher 1.2.840.113549.1.1.1 give
							// "1.3.14.3.2.26with1.2.840.113549.1.1.1". An installed provider has
							// to know that name, otherwise NoSuchAlgorithmException ends the whole
							// check with code 16.
							String lStrAlgoritmoCifrado = lObjSigner.getDigestEncryptionAlgorithm().getObjectId().getId();

							//El algoritmo final se forma con el de huella y el de cifrado.
							String lStrAlgoritmoFinal = lStrAlgoritmo + "with" + lStrAlgoritmoCifrado;

							//Obtener el objeto para verificar las firmas comparando algoritmos.
							Signature lObjFirma=Signature.getInstance(lStrAlgoritmoFinal);

							lStrAlgoritmoFinal = "";

							//Obtener issuer de la firma.
							IssuerAndSerialNumber lObjInformacion = lObjSigner.getIssuerAndSerialNumber();

							//Obtener serial number del certificado.
							BigInteger lObjSerialNumber = lObjInformacion.getCertificateSerialNumber().getValue();

							//Se construye el emisor de la firma, aunque no se utiliza.
							X509Principal lObjIssuer = new X509Principal(lObjInformacion.getName());

							//Buscar el certificado cuyo serial number coincide con el de la firma.
							for (int j=0; j<lObjCerts.size(); j++){
								Certificado lObjAux = (Certificado) lObjCerts.get(j);
								X509Certificate lObjCert = lObjAux.toX509();

								//Si coincide con el certificado
								if (lObjSerialNumber.equals(lObjCert.getSerialNumber())){
									lObjFirma.initVerify(lObjAux.getClavePublica());
									// The signature is checked over the content bytes themselves.
									// This matches SignerInfos written without authenticated
									// attributes, which is the form crearPKCS7 produces.
									lObjFirma.update(lBytDatos,0,lBytDatos.length);

									byte[] lBytFirma = lObjSigner.getEncryptedDigest().getOctets();

									lBolRes = lObjFirma.verify(lBytFirma);
									if (!lBolRes){
										// After verify, a JCA Signature returns to the state set
										// by initVerify, so this update starts a fresh check over
										// the stored bytes as they are.
										lObjFirma.update(aBytDatos,0,aBytDatos.length);
										lBolRes = lObjFirma.verify(lBytFirma);
									}

									//Guardar el resultado del firmado en el vector.
									lObjRes.addElement(new Boolean(lBolRes));
									break;
								}
							}
						}
					}
				}
				else{
					//Obtención de la calve pública
					PublicKey lObjPubKey = aObjCertificado.getClavePublica();

					//Obtener el algoritmo de la firma
					String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");

					// With XML origin the result is a one-element Vector holding the single check
					// over aBytFirma.
					Signature lObjFirma;
					lObjFirma = Signature.getInstance(lStrAlg);

					lObjFirma.initVerify(lObjPubKey);
					lObjFirma.update(aBytDatos, 0, aBytDatos.length);

					lBolRes=lObjFirma.verify(aBytFirma);

					//Se guarda en un vector.
					lObjRes.addElement(new Boolean(lBolRes));
				}

				return lObjRes;
			} catch (CRLException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (NoSuchProviderException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (NoSuchAlgorithmException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (InvalidKeyException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (SignatureException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (ExcepcionUtilidades e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			}
		}
		else{
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado comprobarIntegridadFirma()");
			throw lObjExcepcion;
		}	
	}

	/**
	 * Genera un fichero XML con toda la informaci&oacute;n relativa al dato
	 * firmado, firma obtenida y certificado utilizado 
	 * @param pStrRutaFichero Identificador del fichero que se quiere generar
	 * @throws ExcepcionMensaje si<BR>
	 * - El objeto no se encuentra inicializado.
	 * - Se produjo un error en la inicialización de los objetos.
	 * - No se pudo realizar la impresión del objeto Document a XML en el fichero.
	 * - La operación no es permitida debido al modo de creación del objeto.
	 */
	public void guardarXML(String pStrRutaFichero) throws ExcepcionMensaje{
		if (aBolInicializado){
			// Only XML origin has an aObjDoc, because PKCS7 loads never build one.
			if (aIntOrigen == XML){
				File lObjFichero = new File(pStrRutaFichero);
				TransformerFactory lObjTFactory = TransformerFactory.newInstance();

				try {
					Transformer lObjTransformer = lObjTFactory.newTransformer();
					// The document is written as it was built or parsed, so data given through
					// setDatos is not included.
					DOMSource lObjOrigen = new DOMSource(aObjDoc);
					StreamResult lObjDestino = new StreamResult(lObjFichero);
					lObjTransformer.transform(lObjOrigen, lObjDestino);
				} catch (TransformerConfigurationException e) {
					ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
					lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
					lObjExcepcion.setDescripcionError("Se produjo un error en la inicialización de los objetos.");
					lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " guardarXML(String)");
					throw lObjExcepcion;				
				} catch (TransformerException e) {
					ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
					lObjExcepcion.setCodigoError(lObjExcepcion.CREAR_XML);
					lObjExcepcion.setDescripcionError("No se pudo crear el fichero XML.");
					lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " guardarXML(String)");
					throw lObjExcepcion;				
				}
			}
			else{
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_NO_PERMITIDA);
				lObjExcepcion.setDescripcionError("Esta operación no está permitida debido al modo de creación del Mensaje (creando el objeto a partir del origen especificado no se puede utilizar este método).");
				lObjExcepcion.setDescripcionErrorNativo("Operación no permitida guardarXML(String)");
				throw lObjExcepcion;
			}
		}
		else{
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado guardarXML(String)");
			throw lObjExcepcion;
		}
	}

	/**
	 * Devuelve el mensaje firmado en formato PKCS7.
	 * @return String La información firmada en el formato PKCS7, codificada en Base64
	 * @throws ExcepcionMensaje Si el objeto no está cargado o
	 * si se produce algún error a la hora de convertir el objeto mensaje firmado
	 * en el formato PKCS7
	 */
	public String toPKCS7() throws ExcepcionMensaje{
		if (this.aBolInicializado){
			String lStrBase64;
			//diferentes formas de generar el PKCS7 segun de donde se obtenga el objeto.
			if (this.aIntOrigen == PKCS7){
				// A PKCS7 origin returns the loaded bytes re-encoded in Base64, so data given
				// later through setDatos is not added.
				lStrBase64 = Utilidades.BytestoBase64(this.aBytPKCS7);
			}
			else{
				// With XML origin the structure is rebuilt on every call from aObjCertificado and
				// aBytFirma.
				byte[] lBytP7 = this.crearPKCS7();
				lStrBase64 = Utilidades.BytestoBase64(lBytP7);
			}
			return lStrBase64;
		}
		else{
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado toPKCS7()");
			throw lObjExcepcion;
		}

	}

	/**
	 * Obtencion del formato PKCS7 según los valores del objeto, con el algoritmo RSA
	 * y SHA1 de huella.
	 * El PKCS7 generado no contiene atributos firmados.
	 * @return byte[] El formato PKCS7 con el algoritmo RSA y SHA1.
	 * @throws ExcepcionMensaje Si no se ha podido realizar la obtencion del fichero en formato
	 * PKCS7 a partir de las variables del objeto.
	 */
	private byte[] crearPKCS7() throws ExcepcionMensaje{
		try{
			//obtener el certificado en el formato adecuado. Se usa solo uno.
			Certificate[] lObjCerts = new Certificate[1];
			lObjCerts[0] = aObjCertificado.toX509();
			X509Certificate lObjX509 = aObjCertificado.toX509();

			//Creación del ASN1Vector con algoritmos de huellas contenidos. Solo uno, en nuestro caso.
			ASN1EncodableVector lObjVector = new ASN1EncodableVector(); 
			// The digestAlgorithms entry is built with no parameters, while the copy inside
			// SignerInfo carries an explicit NULL.
			AlgorithmIdentifier lObjAlgID = new AlgorithmIdentifier(new DERObjectIdentifier(Utilidades.obtenerValorPropiedad("ALGORITMO_SHA1")), null);
			lObjVector.add(lObjAlgID);
			DERSet lObjSetAlg = new DERSet(lObjVector);

			//Crea el objeto DERSequence para el segundo elemento del vector.
			DERSequence lObjSeq = new DERSequence(new DERObjectIdentifier("1.2.840.113549.1.7.1"));

			//Añade el certificado codificado.
			lObjVector = new ASN1EncodableVector();
			DERInputStream lObjStream = new DERInputStream(new ByteArrayInputStream(lObjX509.getEncoded()));
			lObjVector.add(lObjStream.readObject());

			DERSet lObjSetCert = new DERSet (lObjVector);

			//OBTENCION DEL FIRMA VERSION 1 PARA EL PKCS7.
			//Guardar la versión.
			ASN1EncodableVector lObjInfo = new ASN1EncodableVector();
			// SignerInfo version 1 goes with IssuerAndSerialNumber. The fields are added in
			// SignerInfo order: version, issuerAndSerialNumber, digestAlgorithm,
			// digestEncryptionAlgorithm, encryptedDigest. No authenticated attributes are written,
			// so the encrypted digest is the plain signature over the data.
			lObjInfo.add(new DERInteger(1));

			//Guardar el emisor y el serial number.
			DERInputStream lObjDerIN = new DERInputStream(new ByteArrayInputStream(lObjX509.getTBSCertificate()));
			ASN1Sequence lObjSeqAux = (ASN1Sequence)lObjDerIN.readObject();
			DERObject lObjDER;
			// A TBSCertificate starts with an explicit [0] version only when one is encoded, so
			// when that tag is present the issuer Name is the fourth element (index 3). Otherwise
			// it is the third (index 2), after serialNumber and signature.
			if (lObjSeqAux.getObjectAt(0) instanceof DERTaggedObject){
				lObjDER = (DERObject)lObjSeqAux.getObjectAt(3);
			}
			else{
				lObjDER = (DERObject)lObjSeqAux.getObjectAt(2);
			}
			// The serial number comes from the certificate itself and is the value getCertificados
			// later matches signers on.
			IssuerAndSerialNumber lObjIssuer = new IssuerAndSerialNumber(new X509Name((ASN1Sequence)lObjDER), new DERInteger(lObjX509.getSerialNumber()));
			lObjInfo.add(lObjIssuer);

			//Algoritmo de huella usado para el firmado y algoritmo de cifrado.
			lObjInfo.add(new AlgorithmIdentifier(new DERObjectIdentifier(Utilidades.obtenerValorPropiedad("ALGORITMO_SHA1")),new DERNull()));
			// The cipher OID comes from ALGORITMO_RSA and has to describe the key that produced
			// aBytFirma. The digest OID must be the one used when signing.
			lObjInfo.add(new AlgorithmIdentifier(new DERObjectIdentifier(Utilidades.obtenerValorPropiedad("ALGORITMO_RSA")),new DERNull()));

			//Firma encriptada en binario a guardar.
			lObjInfo.add(new DEROctetString(this.getFirma()));

			//Creación del elemento DEREncodable más exterior.
			ASN1EncodableVector lObjFinal = new ASN1EncodableVector();

			// SignedData fields in their fixed order: version 1, digestAlgorithms, contentInfo,
			// certificates, signerInfos. Moving any of them changes the encoding that
			// SignedData.getInstance expects when the result is loaded again.
			lObjFinal.add(new DERInteger(1));
			lObjFinal.add(lObjSetAlg);
			// The content info carries only the id-data type and no content, so the generated
			// PKCS7 is detached. Reloading it with cargarDeString leaves the data unset until
			// setDatos supplies it.
			lObjFinal.add(lObjSeq);
			// This is the certificates field of SignedData, written with an implicit [0] tag and
			// holding only the signing certificate.
			lObjFinal.add(new DERTaggedObject(false,0,lObjSetCert));
			DERSequence lObjSignerInfo = new DERSequence(lObjInfo);
			DERSet lObjSetSignerInfo = new DERSet(lObjSignerInfo);

			lObjFinal.add(lObjSetSignerInfo);

			//Creación de la estructura PKCS7
			lObjVector = new ASN1EncodableVector();
			// The id-signedData type. The outer ContentInfo is this OID followed by the SignedData
			// under an explicit [0] tag.
			lObjVector.add(new DERObjectIdentifier("1.2.840.113549.1.7.2"));
			DERTaggedObject lObjTagg = new DERTaggedObject(0, new DERSequence(lObjFinal));
			lObjVector.add(lObjTagg);

			//Creación del fichero
			ByteArrayOutputStream lObjOut = new ByteArrayOutputStream();
			DEROutputStream lDerOut = new DEROutputStream(lObjOut);
			// The stream is closed before toByteArray so that every written DER byte is in the
			// buffer.
			lDerOut.writeObject(new DERSequence(lObjVector));
			lDerOut.close();

			return lObjOut.toByteArray();

		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido contruir el objeto a partir de la infomación del mensaje firmado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " crearPKCS7()");
			throw lObjExcepcion;			
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido contruir el objeto a partir de la infomación del mensaje firmado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " crearPKCS7()");
			throw lObjExcepcion;			
		} catch (CertificateEncodingException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido contruir el objeto a partir de la infomación del mensaje firmado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+ " crearPKCS7()");
			throw lObjExcepcion;			
		}
	}

}
