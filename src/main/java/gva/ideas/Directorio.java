package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDirectorio;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Clase que modela un directorio LDAP con las especificaciones
 * dictadas por las Políticas PKI.
 */
public class Directorio {
	
	/**
	 * Set once by either constructor. Every lookup below runs against this context, with names
	 * resolved relative to the base given in the provider URL.
	 */
	private DirContext aObjDirectorio; // Contexto del directorio.
	
	/**
	 * Constructor de la clase Directorio.
	 * La propiedad URL_LDAP se lee del fichero de política.
	 * @throws ExcepcionDirectorio
	 */
	public Directorio() throws ExcepcionDirectorio, ExcepcionPoliticaPKI
	{
		// Both failures, a missing URL_LDAP property and a failed context creation, surface as
		// code 1 with the same description. Only the native description tells them apart.
		try
		{
			String lStrUrl = Utilidades.obtenerValorPropiedad("URL_LDAP"); // Cargamos del fichero de Política la URL_LDAP.		
			lStrUrl = new StringBuffer("ldap://").append(lStrUrl).toString();
			Hashtable lObjConfig = new Hashtable ();
			lObjConfig.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
			lObjConfig.put(Context.PROVIDER_URL, lStrUrl);
			// Binds anonymously, so only entries readable without credentials can be fetched.
			lObjConfig.put(Context.SECURITY_AUTHENTICATION, "none");
			this.aObjDirectorio = new InitialDirContext(lObjConfig);	
		}
		// No se ha podido leer la PROPIEDAD del fichero.
		catch (ExcepcionUtilidades e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (1);
			lObjExcepcion.setDescripcionError ("No se ha podido conectar con el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" Directorio()").toString());
			throw lObjExcepcion;
		}
		// Falla en la inicialización del contexto del directorio.
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (1);
			lObjExcepcion.setDescripcionError ("No se ha podido conectar con el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" Directorio()").toString());
			throw lObjExcepcion;
		}		
	}
	
	/**
	 * Constructor de la Clase Directorio para directorios cuya Política sea una cadena (String)
	 * con la URL del directorio. 
	 * @param pStrUrlDirectorio, representa una cadena (String), correspondiente a la
	 * URL del directorio al cual se conecta.
	 * @throws ExcepcionDirectorio
	 */
	public Directorio (String pStrUrlDirectorio) throws ExcepcionDirectorio, ExcepcionPoliticaPKI
	{
		
		// A null argument fails at endsWith with NullPointerException before any connection is
		// tried. The code 5 exception thrown below is not a NamingException, so it passes through
		// the catch and leaves the constructor unchanged.
		try
		{
			// Se rechazan las rutas a ficheros de política XML.
			if (pStrUrlDirectorio.endsWith(".xml"))
			{
			    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
				lObjExcepcion.setCodigoError (5);
				lObjExcepcion.setDescripcionError ("Este m\u00e9todo no recibe como par\u00e1metro una ruta de un fichero de Pol\u00edtica XML. \n" + 
				        " Utilice este Constructor con una URL v\u00e1lida de un directorio LDAP, o utilice el Constructor de la clase sin par\u00e1metros.");
				throw lObjExcepcion;
			} // Se trata el parámetro como URL del directorio LDAP.
			pStrUrlDirectorio = new StringBuffer("ldap://").append(pStrUrlDirectorio).toString();
			Hashtable lObjConfig = new Hashtable ();
			lObjConfig.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
			lObjConfig.put(Context.PROVIDER_URL, pStrUrlDirectorio);
			lObjConfig.put(Context.SECURITY_AUTHENTICATION, "none");
			this.aObjDirectorio = new InitialDirContext(lObjConfig);			
		}
		// Falla en la inicialización del contexto del directorio.
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (1);
			lObjExcepcion.setDescripcionError ("No se ha podido conectar con el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" Directorio(String)").toString());
			throw lObjExcepcion;
		}		
	}
	
	/**
	 * Busca un certificado en el directorio a partir de su DN (datos de propietario).
	 * @param pStrDN, representa el Nombre distinguido del propietario (titular) del certificado
	 * que se quiere recuperar del directorio.
	 * @return Vector de objetos de tipo Certificado.
	 * @throws ExcepcionDirectorio
	 */
	public Vector buscarPorDN (String pStrDN) throws ExcepcionDirectorio
	{
	    // Holds one Certificado per value of the attribute, in the order the directory returns
	    // them.
	    Vector lObjCerts = new Vector(); // Vector de objetos de tipo Certificado.
		String lStrAtributo = "usercertificate;binary"; // Asociado al DN del propietario del certificado.
		String lStrTipo[] = new String[1]; // Array auxiliar necesario para obtener los atributos del registro.
		lStrTipo[0] = lStrAtributo;
		// Keeps the DN from the first "CN=" onwards, so "SERIALNUMBER=7, CN=Ana, C=ES" becomes
		// "CN=Ana, C=ES". The match ignores case, and a DN without "CN=" is kept whole.
		pStrDN = pStrDN.substring(Math.max(pStrDN.toUpperCase().indexOf("CN="), 0),pStrDN.length());
		Attributes lObjAtributos; // Objeto que contiene todos los atributos del registro correspondiente a ese DN.
	    // Obtenemos el atributo correspondiente al certificado en formato binario.
		try
		{
			// Only the binary certificate attribute is requested. A DN with no entry is a missing
			// certificate, code 2 as below; any other lookup failure is reported as code 3 (invalid
			// DN).
			lObjAtributos = this.aObjDirectorio.getAttributes(pStrDN, lStrTipo); // lObjAtributos contendrá todos los atributos del usuario con ese DN.
		}
		// No hay ninguna entrada con ese DN.
		catch (NameNotFoundException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (2);
			lObjExcepcion.setDescripcionError ("No se ha encontrado el certificado en el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" buscarPorDN(String)").toString());
			throw lObjExcepcion;
		}
		// El DN suministrado no es valido
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (3);
			lObjExcepcion.setDescripcionError ("El DN suministrado como par\u00e1metro no es valido.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" buscarPorDN(String)").toString());
			throw lObjExcepcion;
		}
		// Construimos los Certificados a partir de los valores del atributo.		
		try
		{
            Attribute lObjAtribute = lObjAtributos.get(lStrAtributo);
            // An entry without the attribute holds no certificate: code 2 below.
            if (lObjAtribute == null)
                throw new NameNotFoundException(lStrAtributo);
            for (int i = 0; i < lObjAtribute.size(); i++)
            {
                byte[] lBytCert = (byte[]) lObjAtribute.get(i); // Objeto de tipo Object, se hace el cast a byte[].
                Certificado lObjCert = new Certificado(lBytCert);
                // Indices run 0, 1, 2 and so on, so add(i, ...) appends.
                lObjCerts.add(i,lObjCert);
            }
			return lObjCerts;			
		}
		// El certificado no está en el directorio.
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (2);
			lObjExcepcion.setDescripcionError ("No se ha encontrado el certificado en el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" buscarPorDN(String)").toString());
			throw lObjExcepcion;
		}
		// Ha habido algún error en la obtención del objeto Certificado o no se encuentra.
		catch (ExcepcionCertificado e)
		{
		    // A value that Certificado cannot parse is reported as code 2, the same as a
		    // certificate that is absent.
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (2);
			lObjExcepcion.setDescripcionError ("No se ha encontrado el certificado en el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" buscarPorDN(String)").toString());
			throw lObjExcepcion;
		}
	}
	
	/**
	 * Busca un certificado en el directorio a partir de su DN (datos de titular) y un Serial_Number.
	 * @param pStrDN, representa el Nombre distinguido del propietario (titular) del certificado
	 * que se quiere recuperar del directorio.
	 * @param pStrSerialNumber, representa el número de Serie del certificado.
	 * @return Objeto de tipo Certificado.
	 * @throws ExcepcionDirectorio
	 */
	public Certificado buscarPorDN_SN (String pStrDN, String pStrSerialNumber) throws ExcepcionDirectorio
	{
		boolean lBolEncontrado = false; // Inicialmente falso
		Certificado lObjCertRes = null; // Objeto Certificado, que será el devuelto.
		// Errors from buscarPorDN propagate unchanged, so an invalid DN gives code 3 here rather
		// than code 2.
		Vector lObjCerts = this.buscarPorDN(pStrDN); //Vector de objetos Certificados asociados a ese DN.
		// Stops at the first certificate whose serial number string equals pStrSerialNumber
		// exactly. If several share it, the earliest in directory order wins. The argument must
		// use the same format that getNumeroSerie returns.
		for (int i = 0; (!lBolEncontrado) && (i < lObjCerts.size()); i++)
		{
			// Obtenemos el Certificado.
			Certificado lObjCert = (Certificado) lObjCerts.get(i);
			// Vemos si sus Serial_Numbers coinciden.
			if (pStrSerialNumber.equals(lObjCert.getNumeroSerie()))
			{
				// Returns a new Certificado built from the match rather than the element held in
				// the Vector.
				lObjCertRes = new Certificado(lObjCert);
				lBolEncontrado = true; // Encontrado, por lo que salimos del bucle.
			}
		}
		// Si se ha encontrado el Certificado lo devolvemos.
		if (lBolEncontrado)
			return lObjCertRes;
		// En caso contrario lanzamos excepción de que no se ha encontrado el Certificado.
		else
		{
		    // Also reached when the DN has certificates but none carries that serial number.
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (2);
			lObjExcepcion.setDescripcionError ("No se ha encontrado el certificado en el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo("Certificado no encontrado buscarPorDN_SN(String)");
			throw lObjExcepcion;   
		}
	}
	
	/**
	 * Comprueba si un certificado se encuentra en el directorio.
	 * @param pObjCert, representa el Certificado a verificar si se encuentra en el directorio.
	 * @return boolean, true si está en el directorio, false en caso contrario.
	 * @throws ExcepcionDirectorio
	 */
	public boolean existeCert (Certificado pObjCert) throws ExcepcionDirectorio
	{
		// Returns false only when the certificate is not in the directory (code 2); any other
		// directory error reaches the caller.
		boolean lBolRes = false;
		try
		{
            this.buscarPorDN_SN(pObjCert.getDN(),pObjCert.getNumeroSerie());
            lBolRes = true;
		}
		// El certificado no se encuentra en el directorio.
		catch (ExcepcionDirectorio e)
		{
			lBolRes = false;
			if (e.getCodigoError() != 2)
				throw e;
		}
		return lBolRes;
	}
	
	/**
	 * Obtiene el Certificado de la AC emisora del Certificado pasado como
	 * parámetro (Certificado emitido).
	 * @param pObjCert, representa el Certificado emitido por la AC cuyo Certificado
	 * se va a obtener.
	 * @return Objeto de tipo Certificado, que corresponde al Certificado de la AC
	 * 		   emisora del Certificado pasado como parámetro.
	 * @throws ExcepcionDirectorio
	 */
	public Certificado getCACert (Certificado pObjCert) throws ExcepcionDirectorio
	{
		String lStrAtributo = "cACertificate;binary"; // Asociado al DN del propietario del certificado de la AC.
		String lStrTipo[] = new String[1]; // Array auxiliar necesario para obtener los atributos del registro.
		lStrTipo[0] = lStrAtributo;
		Attributes lObjAtributos; // Objeto que contiene todos los atributos del registro correspondiente al certificado.	
		// Obtenemos el atributo correspondiente al certificado en formato binario.
		try
		{
			// The issuer's entry is looked up by the certificate's CA DN (getCADN), not by its own
			// DN, and only the cACertificate;binary attribute is requested.
			lObjAtributos = this.aObjDirectorio.getAttributes(pObjCert.getCADN(), lStrTipo);
		}
		// El DN suministrado no es valido.
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (3);
			lObjExcepcion.setDescripcionError ("El DN suministrado como par\u00e1metro no es valido.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCACert(Certificado)").toString());
			throw lObjExcepcion;
		}
		// Construimos el Certificado a partir del primer valor del atributo.		
		try
		{
            Attribute lObjAtribute = lObjAtributos.get(lStrAtributo); // Atributo con el certificado de la AC.
            // An entry without the attribute holds no CA certificate: code 2 below.
            if (lObjAtribute == null)
                throw new NameNotFoundException(lStrAtributo);
            // get() takes only the first value, so any further CA certificates stored on the entry
            // are ignored.
            byte[] lBytCert = (byte[]) lObjAtribute.get(); // Objeto de tipo Object, se hace el cast a byte[].
            Certificado lObjCert = new Certificado(lBytCert);
            return lObjCert;		
		}
		// El certificado no está en el directorio.
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (2);
			lObjExcepcion.setDescripcionError ("No se ha encontrado el certificado en el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCACert(Certificado)").toString());
			throw lObjExcepcion;
		}
		// Ha habido algún error en la obtención del objeto Certificado o no se encuentra.
		catch (ExcepcionCertificado e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (2);
			lObjExcepcion.setDescripcionError ("No se ha encontrado el certificado en el directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCACert(Certificado)").toString());
			throw lObjExcepcion;
		}
	}
	
	/**
	 * Obtiene la primera CRL (o Lista de Certificados Revocados) correspondiente a la AC cuyo
	 * DN se pasa como parámetro.
	 * @param pStrCADN, representa un String, que corresponde al DN de la CA
	 * cuya CRL se quiere obtener.
	 * @return Objeto de tipo CRL, que contiene la Lista de Certificados Revocados de una AC.
	 * @throws ExcepcionDirectorio
	 */
	public CRL getCRL(String pStrCADN) throws ExcepcionDirectorio
	{
	    // getCRLs throws when the entry has no CRL attribute. Otherwise the first CRL, in the
	    // order the directory returned them, is chosen.
	    Vector lObjCRLs = this.getCRLs(pStrCADN);
		return (CRL) lObjCRLs.get(0);
	}
	
	/**
	 * Obtiene todas las CRLs (o Listas de Certificados Revocados) correspondiente a la AC cuyo
	 * DN se pasa como parámetro.
	 * @param pStrCADN, representa un String, que corresponde al DN de la CA
	 * cuya CRL se quiere obtener.
	 * @return Vector de objetos de tipo CRL, con las Listas de Certificados Revocados de la AC.
	 * @throws ExcepcionDirectorio
	 */
	public Vector getCRLs(String pStrCADN) throws ExcepcionDirectorio
	{
	    Vector lObjCRLs = new Vector();
	    String lStrAtributo = "certificateRevocationList;binary"; // Asociado a la CRL de la AC cuyo DN es pStrCADN.
		String lStrTipo[] = new String[1]; // Array auxiliar necesario para obtener los atributos del registro.
		lStrTipo[0] = lStrAtributo;
		Attributes lObjAtributos; // Objeto que contiene todos los atributos del registro correspondiente a ese DN.
	    // Obtenemos el atributo correspondiente a la CRL en formato binario.
		try
		{
			lObjAtributos = this.aObjDirectorio.getAttributes(pStrCADN, lStrTipo); // lObjAtributos contendrá todos los atributos del registro con ese DN.
			// An entry that exists but lacks the CRL attribute yields an empty attribute set. It
			// is reported as code 3, like an invalid DN, with the native description saying no CRL
			// exists. This ExcepcionDirectorio is not a NamingException, so it passes the catch
			// below.
			if (lObjAtributos.size() == 0)
			{
			    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
				lObjExcepcion.setCodigoError (3);
				lObjExcepcion.setDescripcionError ("El DN suministrado como par\u00e1metro no es valido.");
				lObjExcepcion.setDescripcionErrorNativo("No existe ninguna CRL asociada a ese DN. getCRLs(String)");
				throw lObjExcepcion;
			}
		}
		// El DN suministrado no es valido.
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (3);
			lObjExcepcion.setDescripcionError ("El DN suministrado como par\u00e1metro no es valido.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCRLs(String)").toString());
			throw lObjExcepcion;
		}
		// Construimos las CRLs a partir de los valores del atributo.		
		try
		{
            Attribute lObjAtributo = lObjAtributos.get(lStrAtributo);
            // Cargamos el Proveedor.
            Utilidades.insertarProveedorBouncy();
	    	for (int i = 0; i < lObjAtributo.size(); i++)
	    	{
		        byte[] lBytCRL = (byte[]) lObjAtributo.get(i);
		        ByteArrayInputStream lBytInputCRL = new ByteArrayInputStream(lBytCRL);
		        //Construcción de la CRL a partir de los bytes.
		        CertificateFactory lObjFactory = CertificateFactory.getInstance("X.509", "BC");
		        // Each attribute value must be one encoded X.509 CRL. A malformed value aborts the
		        // whole list with code 4, and no partial result is returned.
		        X509CRL lObjCRL = (X509CRL) lObjFactory.generateCRL(lBytInputCRL);
			CRL lObjIDEAS_CRL = new CRL(lObjCRL);
			// Indices run 0, 1, 2 and so on, so add(i, ...) appends.
			lObjCRLs.add(i,lObjIDEAS_CRL);
	    	}
	    	return lObjCRLs;			
		}
		// La CRL no se ha podido cargar correctamente.
		catch (NamingException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (4);
			lObjExcepcion.setDescripcionError ("No se ha podido cargar la CRL del directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCRLs(String)").toString());
			throw lObjExcepcion;
		}
		// Ha habido algún error en la obtención del proveedor.
		catch (NoSuchProviderException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (4);
			lObjExcepcion.setDescripcionError ("No se ha podido cargar la CRL del directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCRLs(String)").toString());
			throw lObjExcepcion;
		}
		// Ha habido algún error en la obtención X.509 o en la construcción de la CRL.
		catch (CRLException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (4);
			lObjExcepcion.setDescripcionError ("No se ha podido cargar la CRL del directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCRLs(String)").toString());
			throw lObjExcepcion;
		}
		// Ha habido algún error en la obtención X.509 o en la construcción de la CRL.
		catch (CertificateException e)
		{
		    ExcepcionDirectorio lObjExcepcion = new ExcepcionDirectorio();
			lObjExcepcion.setCodigoError (4);
			lObjExcepcion.setDescripcionError ("No se ha podido cargar la CRL del directorio LDAP.");
			lObjExcepcion.setDescripcionErrorNativo(new StringBuffer(e.toString()).append(" getCRLs(String)").toString());
			throw lObjExcepcion;
		}
	}
}
