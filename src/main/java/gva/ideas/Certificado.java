package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDirectorio;
import gva.ideas.excepciones.ExcepcionOCSP;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERConstructedSet;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Hex;

/**
 * <p>Clase que es capaz de manejar un certificado X509v3.</p>
 * <p>Un objeto de esta clase es capaz de:</p>
 * <ul>
 *  <li>Cargar el certificado de un fichero o desde un vector de bytes.</li>
 *  <li>Obtener la clave pública.</li>
 *  <li>Obtener el DN del certificado.</li>
 *  <li>Obtener el DN del emisor del certificado.</li>
 *  <li>Obtener el número de serie del certificado.</li>
 *  <li>Obtener el email del titular del certificado.</li>
 *  <li>Obtener el DNI o NIF del titular del certificado.</li>
 *  <li>Obtener el nombre del titular del certificado.</li>
 *  <li>Obtener el segundo apellido del titular del certificado.</li>
 *  <li>Obtener el primer apellido del titular del certificado.</li>
 *  <li>Obtener los apellidos del titular del certificado.</li>
 *  <li>Exportar un certificado a un fichero en formato DER.</li>
 *  <li>Exportar un certificado a un vector de bytes en formato DER.</li>
 *  <li>Validar el periodo de validez de un certificado.</li>
 *  <li>Comprobar si el certificado está autofirmado.</li>
 *  <li>Comprobar si el certificado ha sido firmado por una entidad de certificación que ya tiene en memoria A PARTIR DE SU CERTIFICADO.</li>
 *  <li>Comprobar si el certificado ha sido firmado por una entidad de certificación cuyo certificado está en un fichero.</li>
 *  <li>Comprobar si el certificado ha sido firmado por una entidad de certificación cuyo certificado está en un vector de bytes.</li>
 *  <li>Comprobar si el certificado ha sido revocado a través de un servicio OCSP o, en su defecto, de las CRLs.</li>
 * </ul>
 * 
 */
public class Certificado 
{
	// Certificado X509
	private X509Certificate aObjCertificado; 		
	// Constantes utilizadas en el servicio GVAPKI.
	// Constante para indicar que el certificado es válido.
	public static final int VALIDO = 0;
	// Constante para indicar que el certificado aún no es válido.
	public static final int AUN_NO_VALIDO = 1; 
	// Constante para indicar que el certificado está caducado. 
	public static final int CADUCADO = 2; 
	// Constante para obtener el tipo de certificado.
	public static final String OID_APLICACION = "1.3.6.1.4.1.8149.3.2.1.4.1.0";
	// Constante para obtener el tipo de certificado.
	public static final String OID_USUARIO_P11 = "1.3.6.1.4.1.8149.3.6.1.0";
	// Constante para obtener el tipo de certificado.
	public static final String OID_USUARIO_P12 = "1.3.6.1.4.1.8149.3.7.1.0";
	// Constante de certificados viejos para obtener el tipo de certificado.
	public static final String OID_USUARIO_VIEJO = "1.3.6.1.4.1.8149.3.2.1.2.1.0";
		
	/**
	 * Constructor que genera un objeto vacío, sin información alguna.
	 */
	public Certificado()
	{
		Utilidades.insertarProveedorBouncy();
	}

	/**
	 * Crea un objeto <code>Certificado</code> a partir de un objeto
	 * <code>X509Certificate</code> que ya se tiene en memoria.
	 * @param pObjCertificado Certificado X509 ya en memoria.
	 */
	public Certificado( X509Certificate pObjCertificado )
	{
		Utilidades.insertarProveedorBouncy();
		aObjCertificado = pObjCertificado;
	}


	/**
	 * Construye el certificado a partir de otro certificado.
	 * @param pObjCertificado Objeto de la clase Certificado.
	 */
	public Certificado(Certificado pObjCertificado)
	{
		Utilidades.insertarProveedorBouncy();
		aObjCertificado = pObjCertificado.toX509();
	}
	
	/**
	 * Guardo la información del certificado situado en disco allá indicado por
	 * la ruta relativa o absoluta que se le pasa como parámetro.
	 * @param pStrRutaPubCert Ruta relativa o absoluta a la localización
	 * del certificado en disco.
	 * @exception ExcepcionCertificado Si falla la carga del fichero desde disco.
	 * Código de error: 1.
	 * @exception ExcepcionCertificado Si no se puede cargar el proveedor de servicios 
	 * (Bouncy Castle u otro).
	 * Código de error: 4.
	 * @exception ExcepcionCertificado Si el formato del certificado, durante la carga del
	 * fichero, no es DER.
	 * Código de error: 4.
	 */
	public Certificado( String pStrRutaPubCert) throws ExcepcionCertificado
	{
		try
		{
			Utilidades.insertarProveedorBouncy();
			byte[] lBytCertificado;
			lBytCertificado = Utilidades.cargarInformacion( pStrRutaPubCert );
			ByteArrayInputStream lObjInput = new ByteArrayInputStream(lBytCertificado);
			java.security.cert.CertificateFactory lObjFactory = CertificateFactory.getInstance("X.509", "BC");	
			aObjCertificado = (X509Certificate)lObjFactory.generateCertificate(lObjInput);
		}
		catch (ExcepcionUtilidades e)
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "La carga del fichero no se ha podido realizar." );
			throw lObjExcepcion;
		}
		catch (NoSuchProviderException e)
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la importación desde el fichero en formato DER del certificado." );
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(String)");
			throw lObjExcepcion;
		}
		catch (CertificateException e)
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la importación desde el fichero en formato DER del certificado." );
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(String)");
			throw lObjExcepcion;
		}
	}
	
	
	/**
	 * Carga la información contenida en el certificado a partir del correspondiente
	 * vector de bytes que lo representa en formato DER.
	 * @param pBytPubCert Vector de bytes con el certificado en formato DER del
	 * certificado que se desea cargar.
	 * @exception ExcepcionCertificado Si no se puede cargar el proveedor de servicios 
	 * (Bouncy Castle u otro).
	 * Código de error: 4.
	 * @exception ExcepcionCertificado Si el formato del certificado, durante la carga del
	 * fichero, no es DER.
	 * Código de error: 4.
	 */
	public Certificado( byte[] pBytPubCert) throws ExcepcionCertificado
	{
		try
		{
			Utilidades.insertarProveedorBouncy();
			ByteArrayInputStream lObjInput = new ByteArrayInputStream(pBytPubCert);
			java.security.cert.CertificateFactory lObjFactory = CertificateFactory.getInstance("X.509", "BC");	
			aObjCertificado = (X509Certificate)lObjFactory.generateCertificate(lObjInput);
		}
		catch (NoSuchProviderException e)
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la importación desde el fichero en formato DER del certificado." );
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(byte[])");
			throw lObjExcepcion;
		}
		catch (CertificateException e)
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la importación desde el fichero en formato DER del certificado." );
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(byte[])");
			throw lObjExcepcion;
		}
	}

	
	/**
	 * Devuelve un objeto que implementa la interfaz <code>PublicKey</code> con
	 * la información de la clave pública del certificado con el que estamos trabajando.
	 * Esta clave estará en el formato clásico X509Certificate.
	 * @return Clave pública en formato X.509.
	 */
	public PublicKey getClavePublica() 
	{
		PublicKey lObjKey =  aObjCertificado.getPublicKey();
		return lObjKey;
	}
    
	
	/**
	 * Obtiene el DN del sujeto o propietario del certificado.
	 * @return El DN del propietario del certificado, es decir, el sujeto.
	 */
	public String getDN() 
	{
		String lStrDN = aObjCertificado.getSubjectDN().toString(); 
		lStrDN = Utilidades.invertirDN(lStrDN);
		return lStrDN;	
	}

	
	/**
	 * Obtiene el common name(CN) del sujeto o propietario del certificado.
	 * @return El CN del propietario.
	 */
	public String getCommonName() 
	{
		String lStrDN = aObjCertificado.getSubjectDN().toString(); 
		int lIntCN = lStrDN.indexOf("CN=");
		// Si el CN no acaba con el termino SURNAME, sino que hay datos delante...
		int lIntSurname = lStrDN.indexOf("SURNAME");
		if(lIntSurname == -1)
		{
			lStrDN = lStrDN.substring(lIntCN+3,lStrDN.length());
		}
		else
		{
			lStrDN = lStrDN.substring(lIntCN+3,lIntSurname-1);
		}

		return lStrDN;
	}

	/**
	 * Obtiene la unidad organizacional del sujeto o propietario del certificado.
	 * @return La unidad organizacional del propietario.
	 */
	public String getOrganizationalUnit() 
	{
		String lStrOU = aObjCertificado.getSubjectDN().toString(); 
		lStrOU = lStrOU.substring( lStrOU.indexOf("OU=")+3, lStrOU.indexOf("CN=")-1 );
		return lStrOU;
	}
	
	/**
	 * Obtiene la organización del sujeto o propietario del certificado.
	 * @return La organización del propietario.
	 */
	public String getOrganization() 
	{
		String lStrO = aObjCertificado.getSubjectDN().toString(); 
		lStrO = lStrO.substring( lStrO.indexOf("O=")+2, lStrO.indexOf("OU=")-1 );
		return lStrO;
	}
	
	/**
	 * Obtiene el país del sujeto o propietario del certificado.
	 * @return El país del propietario.
	 */
	public String getCountry() 
	{
		String lStrC = aObjCertificado.getSubjectDN().toString(); 
		lStrC = lStrC.substring( lStrC.indexOf("C=")+2, lStrC.indexOf(",") );
		return lStrC;
	}

	
	/**
	 * Obtiene el DN del emisor del certificado.
	 * @return El DN del emisor del certificado.
	 */
	public String getCADN() 
	{
		String lStrDN = aObjCertificado.getIssuerDN().toString();
		lStrDN = Utilidades.invertirDN(lStrDN);
		return lStrDN;	
	}
	
	
	/**
	 * Obtiene el número de serie de este certificado.
	 * @return Número de serie del certificado.
	 */
	public String getNumeroSerie() 
	{
		String lStrNumSerie = aObjCertificado.getSerialNumber().toString(16).toUpperCase();
		return lStrNumSerie;	
	}
	
	
	/**
	 * Obtiene el identificador del algoritmo de firma utilizado.
	 * @return El identificador del algoritmo de firma utilizado.
	 */
	public String getIDAlgoritmoFirma() 
	{
		return aObjCertificado.getSigAlgOID(); 
	}
	
	
	/**
	 * Devuelve el email del titular del certificado.
	 * @return Email del titular del certificado.
	 * @exception ExcepcionCertificado Si no se ha podido obtener el email del certificado.
	 * Código de error: 6.
	 */
	public String getEmail() throws ExcepcionCertificado
	{
    	String lStrEmail = "";	
    	try
    	{
	    	byte[] lBytExtension = aObjCertificado.getExtensionValue("2.5.29.17");
	    	if (lBytExtension == null)
	    		throw new IOException("El certificado no tiene la extensión SubjectAltName");
			ByteArrayInputStream lObjInput = new ByteArrayInputStream(lBytExtension);
			DERInputStream lObjDER = new DERInputStream(lObjInput);
			lObjInput = new ByteArrayInputStream(((ASN1OctetString)lObjDER.readObject()).getOctets());
			lObjDER = new DERInputStream(lObjInput);
			Enumeration lObjEnum = ((ASN1Sequence) lObjDER.readObject()).getObjects();
			DERTaggedObject		lObjTagged = (DERTaggedObject) lObjEnum.nextElement();
			DEROctetString      lOctet = (DEROctetString)lObjTagged.getObject();
			lStrEmail = new String(lOctet.getOctets());						     
    	}
    	catch (IOException e)
		{
    		ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_EMAIL);
			lObjExcepcion.setDescripcionError( "No se ha podido obtener el email del certificado." );
			throw lObjExcepcion;
		} 		
		return lStrEmail;
	}
	
	
	/**
	 * Devuelve el NIF del titular del certificado.
	 * Equivale a getNIF().
	 * @return El NIF del titular del certificado.
	 * @exception ExcepcionCertificado Si no se ha podido obtener el NIF del certificado.
	 * Código de error: 11.
	 * @exception ExcepcionCertificado Si el certificado es de tipo Aplicación.
	 * Código de error: 10.
	 */
	public String getDNI() throws ExcepcionCertificado
	{
		return getNIF();
	}
	
	
    /**
	 * Devuelve un boolean si el certificado con el que se está trabajando es
	 * un certificado de tipo Aplicación de la PKI de la GVA.
	 * @return true si el certificado es de tipo Aplicación. false, en caso contrario.
	 * @exception ExcepcionCertificado Si no se ha podido obtener el tipo del Certificado.
	 * Código de error: 12.
	 */
	public boolean esCertificadoDeAplicacion() throws ExcepcionCertificado
	{
		boolean lBolRespuesta = false;
    	try
    	{
	    	byte[] lBytExtension = aObjCertificado.getExtensionValue("2.5.29.32");
	    	// Sin políticas de certificación no consta que sea de tipo Aplicación
	    	if (lBytExtension == null)
	    		return false;
			ByteArrayInputStream lObjInput = new ByteArrayInputStream(lBytExtension);
			DERInputStream lObjDER = new DERInputStream(lObjInput);
			lObjInput = new ByteArrayInputStream(((ASN1OctetString)lObjDER.readObject()).getOctets());
			lObjDER = new DERInputStream(lObjInput);
			Enumeration lObjEnum = ((ASN1Sequence) lObjDER.readObject()).getObjects();
			Enumeration lObjEnum2 = ((ASN1Sequence) lObjEnum.nextElement()).getObjects();
			String lStrTipoCert = OID_APLICACION;
			// Para el 2.5.29.32 coge el primer OID que sería el de tipo de certificados.
			DERObjectIdentifier lObjOID = (DERObjectIdentifier)lObjEnum2.nextElement();
			lBolRespuesta = lObjOID.getId().equals(lStrTipoCert);
    	}
    	catch (IOException e)
		{
    		ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_TIPO);
			lObjExcepcion.setDescripcionError( "No se ha podido obtener el tipo del Certificado." );
			throw lObjExcepcion;
		} 
    	return lBolRespuesta;
	}
	
	
	/**
	 * Devuelve el NIF del titular del certificado.
	 * El NIF se busca en el atributo SN del DN y, si no existe, en la
	 * extensión SubjectAltName.
	 * @return El NIF del titular del certificado.
	 * @exception ExcepcionCertificado Si no se ha podido obtener el NIF del certificado.
	 * Código de error: 11.
	 * @exception ExcepcionCertificado Si el certificado es de tipo Aplicación.
	 * Código de error: 10.
	 */
	public String getNIF() throws ExcepcionCertificado
	{
		String lStrNIF = "";
    	try
    	{
    		if( esCertificadoDeAplicacion() )
    		{
	    		ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
				lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_NIF_APLICACION);
				lObjExcepcion.setDescripcionError( "Se ha intentado obtener el NIF de un Certificado de tipo Aplicación." );
				throw lObjExcepcion;
    		}
    		else
    		{
    			String lStrDN = getDN();
    			int lIntPos = lStrDN.indexOf("SN=");
    			if( lIntPos == -1 )
    			{
    		    	byte[] lBytExtension = aObjCertificado.getExtensionValue("2.5.29.17");
    		    	if (lBytExtension == null)
    		    		throw new IOException("El certificado no tiene la extensión SubjectAltName");
    				ByteArrayInputStream lObjInput = new ByteArrayInputStream(lBytExtension);
    			    DERInputStream lObjDER = new DERInputStream(lObjInput);
    			    lObjInput = new ByteArrayInputStream(((ASN1OctetString)lObjDER.readObject()).getOctets());
    			    lObjDER = new DERInputStream(lObjInput);
    			    Enumeration lObjEnum = ((ASN1Sequence) lObjDER.readObject()).getObjects();
    			    DERTaggedObject	lObjTagged = null;
    			    while (lObjEnum.hasMoreElements()) 
    			    {
    			        lObjTagged = (DERTaggedObject) lObjEnum.nextElement();
    			    }
    			    // Se toma el último elemento del SubjectAltName; el NIF es el segundo
    			    // valor de la secuencia contenida en su primer conjunto.
    			    ASN1Sequence lObjSeq = (ASN1Sequence)lObjTagged.getObject();	    			    
    			    DERConstructedSet lObjSetNIF = (DERConstructedSet)lObjSeq.getObjectAt(0);
    					ASN1Sequence lSeqNIF = (ASN1Sequence)lObjSetNIF.getObjectAt(0);
    				DERString lDERNIF = (DERString)lSeqNIF.getObjectAt(1);
    				// lStrNIF ya contendrá directamente el NIF
    			    lStrNIF = lDERNIF.getString();
    			}
    			else
    			{
    				lStrDN = lStrDN.substring(lIntPos);
    				lIntPos = lStrDN.indexOf(",");
    				lStrNIF = lStrDN.substring(3,lIntPos);
    			}
    		}
    	}
    	catch (IOException e)
		{
    		ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_NIF);
			lObjExcepcion.setDescripcionError( "No se ha podido obtener el NIF del Certificado." );
			throw lObjExcepcion;
		}
		return lStrNIF;
	}

	
	/**
	 * Devuelve el nombre del titular del certificado.
	 * @return El nombre del titular del certificado.
	 */
	public String getNombre()
	{
		String lStrNombre = "";
		String lStrDN = getDN();
		int lIntPos = lStrDN.indexOf("GIVENNAME=");
		if( lIntPos != -1 )
		{
			lStrDN = lStrDN.substring(lIntPos);
			lIntPos = lStrDN.indexOf(",");
			lStrNombre = lStrDN.substring(10,lIntPos);
		}
		else
		{
			String[] lStrNombreCompleto = splitNombreTitularCompleto();
			lStrNombre = lStrNombreCompleto[0];
		}
		return lStrNombre;
	}

	
	/**
	 * Devuelve el primer apellido del titular del certificado.
	 * @return El primer apellido del titular del certificado.
	 */
	public String getApellido1()
	{
		String[] lStrNombreCompleto = splitNombreTitularCompleto();
		String lStrApellido1 = lStrNombreCompleto[1];
		return lStrApellido1;
	}

	
	/**
	 * Devuelve el segundo apellido del titular del certificado.
	 * @return El segundo apellido del titular del certificado.
	 */
	public String getApellido2()
	{
		String lStrApellido2 = "";
		String[] lStrNombreCompleto = splitNombreTitularCompleto();
		if( lStrNombreCompleto.length == 3 )
		{
			lStrApellido2 = lStrNombreCompleto[2];
		}
		return lStrApellido2;
	}
	
	
	/**
	 * Devuelve los apellidos del titular del certificado, es decir, el primer y
	 * el segundo apellido concatenados.
	 * @return Los apellidos del titular del certificado.
	 */
	public String getApellidos()
	{
		String lStrApellidos = "";
		String lStrDN = getDN();
		int lIntPos = lStrDN.indexOf("SURNAME=");
		if( lIntPos != -1 )
		{
			lStrDN = lStrDN.substring(lIntPos);
			lIntPos = lStrDN.indexOf(",");
			lStrApellidos = lStrDN.substring(8,lIntPos);
		}
		else
		{
			lStrApellidos = getApellido1() + " " + getApellido2();
		}
		return lStrApellidos;
	}
	
	
	/**
	 * Función privada, o de trabajo, que se encarga de partir convenientemente
	 * el nombre completo del titular guardado en la extensión SubjectAltName
	 * para obtener:
	 * <ul>
	 * <li>El nombre.</li>
	 * <li>El primer apellido.</li>
	 * <li>El segundo apellido.</li>
	 * </ul>
	 * La forma de separar lo que se encuentra entre el nombre y los apellidos
	 * ha de ser con el caracter '|' (barra vertical).
	 * Así pues, en este método se supone que se ha incluido el nombre completo,
	 * ya dividido en nombre, primer y segundo apellido, en el OID 2.5.29.17 del
	 * apartado que define las extensiones del certificado.
	 * 
	 */
	private String[] splitNombreTitularCompleto()
	{
		try
    	{    		
	    	byte[] lBytExtension = aObjCertificado.getExtensionValue("2.5.29.17");
	    	if (lBytExtension == null)
	    		throw new IOException("El certificado no tiene la extensión SubjectAltName");
			ByteArrayInputStream lObjInput = new ByteArrayInputStream(lBytExtension);
		    DERInputStream lObjDER = new DERInputStream(lObjInput);
		    lObjInput = new ByteArrayInputStream(((ASN1OctetString)lObjDER.readObject()).getOctets());
		    lObjDER = new DERInputStream(lObjInput);
			Enumeration lObjEnum = ((ASN1Sequence) lObjDER.readObject()).getObjects();
		    DERTaggedObject	lObjTagged = null;
		    while (lObjEnum.hasMoreElements()) 
		    {
		        lObjTagged = (DERTaggedObject) lObjEnum.nextElement();
		    }
	    	
		    ASN1Sequence lObjSeq = (ASN1Sequence)lObjTagged.getObject();
			    
			    // El nombre y los apellidos son el segundo valor de la secuencia
			    // contenida en el segundo conjunto del último elemento.
			    DERConstructedSet lObjSetNombre = (DERConstructedSet)lObjSeq.getObjectAt(1);
				ASN1Sequence lSeqNombre = (ASN1Sequence)lObjSetNombre.getObjectAt(0);
				DERString lDERNombre = (DERString)lSeqNombre.getObjectAt(1);
			   	String lStrCompleto = lDERNombre.getString();
			    String[] lStrNombrePartes = null;
		    	lStrNombrePartes = Utilidades.SplitToArray( lStrCompleto, "|" );		    
    		return lStrNombrePartes;
    	}
    	catch (IOException e)
		{
    		String[] lStrNombreVacio = {" ", " ", " "};
			// No lanzo la excepción, ya que, por ejemplo, esto no sirve para
    		// el caso de que un certificado de tipo Aplicación se utilice
    		// para obtener los atributos de un User...
    		return lStrNombreVacio;
		}
    	catch (ClassCastException e)
		{
    		// Si la estructura del OID 2.5.29.17 no es la esperada se devuelve un nombre vacío.
    		String[] lStrNombreVacio = {" ", " ", " "};
			// No lanzo la excepción, ya que, por ejemplo, esto no sirve para
    		// el caso de que un certificado de tipo Aplicación se utilice
    		// para obtener los atributos de un User...
    		return lStrNombreVacio;
		}
	}
	
	
	/**
	 * Método que devuelve el objeto interno X509Certificate que es el 
	 * que mejor representa un certificado,
	 * @return X509Certificate que representa el certificado.
	 */
	public X509Certificate toX509()
	{
		return aObjCertificado;
	}
	
	
	/**
	 * Convierte el certificado con el que se está trabajando
	 * en formato DER, es decir, como un vector de bytes.
	 * @return Vector de bytes con el certificado codificado en formato DER.
	 * @exception ExcepcionCertificado Si no ha ido bien la exportacion
	 * del certificado a formato DER.
	 * Código de error: 7.
	 */
	public byte[] toDER() throws ExcepcionCertificado
	{
		try
    	{
			return aObjCertificado.getEncoded();
    	}
    	catch (CertificateEncodingException e)
		{
    		ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.EXPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la exportacion del certificado a formato DER." );
			throw lObjExcepcion;
		}
	}
	
	
	/**
	 * Devuelve  una  descripción imprimible del objeto X.509 en formato String.
	 * @return Una descripción imprimible del objeto X.509 en formato String.
	 */
	public String toString()
	{
		String lStrCertificado = aObjCertificado.toString();
	    return lStrCertificado;
	}


	/**
	 * Guarda el certificado en formato DER en la ruta que se especifica.
	 * @param pStrRuta Ruta donde se va a guardar el certificado en formato DER.
	 * @exception ExcepcionCertificado Si no se ha podido guardar a disco el certificado.
	 * Código de error: 8.
	 * @exception ExcepcionCertificado Si no ha ido bien la exportacion
	 * del certificado a formato DER.
	 * Código de error: 7.
	 */
	public void guardarEnFormatoDER( String pStrRuta ) throws ExcepcionCertificado 
	{	
		try
		{			
			Utilidades.guardarInformacion(pStrRuta, this.toDER());
		}
		catch (ExcepcionUtilidades e)
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_GUARDAR_A_DISCO);
			lObjExcepcion.setDescripcionError( "No se ha podido guardar a disco el certificado." );
			throw lObjExcepcion;
		}
	}
	

	/**
	 * Comprueba el periodo de validez del certificado en cuestión.
	 * @return String con información detalla acerca del periodo de validez
	 * del certificado.
	 */
	public String comprobarPeriodoValidez()
	{
		String lStrResultado = "";
		try 
		{
			aObjCertificado.checkValidity();
			lStrResultado = "CERTIFICADO VALIDO";
		} 
		catch (CertificateNotYetValidException e) 
		{
			lStrResultado = "CERTIFICADO AUN NO VALIDO";
        } 
		catch (CertificateExpiredException e) 
		{
    		lStrResultado = "CERTIFICADO CADUCADO";
        }
    	return lStrResultado;
	}
	
	
	/**
	 * Comprueba el periodo de validez del certificado en cuestión.
	 * @return La constante VALIDO indica que el certificado ha pasado la prueba.
	 * La constante AUN_NO_VALIDO indica que el certificado aún no es válido.
	 * La constante CADUCADO indica que el certificado está caducado.
	 */
	public int comprobarPeriodoValidezCertificado()
	{
		int lIntRes;
		try 
		{
			aObjCertificado.checkValidity();
			lIntRes = VALIDO;
		} 
		catch (CertificateNotYetValidException e) 
		{
			lIntRes = AUN_NO_VALIDO;
		} 
		catch (CertificateExpiredException e) 
		{
			lIntRes = CADUCADO;
		}
    	return lIntRes;
	}

	
	/**
	 * Comprueba si el certificado está autofirmado.
	 * @return Si el certificado está autofirmado devuelve cierto. Si no, devuelve falso.
	 * @exception ExcepcionCertificado Si ha fallado la comprobación de si el certificado
	 * está autofirmado.
	 * Código de error: 5.
	 */
	public boolean estaAutoFirmado() throws ExcepcionCertificado
	{
		try 
		{
			PublicKey lObjPubKey = aObjCertificado.getPublicKey();
			aObjCertificado.verify(lObjPubKey);
			return true;
		}
		catch (InvalidKeyException e) 
		{
			return false;
		}
		// La firma no corresponde a su propia clave (así lo indican los proveedores distintos de BC)
		catch (SignatureException e) 
		{
			return false;
	    }
		catch (NoSuchAlgorithmException e) 
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_AUTOFIRMADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la comprobación de si el certificado está autofirmado." );
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + "estaAutoFirmado()");
			throw lObjExcepcion;
		}
        catch (NoSuchProviderException e) 
        {
        	ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_AUTOFIRMADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la comprobación de si el certificado está autofirmado." );
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + "estaAutoFirmado()");
			throw lObjExcepcion;
        }
        catch (CertificateException e) 
        {
        	ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_AUTOFIRMADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError( "Ha fallado la comprobación de si el certificado está autofirmado." );
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + "estaAutoFirmado()");
			throw lObjExcepcion;
		}
	}
	
	
	/**
	 * Comprueba si el certificado actual ha sido firmado por el certificado
	 * pasado como parámetro.
	 * @param pObjCertEmisor Objeto de la clase <code>Certificado</code> que representa
	 * el certificado del supuesto emisor del actual.
	 * @return Si el certificado ha sido firmado por el certificado pasado como
	 * parámetro devuelve cierto. Si no, devuelve falso.
	 * @exception ExcepcionCertificado Si no se ha podido comprobar la autenticidad del
	 * emisor del certificado.
	 * Código de error: 9.
	 */
	public boolean comprobarEmisor( Certificado pObjCertEmisor ) throws ExcepcionCertificado
	{
		boolean lBolRes = false;
		try 
		{
			PublicKey lObjKey = pObjCertEmisor.getClavePublica();
			aObjCertificado.verify(lObjKey);
			lBolRes = true;
		}
		catch (InvalidKeyException e) 
		{
			lBolRes = false;
		}
		// La firma no corresponde a la clave del emisor (así lo indican los proveedores distintos de BC)
		catch (SignatureException e) 
		{
			lBolRes = false;
		}
		catch (Exception e) 
		{
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_COMPROBAR_EMISOR);
			lObjExcepcion.setDescripcionError( "No se ha podido comprobar la autenticidad del emisor del certificado." );
			throw lObjExcepcion;
		}
	    return lBolRes;
	}
	

	/**
	 * Comprueba si el certificado actual ha sido firmado por el certificado
	 * pasado como parámetro en formato DER.
	 * @param pBytCertEmisor Certificado en formato DER del supuesto emisor del actual.
	 * @return Si el certificado ha sido firmado por el certificado pasado como
	 * parámetro devuelve cierto. Si no, devuelve falso.
	 * @exception ExcepcionCertificado Si no se ha podido comprobar la autenticidad del
	 * emisor del certificado.
	 * Código de error: 9.
	 */
	public boolean comprobarEmisor( byte[] pBytCertEmisor ) throws ExcepcionCertificado
	{
		Certificado lObjCertPadre = new Certificado( pBytCertEmisor );
		boolean lBolRes = comprobarEmisor(lObjCertPadre);
		return lBolRes;
	}
	
	
	/**
	 * Comprueba si el certificado actual ha sido firmado por el certificado
	 * indicado por la ruta en el parámetro en formato DER
	 * @param pStrRutaCertEmisor Ruta relativa o absoluta al certificado en formato
	 * DER del supuesto emisor del actual.
	 * @return Si el certificado ha sido firmado por el certificado pasado como
	 * parámetro devuelve cierto. Si no, devuelve falso.
	 * @exception ExcepcionCertificado Si no se ha podido comprobar la autenticidad del
	 * emisor del certificado.
	 * Código de error: 9.
	 */
	public boolean comprobarEmisor( String pStrRutaCertEmisor ) throws ExcepcionCertificado
	{
		Certificado lObjCertPadre = new Certificado( pStrRutaCertEmisor );
		boolean lBolRes = comprobarEmisor(lObjCertPadre);
		return lBolRes;
	}
	
	
	/**
	 * Comprueba si el certificado actual ha sido revocado, en una entidad de certificación,
	 * hasta el momento.
	 * Consulta primero el servicio OCSP y, si éste falla, las CRLs obtenidas del directorio.
	 * @return Devuelve true si el certificado ha sido revocado y false en caso contrario.
	 * @exception ExcepcionDirectorio Si hay problemas en el acceso al directorio.
	 * @exception ExcepcionPoliticaPKI Si no se tiene configurada adecuadamente la política PKI.
	 */
	public boolean estaRevocado() throws ExcepcionDirectorio, ExcepcionPoliticaPKI
	{
		int lIntIndice = 0;
		boolean lBolRevocado = false;
		Directorio lObjDirectorio = new Directorio();
		try
		{
			Certificado lObjCertPadre = lObjDirectorio.getCACert( this );
			OCSP lObjOCSP = new OCSP( this, lObjCertPadre );
			int lIntEstado = lObjOCSP.comprobarEstadoCertificado();
			if( lIntEstado == OCSP.ESTADO_VALIDO ){
				lBolRevocado = false;
			}else{
				lBolRevocado = true;
			}
		}
		catch ( ExcepcionOCSP e )
		{
			// Si falla la consulta OCSP se recurre a las CRLs del emisor.
			Vector lObjVector = null;
			lObjVector = lObjDirectorio.getCRLs( getCADN() );
			// Se recorren las CRLs hasta encontrar una que contenga el certificado.
			CRL lObjCRL;
			while( lIntIndice < lObjVector.size() && lBolRevocado == false )
			{
				lObjCRL = (CRL)lObjVector.get(lIntIndice);
				lBolRevocado = lObjCRL.contieneCert( this );
				lIntIndice++;
			}
		}
		return lBolRevocado;
	}
	
	
	/**
	 * Comprueba si el certificado actual se puede considerar como válido, ya que cumple
	 * los siguientes requisitos:
	 * <ol>
	 * 	<li>Ningún certificado de la cadena está fuera de su periodo de validez.</li>
	 * 	<li>Cada certificado de la cadena ha sido firmado por su emisor, hasta llegar a un certificado autofirmado.</li>
	 * 	<li>Ningún certificado de la cadena ha sido revocado.</li>
	 * </ol>
	 * @return Devuelve true si el certificado es válido. false, en caso contrario
	 * @exception ExcepcionCertificado Si hay problemas en la comprobación de validez de certificados.
	 * @exception ExcepcionPoliticaPKI Si no se tiene configurada adecuadamente la política PKI.
	 * @exception ExcepcionDirectorio Si hay problemas al acceder al repositorio LDAP de la PKI.
	 */
	public boolean esValido()throws ExcepcionCertificado, ExcepcionPoliticaPKI, ExcepcionDirectorio
	{
		boolean lBolResultado = false;
		boolean lBolVerifica = false;
		boolean lBolRevocado = true;
		boolean lBolTerminar = false;
		Certificado lObjCert = this;
		// Si el certificado no está en su periodo de validez no lo consideramos como válido y no seguimos tirando del hilo.
		if( comprobarPeriodoValidezCertificado() != VALIDO )
		{
			lBolTerminar = true;
			lBolResultado = false;
		}
		while( !lBolTerminar )
		{
			if( lObjCert.estaAutoFirmado() )
			{
				// Si el emisor del certificado es él mismo lo verificamos
				lBolVerifica = lObjCert.comprobarEmisor(lObjCert);
				lBolRevocado = lObjCert.estaRevocado();
				// Si no ha sido revocado y lo ha firmado el emisor es que el propio certificado es correcto,
				// ya que forma parte de la AC raíz. En el resto de casos no es válido.
				if( !lBolRevocado && lBolVerifica )
				{
					lBolResultado = true;
					lBolTerminar = true;
				}
				else
				{
					lBolResultado = false;
					lBolTerminar = true;
				}
			}
			else
			{
				// Paso el certificado actual del USER y obtengo el de su AC inmediatamente superior.
		    	Directorio miLDAP = new Directorio();
		    	Certificado lObjCertPadre = miLDAP.getCACert( lObjCert );
		    	// Si la firma del certificado del Usuario es correcta y no ha sido revocado quiere decir que puede que el certificado sea válido
		    	lBolVerifica = lObjCert.comprobarEmisor(lObjCertPadre);
		    	if( lBolVerifica )
		    	{
		    		lBolRevocado = lObjCert.estaRevocado();
		    	}
		    	if( lBolVerifica && !lBolRevocado && lObjCertPadre.comprobarPeriodoValidezCertificado() == VALIDO )
		    	{
		    		// Si no ha sido revocado ni al final del todo, cuando llega al raíz,
		    		// quiere decir que el certificado es válido.
		    		lObjCert = lObjCertPadre;
		    	}
		    	else
		    	{
		    		lBolResultado = false;
		    		lBolTerminar = true;
					// Si el certificado del usuario no ha sido emitido por la CA inmediatamente superior,
					// significa que está falsificado o distorsionado y no he de tirar de él buscando a ver donde me lleva
		    	}
			}
		}
		return lBolResultado;
	}
	
	
	/**
	 * Obtiene el fingerPrint del certificado en cuestión
	 * @return Devuelve el fingerprint o huella del cerificado.
	 */
	public String getFingerPrint()
	{
		MessageDigest lObjHashMaker;
		try {
			lObjHashMaker = MessageDigest.getInstance("SHA1");
		    byte[] lBytesHash = lObjHashMaker.digest(aObjCertificado.getEncoded());
		    org.bouncycastle.util.encoders.Hex lObjHEX = new org.bouncycastle.util.encoders.Hex();
		    byte[] lBytesHash_HEX = lObjHEX.encode(lBytesHash);
		    String lStrHash = new String(lBytesHash_HEX);
			return lStrHash.toUpperCase();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return "";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}
