package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Key device backed either by a .p12 file opened with the BC provider or by a PKCS#11 library used
 * through IdeasCrypt; the path decides which, via Utilidades.esDLL.
 */
public class DispositivoPKI {
	
	private KeyStore aObjKeyStore;
	private String aStrPassword;
	private String aStrRutaPKCS="";
	private String aStrAlias;
	private IdeasCrypt aObjIdeasCrypt;
	/**
	 * Set by inicializarPKCS to TIPO_PKCS11 or TIPO_PKCS12.
	 */
	public int TIPO_DISPOSITIVO;
	public static final int TIPO_PKCS11 =1;
	public static final int TIPO_PKCS12 = 2;
	
	
	/**
	 * Opens the device at pStrRutaPKCS with the given password or PIN; failures surface as
	 * ExcepcionDispositivoPKI from inicializarPKCS.
	 */
	public DispositivoPKI(String pStrRutaPKCS, String pStrPassword) throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI
	{
		aStrPassword = pStrPassword;
		aStrRutaPKCS = pStrRutaPKCS;
		inicializarPKCS();
	}

	/**
	 * Opens the device exactly as the two-argument constructor does.
	 */
	public DispositivoPKI(String pStrRutaPKCS, String pStrPassword, String pStrPolitica) throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI
	{
		aStrPassword = pStrPassword;
		aStrRutaPKCS = pStrRutaPKCS;
		inicializarPKCS();
	}
	
	/**
	 * Looks for a working PKCS#11 library among the paths configured as PKCS11_1..PKCS11_N, using
	 * the PIN for each attempt.
	 */
	public DispositivoPKI(String pStrPINTarjeta) throws ExcepcionDispositivoPKI{
		try
        {
			ExcepcionDispositivoPKI lObjExcepcion = null;
			boolean lBolP11Encontrado= false;
			int i = 1;
			aStrPassword = pStrPINTarjeta;
        	String lStrNTarjetas = Utilidades.obtenerValorPropiedad("N_TARJETAS");
        	Integer lObjNTarjetas = new Integer(lStrNTarjetas);
        	int lIntNumIntentos =lObjNTarjetas.intValue();
        	// i runs from 1 to N_TARJETAS inclusive and stops at the first path that opens; e.g.
        	// N_TARJETAS=3 tries PKCS11_1, PKCS11_2 and PKCS11_3 in that order.
        	while(!lBolP11Encontrado && i< lIntNumIntentos+1){//i empieza en 1
        		aStrRutaPKCS = Utilidades.obtenerValorPropiedad("PKCS11_" + i);//Obtener el valor de  PKCS11 con label PKCS11_i
        		try
        		{
        			inicializarPKCS();
        			lBolP11Encontrado =true;
        		}
        		catch(ExcepcionDispositivoPKI e)
            	{
        			lObjExcepcion = e;
        			i++;
            	}
        	}
        	//Si no se ha inicializado correctamente
        	if(!lBolP11Encontrado)
        	{
        		// When every path fails, the exception of the last path tried is the one rethrown.
        		throw lObjExcepcion;
        	}
        }
        catch(ExcepcionUtilidades e)
        {
                // A failed property lookup (N_TARJETAS or a PKCS11_i entry) is reported with code
                // 8, like a device that cannot be opened.
                ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
                lObjExcepcion.setCodigoError(8);//No se ha podido cargar dispositivo de claves
                lObjExcepcion.setDescripcionError("No se ha podido abrir el dispositivo (fichero .p12 ó tarjeta inteligente).");//No se ha podido cargar dispositivo
                throw lObjExcepcion;
        }

	}
	
	/**
	 * Loads the keystore or opens the PKCS#11 session for aStrRutaPKCS; code 1 means the file is
	 * missing, code 8 any other opening failure.
	 */
	private void inicializarPKCS() throws ExcepcionDispositivoPKI
	{
		try
		{
			// This same esDLL test on the path chooses the branch in every operation;
			// TIPO_DISPOSITIVO is only consulted in getClavePrivada, so both must keep agreeing.
			if (!Utilidades.esDLL(aStrRutaPKCS))
			{
				TIPO_DISPOSITIVO = TIPO_PKCS12;
				// The BC provider has to be registered before getInstance("PKCS12","BC"),
				// otherwise NoSuchProviderException is raised and mapped to code 8.
				Utilidades.insertarProveedorBouncy();
				
				File lObjFile = new File(aStrRutaPKCS);
				FileInputStream lObjInput = new FileInputStream(lObjFile);
				
				//carga el objeto KeyStore
				aObjKeyStore= KeyStore.getInstance("PKCS12","BC");
				// The same password opens the store here and later recovers the private key in
				// getClavePrivada.
				try {
					aObjKeyStore.load(lObjInput, aStrPassword.toCharArray());
				} finally {
					lObjInput.close();
				}
				//obteniendo el alias
				Enumeration lObjEnum = aObjKeyStore.aliases();
				// The loop leaves aStrAlias set to the last alias enumerated; with several entries
				// only that one is used for certificates and key.
				while (lObjEnum.hasMoreElements())
	            {
					aStrAlias = (String)lObjEnum.nextElement();
	            }
			}
			else //PKCS11-->DNI
			{
				TIPO_DISPOSITIVO = TIPO_PKCS11;
				// The same IdeasCrypt object is reused when the constructor loop retries with
				// another path.
				if (aObjIdeasCrypt == null)
					aObjIdeasCrypt = new IdeasCrypt();
				aObjIdeasCrypt.abrirDispositivo(aStrRutaPKCS,aStrPassword);
				if (aObjIdeasCrypt.obtenerUltimoError()!=0)
				{
					ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
					lObjExcepcion.setCodigoError(8);//No se ha podido cargar dispositivo de claves
					lObjExcepcion.setDescripcionError("No se ha podido abrir el dispositivo (fichero .p12 ó tarjeta inteligente).");//No se ha podido cargar dispositivo
					lObjExcepcion.setDescripcionErrorNativo("Error PKCS11:" + aObjIdeasCrypt.obtenerUltimoError() + " inicializarPKCS()");
					// The device is closed before throwing, so a failed open does not stay open
					// while the next path is tried.
					aObjIdeasCrypt.cerrarDispositivo();
					throw lObjExcepcion;
				}
			}				
		}
		catch(FileNotFoundException e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(1);//No existe el Path especificado
			lObjExcepcion.setDescripcionError("El fichero seleccionado para cargar el dispositivo no existe.");//El fichero no existe
			throw lObjExcepcion;
		}
		catch(NoSuchProviderException e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(8);//No se ha podido cargar dispositivo de claves
			lObjExcepcion.setDescripcionError("No se ha podido abrir el dispositivo (fichero .p12 ó tarjeta inteligente).");//No se ha podido cargar dispositivo
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " inicializarPKCS()");
			throw lObjExcepcion;
		}
		catch(KeyStoreException e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(8);//No se ha podido cargar dispositivo de claves
			lObjExcepcion.setDescripcionError("No se ha podido abrir el dispositivo (fichero .p12 ó tarjeta inteligente).");//No se ha podido cargar dispositivo
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " inicializarPKCS()");
			throw lObjExcepcion;
		}
		catch(NoSuchAlgorithmException e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(8);//No se ha podido cargar dispositivo de claves
			lObjExcepcion.setDescripcionError("No se ha podido abrir el dispositivo (fichero .p12 ó tarjeta inteligente).");//No se ha podido cargar dispositivo
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " inicializarPKCS()");
			throw lObjExcepcion;
		}
		catch(IOException e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(8);//No se ha podido cargar dispositivo de claves
			lObjExcepcion.setDescripcionError("No se ha podido abrir el dispositivo (fichero .p12 ó tarjeta inteligente).");//No se ha podido cargar dispositivo
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " inicializarPKCS()");
			throw lObjExcepcion;
		}
		catch(CertificateException e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(8);//No se ha podido cargar dispositivo de claves
			lObjExcepcion.setDescripcionError("No se ha podido abrir el dispositivo (fichero .p12 ó tarjeta inteligente).");//No se ha podido cargar dispositivo
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " inicializarPKCS()");
			throw lObjExcepcion;
		}
	}

		
	/**
	 * Signs pBytDatos with the card or with the .p12 private key using ALGORITMO_FIRMA; code 10
	 * for cryptographic failures, 17 when the certificate does not allow signing.
	 */
	public byte[] firmar(byte[] pBytDatos) throws ExcepcionDispositivoPKI, ExcepcionPoliticaPKI
	{
		byte[] lBytFirma;
		
		if(Utilidades.esDLL(aStrRutaPKCS)) // DNIe
		{
			try
			{
			
		        byte[] lBytFirmaDER =  aObjIdeasCrypt.firmar(pBytDatos,pBytDatos.length);
		        if (aObjIdeasCrypt.obtenerUltimoError()!=0)
				{
					ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
					lObjExcepcion.setCodigoError(10);//Error en el PKCS11
					lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de firma digital.");
					lObjExcepcion.setDescripcionErrorNativo("Error PKCS11: " + aObjIdeasCrypt.obtenerUltimoError() + " firmar(byte[])");
					throw lObjExcepcion;
				}
		        
		        /* Extracción de la firma (quinto elemento de la secuencia DER)*/
				DERObject lObjDER = Utilidades.toDER(lBytFirmaDER);
				DERSequence lObjSeq = (DERSequence)lObjDER.getDERObject();
				
				// getObjectAt is zero-based, so index 4 is the fifth element of the structure the
				// card returns; a different structure fails this cast with a ClassCastException,
				// which is not turned into an ExcepcionDispositivoPKI.
				DEROctetString lObjFirma = (DEROctetString)lObjSeq.getObjectAt(4);
				lBytFirma = lObjFirma.getOctets();
	        }
	        catch(ExcepcionUtilidades e)
	        {
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(10);//Fallo en la operación de firma
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de firma digital.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(byte[])");
	            throw lObjExcepcion;
	        }
		}
		else{//Certificado en .p12
			try
			{
				// Called only for its exception: a certificate without digitalSignature ends in
				// the catch below with code 17.
				getCertFirmaToX509();//se mete para que si el dispositivo no permite este tipo de firma salte una excepcion
				String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
				Signature lObjFirma = Signature.getInstance(lStrAlg);

				// getClavePrivada throws ExcepcionDispositivoPKI too, and that failure is also
				// reported with code 17 by the last catch.
				PrivateKey lObjPrivKey = this.getClavePrivada();
				lObjFirma.initSign(lObjPrivKey);

		        lObjFirma.update(pBytDatos, 0,pBytDatos.length);

				lBytFirma = lObjFirma.sign();				
			}
			catch (NoSuchAlgorithmException e) 
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(10);//Fallo en la operación de firma
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de firma digital.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(byte[])");
	        	throw lObjExcepcion;
			}
			catch (InvalidKeyException e)
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(10);//Fallo en la operación de firma
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de firma digital.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(byte[])");
	        	throw lObjExcepcion;
			}
			catch (SignatureException e)
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(10);//Fallo en la operación de firma
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de firma digital.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(byte[])");
	        	throw lObjExcepcion;
			}
			catch(ExcepcionUtilidades e)
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(10);//Fallo en la operación de firma
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de firma digital.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(byte[])");
	        	throw lObjExcepcion;
			}
			catch(ExcepcionDispositivoPKI e)
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(17);//El dispositivo no permite la firma digital
	        	lObjExcepcion.setDescripcionError("El Dispositivo no permite su uso para la firma digital.");
	        	throw lObjExcepcion;
			}
		}
		return lBytFirma;		
	}

	/**
	 * Only a .p12 exposes its private key; a PKCS#11 device always gets code 19, and recovery
	 * failures get code 7.
	 */
	public PrivateKey getClavePrivada() throws ExcepcionDispositivoPKI
	{				
		try
		{	
			PrivateKey lObjPrivKey = null;
			
			if (this.TIPO_DISPOSITIVO == TIPO_PKCS12)
			{
				lObjPrivKey =(PrivateKey) aObjKeyStore.getKey(aStrAlias, aStrPassword.toCharArray());
			}
			else{
				ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
				lObjExcepcion.setCodigoError(19);//El Dispositivo no permite esta operación
				lObjExcepcion.setDescripcionError("El Dispositivo es de tipo PKCS#11 y no permite la extracción de la clave privada.");
				throw lObjExcepcion;				
			}
			return lObjPrivKey;
		}
        catch (UnrecoverableKeyException e) 
		{
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(7);//Error key rec
        	lObjExcepcion.setDescripcionError("No se ha podido extraer la clave privada del certificado.");//No se ha podido extraer la clave privada
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getClavePrivada()");
        	throw lObjExcepcion;
		}
		catch(KeyStoreException e)
		{
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(7);//Error key sto
        	lObjExcepcion.setDescripcionError("No se ha podido extraer la clave privada del certificado.");//No se ha podido extraer la clave privada
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getClavePrivada()");
        	throw lObjExcepcion;
		}
		catch(NoSuchAlgorithmException e)
		{
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(7);//Error key no alg
        	lObjExcepcion.setDescripcionError("No se ha podido extraer la clave privada del certificado.");//No se ha podido extraer la clave privada
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getClavePrivada()");
            throw lObjExcepcion;
		}
	}
	
	/**
	 * Wraps the certificate chosen by getCertToX509, signing first and encryption as the fallback.
	 */
	public Certificado getCert() throws ExcepcionDispositivoPKI
	{
		X509Certificate lObjCert = this.getCertToX509();
		Certificado lObjCertificado = new Certificado(lObjCert);
		return lObjCertificado;
	}

	/**
	 * DER encoding of the same certificate getCert returns; conversion failures get code 3.
	 */
	public byte[] getCertToDER() throws ExcepcionDispositivoPKI
	{
		try
		{
			X509Certificate lX509Certificado = this.getCertToX509();
			Certificado lObjCertificado = new Certificado(lX509Certificado);
			byte[] Cert_DER_Encoded=lObjCertificado.toDER();
			return Cert_DER_Encoded;
		}
		catch(ExcepcionCertificado e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(3);//Cert cvrt to DER
			lObjExcepcion.setDescripcionError("La conversión a/desde formato DER no se ha podido realizar.");//No se ha podido realizar la conversión al formato
			throw lObjExcepcion;
		}
	}	

	
	/**
	 * Falls back to the encryption certificate when the signing one cannot be obtained; for a .p12
	 * both read the same alias, so only its key usage bits decide which path succeeds.
	 */
	public X509Certificate getCertToX509() throws ExcepcionDispositivoPKI
	{
		try
		{
			return getCertFirmaToX509();
		}
		catch(ExcepcionDispositivoPKI e)
		{
			return getCertCifradoToX509();
		}
	}

	/**
	 * Signing certificate: read from the card, or taken from the .p12 alias only if its key usage
	 * allows digital signature; failures get code 4.
	 */
	public X509Certificate getCertFirmaToX509() throws ExcepcionDispositivoPKI
	{
		X509Certificate lObjCertificado = null;
		try
        {
	        if(Utilidades.esDLL(aStrRutaPKCS))
	        {
	        	byte[] lBytCert = aObjIdeasCrypt.getCertificadoFirma();
	        	if (aObjIdeasCrypt.obtenerUltimoError()!=0)
	        	{
	        		ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        		lObjExcepcion.setCodigoError(4);//No se ha podido obtener el certificado de firma
	        		lObjExcepcion.setDescripcionError("La importación del certificado válido para firma digital no se ha podido realizar.");
	        		lObjExcepcion.setDescripcionErrorNativo("Error PKCS11:" + aObjIdeasCrypt.obtenerUltimoError() + " getCertFirmaToX509()");
	        		throw lObjExcepcion;
	        	}
				Certificado lObjCert = new Certificado(lBytCert);
				lObjCertificado =  lObjCert.toX509();
	        }
	        else//Certificado en .p12
	        {
	        	lObjCertificado =  (X509Certificate)aObjKeyStore.getCertificate(aStrAlias);
	        	// getKeyUsage follows X.509 bit order, where index 0 is digitalSignature; it is null
	        	// when the certificate has no key usage extension, which does not allow signing either.
	        	boolean[] lObjKeyUsages = lObjCertificado.getKeyUsage();
	        	if (lObjKeyUsages == null || ! lObjKeyUsages[0] )//digitalSignature
	        	{
	        		ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        		lObjExcepcion.setCodigoError(4);//No se ha podido obtener el certificado de firma
	        		lObjExcepcion.setDescripcionError("La importación del certificado válido para firma digital no se ha podido realizar.");
	        		lObjExcepcion.setDescripcionErrorNativo("Uso de firma digital no permitido getCertFirmaToX509()");
	        		throw lObjExcepcion;
	        	}	        		
	        }		
		}
		catch(KeyStoreException e)
		{
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(4);//No se ha podido exportar el certificado
        	lObjExcepcion.setDescripcionError("La importación del certificado válido para firma digital no se ha podido realizar.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertFirmaToX509()");
        	throw lObjExcepcion;
		}
		catch(ExcepcionCertificado e)
		{
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(4);//No se ha podido exportar el certificado
        	lObjExcepcion.setDescripcionError("La importación del certificado válido para firma digital no se ha podido realizar.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertFirmaToX509()");
        	throw lObjExcepcion;
		}
        return lObjCertificado;
	}
	
	/**
	 * Encryption certificate: read from the card, or taken from the .p12 alias only if its key
	 * usage allows data encipherment; failures get code 5.
	 */
	public X509Certificate getCertCifradoToX509() throws ExcepcionDispositivoPKI
	{
		X509Certificate lObjCertificado = null;
		try
        {
	        
	        if(Utilidades.esDLL(aStrRutaPKCS))
	        {
	        	byte[] lBytCert = aObjIdeasCrypt.getCertificadoCifrado();
	        	if(aObjIdeasCrypt.obtenerUltimoError()!=0)
	        	{
	        		ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        		lObjExcepcion.setCodigoError(5);//No se ha podido obtener el certificado de cifrado
	        		lObjExcepcion.setDescripcionError("La importación del certificado válido para cifrado no se ha podido realizar.");
	        		lObjExcepcion.setDescripcionErrorNativo("Error PKCS11:" + aObjIdeasCrypt.obtenerUltimoError() + " getCertCifradoToX509()");
	        		throw lObjExcepcion;
	        	}
				Certificado lObjCert = new Certificado(lBytCert);
				lObjCertificado =  lObjCert.toX509();
	        }
			else//Certificado en .p12
			{
				lObjCertificado =  (X509Certificate)aObjKeyStore.getCertificate(aStrAlias);
				boolean[] lObjKeyUsages = lObjCertificado.getKeyUsage();
				// Index 3 of the X.509 key usage bits is dataEncipherment; null means no key usage
				// extension, which does not allow it either.
				if (lObjKeyUsages == null || ! lObjKeyUsages[3] )//dataEncipherment
				{
					ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        		lObjExcepcion.setCodigoError(5);//No se ha podido obtener el certificado de cifrado
	        		lObjExcepcion.setDescripcionError("La importación del certificado válido para cifrado no se ha podido realizar.");
	        		lObjExcepcion.setDescripcionErrorNativo("Uso de cifrado de datos no permitido getCertFirmaToX509()");
	        		throw lObjExcepcion;
				}	        		
			}	
		}
		catch(KeyStoreException e)
		{
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(5);//No se ha podido exportar el certificado
        	lObjExcepcion.setDescripcionError("La importación del certificado válido para cifrado no se ha podido realizar.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertFirmaToX509()");
        	throw lObjExcepcion;
		}
		catch(ExcepcionCertificado e)
		{
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(5);//No se ha podido exportar el certificado
        	lObjExcepcion.setDescripcionError("La importación del certificado válido para cifrado no se ha podido realizar.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertFirmaToX509()");
        	throw lObjExcepcion;
		}
        return lObjCertificado;
	}
	
	/**
	 * Decrypts pBytDatosCifrados using the wrapped session key and the IV; on the card this is
	 * done by building a CMS EncryptedData and a recipient info, on a .p12 by unwrapping with the
	 * private key. Failures get code 11.
	 */
	public byte[] descifrar(byte[] pBytDatosCifrados, byte[] pBytLlaveSimetrica, byte[] pBytRandomData) throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI
    {
		byte[] lBytDatos;
		if(Utilidades.esDLL(aStrRutaPKCS))//DNIe
		{
	        try
	        {
	        	
		        byte[] lBytLlaveSesion;
		       
		        /* Creación del CMS*/
		        	/* 1. AlgorithmIdentifier rsaEncryption*/
					DEREncodableVector lObjAux= new DEREncodableVector();
					DERObjectIdentifier lObjOID = new DERObjectIdentifier("1.2.840.113549.1.1.1");
					lObjAux.add(lObjOID);
					lObjAux.add(new DERNull());
				DERSequence lObjSequenceOID = new DERSequence(lObjAux);
				
				/* 2. SubjectPublicKey*/
				X509Certificate lX509Cert = this.getCertCifradoToX509();
			      
				Certificado lObjCert = new Certificado(lX509Cert);		     
				PublicKey lObjKey = lObjCert.getClavePublica();
				
				//lObjKey.getEncoded() devuelve también el OID, se carga en una secuencia para extraer la clave
				byte[] lBytLlave = lObjKey.getEncoded();
				DERObject lObjDER = Utilidades.toDER(lBytLlave);//SubjectPublicKeyInfo: Sequence
				DERSequence lObjSequence = (DERSequence)lObjDER.getDERObject();
				DERBitString lObjBitsLlave = (DERBitString)lObjSequence.getObjectAt(1);
				
				/* 3. creación clave pública*/
				lObjAux= new DEREncodableVector();
				lObjAux.add(lObjSequenceOID);
				lObjAux.add(lObjBitsLlave);
	
			// The key bits are re-wrapped with the fixed rsaEncryption/NULL identifier built
			// above, so the hashed bytes depend only on the key and on that identifier.
			DERSequence lObjSeqLlave= new DERSequence(lObjAux);
			
			/* 4. Calculo del hash*/
			byte[] lBytObjetoLlave = Utilidades.fromDER(lObjSeqLlave);
			String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_HASHING");//Create MessageDigest from String ALGORITMO_HASHING
			MessageDigest lObjHashMaker = MessageDigest.getInstance(lStrAlg);
	        // This digest becomes the rid of the recipient info below; changing ALGORITMO_HASHING
	        // or the encoding above changes the identifier sent to the card.
	        byte[] lBytHash = lObjHashMaker.digest(lBytObjetoLlave);
			
			/* KeyTransRecipientInfo::=SEQUENCE {
			 *          version CMSVersion, (INTEGER=2)
			 *          rid RecipientIdentifier, (hash de la clave pública)
			 *          keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier, (SEQUENCE)
			 *          encryptedKey EncryptedKey } (OCTET STRING)
			 */
			lObjAux=new DEREncodableVector();
			// CMS requires KeyTransRecipientInfo version 2 when rid is the [0]
			// subjectKeyIdentifier choice, so this value and the tag below must change together.
			DERInteger lObjVersion = new DERInteger(2);
			DEROctetString lObjKeyOctet = new DEROctetString(lBytHash);
			//TAG (IMPLICIT)
			DERTaggedObject lObjTagged = new DERTaggedObject (false,0,lObjKeyOctet);
			
		
			/* Clave Simetrica*/
			DEROctetString lObjLlave = new DEROctetString(pBytLlaveSimetrica);
			
			lObjAux.add(lObjVersion);
			lObjAux.add(lObjTagged);
			// The same AlgorithmIdentifier SEQUENCE is reused as keyEncryptionAlgorithm.
			lObjAux.add(lObjSequenceOID);
			lObjAux.add(lObjLlave);
			
			DERSequence lObjFinal =  new DERSequence(lObjAux);
			// The recipient info is encoded on its own and handed to the card separately from the
			// ContentInfo built below.
			lBytLlaveSesion =   Utilidades.fromDER(lObjFinal);
			
			/*EncryptedContent::=OCTET STRING*/
	        DEROctetString lObjDatosCifrados = new DEROctetString(pBytDatosCifrados);
	        
	       
			/*Parameters (IV)::=OCTET STRING*/
	        DEROctetString  lObjRandomData= new DEROctetString(pBytRandomData);
			
			/* 7.EncryptedContentInfo::= SEQUENCE {
			 * 	contentType ContentType, (Data)
				contentEncryptionAlgorithmIdentifier ContentEncryptionAlgorithmIdentifier (des-ede3-cbc, {Parameters}) -->SEQUENCE
			 *  encryptedContent[0] IMPLICIT EncryptedContent OPTIONAL}
			 */
			//ContentEncryptionAlgorithmIdentifier ({Parameters})
			lObjAux=new DEREncodableVector();
			lObjOID = new DERObjectIdentifier("1.2.840.113549.3.7");//DES-EDE3-CBC-OID  Triple-DES with CBC Mode  
			lObjAux.add(lObjOID);
			// The IV travels as the parameters of the content encryption algorithm identifier.
			lObjAux.add(lObjRandomData);
		
			DERSequence lObjAlgCifradoContenido= new DERSequence(lObjAux);
			//encryptedContent[0] IMPLICIT EncryptedContent OPTIONAL
			DERTaggedObject lObjContenidoCifrado = new DERTaggedObject (false,0,lObjDatosCifrados);//taggednum ->0
			//EncryptedContentInfo::= SEQUENCE
			lObjOID = new DERObjectIdentifier("1.2.840.113549.1.7.1");//Data OID
			
			lObjAux=new DEREncodableVector();
			lObjAux.add(lObjOID);
	        lObjAux.add(lObjAlgCifradoContenido);
	        lObjAux.add(lObjContenidoCifrado);
        
	        DERSequence lObjEncryptedContentInfo = new DERSequence(lObjAux);

	        
	        /* 8. EncryptedData::= SEQUENCE
				version CMSVersion(0) (INTEGER)
				encryptedContentInfo EncryptedContentInfo (SEQUENCE)
			*/
	        lObjAux=new DEREncodableVector();
			// EncryptedData version 0.
			DERInteger lObjInteger = new DERInteger(0);
			
			lObjAux.add(lObjInteger);
			lObjAux.add(lObjEncryptedContentInfo);
			
			DERSequence lObjEncryptedData = new DERSequence(lObjAux);
			//content [0] EXPLICIT
			DERTaggedObject lObjContenido = new DERTaggedObject (true,0,lObjEncryptedData);//explicit
			
			lObjAux=new DEREncodableVector();
			lObjOID = new DERObjectIdentifier("1.2.840.113549.1.7.6");//EncryptedData
			lObjAux.add(lObjOID);
			lObjAux.add(lObjContenido);
			
			DERSequence lObjContentInfo = new DERSequence(lObjAux);
			/*
			ContentInfo ::= SEQUENCE {
			contentType ContentType,
				[0] EXPLICIT content
			*/
			
			byte[] lBytContenidoCMS = Utilidades.fromDER(lObjContentInfo);
			
	        // The encoded ContentInfo length is passed explicitly alongside the buffer.
	        lBytDatos= aObjIdeasCrypt.descifrar(lBytContenidoCMS, lBytLlaveSesion, lBytContenidoCMS.length);
	        // The native layer reports failures only through obtenerUltimoError, so it is checked
	        // right after each call and read again for the message.
	        if(aObjIdeasCrypt.obtenerUltimoError()!=0)
	        {
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Error en el PKCS11
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo("Error PKCS11: " + aObjIdeasCrypt.obtenerUltimoError() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
	        }		
	        
	        }
	        catch(ExcepcionUtilidades e)
	        {
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	            throw lObjExcepcion;
	        }
	        catch (NoSuchAlgorithmException e) {
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	            throw lObjExcepcion;
			}

		}
		else{//Certificado en .p12
			lBytDatos = null;
			try{
				// Called only for its exception: without dataEncipherment the operation stops here
				// with code 18 before any key is touched.
				getCertCifradoToX509();//se mete para que si el dispositivo no permite este tipo de cifrado salte una excepcion
			}
	        catch(ExcepcionDispositivoPKI e)
	        {
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(18);//El dispositivo no permite el cifrado
	        	lObjExcepcion.setDescripcionError("El Dispositivo no permite su uso para el cifrado de datos.");
	            throw lObjExcepcion;
	        }
			try{
				String lStrAlgWrap = Utilidades.obtenerValorPropiedad("ALGORITMO_ENCAPSULACION");
				Cipher lObjWrapper = Cipher.getInstance(lStrAlgWrap);

				String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_CREAR_LLAVE");
				PrivateKey lObjPrivKey = this.getClavePrivada();
				lObjWrapper.init(Cipher.UNWRAP_MODE,lObjPrivKey);
				// The unwrapped key is built for the algorithm named by ALGORITMO_CREAR_LLAVE,
				// which has to suit the cipher named by ALGORITMO_CIFRADO.
				Key lObjUnWrappedKey =  lObjWrapper.unwrap(pBytLlaveSimetrica, lStrAlg,Cipher.SECRET_KEY);
				
				String lStrAlgCifrado = Utilidades.obtenerValorPropiedad("ALGORITMO_CIFRADO");
				Cipher lObjCipher = Cipher.getInstance(lStrAlgCifrado);
				// The IV length must match the cipher's block size, otherwise
				// InvalidAlgorithmParameterException is reported with code 11.
				lObjCipher.init(Cipher.DECRYPT_MODE, lObjUnWrappedKey, new IvParameterSpec(pBytRandomData));
				lBytDatos =lObjCipher.doFinal(pBytDatosCifrados);				
			}
			catch (NoSuchPaddingException e) 
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
			}
			catch (NoSuchAlgorithmException e) 
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
			}
			catch (InvalidKeyException e)
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
			}
			catch (BadPaddingException e) 
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
			}
			catch (IllegalBlockSizeException e) 
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
			}
			catch (InvalidAlgorithmParameterException e) 
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
			}
			catch(ExcepcionUtilidades e)
			{
	        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	        	lObjExcepcion.setCodigoError(11);//Fallo en la operación de descifrado
	        	lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de descifrado.");
	        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " descifrar(byte[], byte[], byte[])");
	        	throw lObjExcepcion;
			}
		}

		return lBytDatos;
    }
	
	/**
	 * Changes the card PIN or rewrites the .p12 with a new password; returns false only when the
	 * old password does not match, and other failures get code 13.
	 */
	public boolean cambiarPassword(String pStrAntiguoPassword, String pStrNuevoPassword) throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI
	{
		//Si son correctas se cambia el password, se inicializa el aStrPassword, y se vuelve a inicializar PKCS
		boolean lBolRes = false;
		try
        {
        	// The old password is compared only with the one held in memory; a mismatch returns
        	// false without touching the device.
        	if (pStrAntiguoPassword.equals(aStrPassword) )
			{
				if(Utilidades.esDLL(aStrRutaPKCS)) // DNIe
				{
					aObjIdeasCrypt.cambiarPIN(pStrAntiguoPassword, pStrNuevoPassword);
			        if (aObjIdeasCrypt.obtenerUltimoError()!=0)
			        {
			        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			        	lObjExcepcion.setCodigoError(13);//No se ha podido  cambiar el PIN de la S.C.
			        	lObjExcepcion.setDescripcionError("No se ha podido relizar el cambio de password de la SmartCard.");
			        	lObjExcepcion.setDescripcionErrorNativo("Error PKCS11: " + aObjIdeasCrypt.obtenerUltimoError() + " cambiarPassword(String, String)");
			        	throw lObjExcepcion;			        	
			        }        
			        else
			        {
			        	aStrPassword = pStrNuevoPassword;
				        lBolRes = true;
			        }
				}
				else//Certificado en .p12
				{
					File lObjFile = new File(aStrRutaPKCS);
	                // The keystore is encoded with the new password before the .p12 file is opened, so a
	                // failure leaves the file as it was; then the file is rewritten in place.
	                ByteArrayOutputStream lObjAlmacen = new ByteArrayOutputStream();
	                aObjKeyStore.store(lObjAlmacen,pStrNuevoPassword.toCharArray());
	                FileOutputStream lObjOut = new FileOutputStream(lObjFile);
	                try {
	                	lObjAlmacen.writeTo(lObjOut);
	                } finally {
	                	lObjOut.close();
	                }
	                // The password is updated before reloading so inicializarPKCS opens the
	                // rewritten file with it.
	                aStrPassword =pStrNuevoPassword;
					inicializarPKCS();
					lBolRes = true;
				}
			}
			else
				lBolRes = false;
        }	
        catch (FileNotFoundException e)
        {
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(13);//No se ha podido  cambiar el password
        	lObjExcepcion.setDescripcionError("No se ha podido relizar el cambio de password de la SmartCard.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cambiarPassword(String, String)");
        	throw lObjExcepcion;			        	
        }
        catch (CertificateException e)
        {
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(13);//No se ha podido  cambiar el password
        	lObjExcepcion.setDescripcionError("No se ha podido relizar el cambio de password de la SmartCard.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cambiarPassword(String, String)");
        	throw lObjExcepcion;			        	
        }
        catch (NoSuchAlgorithmException e)
        {
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(13);//No se ha podido  cambiar el password
        	lObjExcepcion.setDescripcionError("No se ha podido relizar el cambio de password de la SmartCard.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cambiarPassword(String, String)");
        	throw lObjExcepcion;			        	
        }
        catch (IOException e)
        {
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(13);//No se ha podido  cambiar el password
        	lObjExcepcion.setDescripcionError("No se ha podido relizar el cambio de password de la SmartCard.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cambiarPassword(String, String)");
        	throw lObjExcepcion;			        	
        }
        catch (KeyStoreException e)
        {
        	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
        	lObjExcepcion.setCodigoError(13);//No se ha podido  cambiar el password
        	lObjExcepcion.setDescripcionError("No se ha podido relizar el cambio de password de la SmartCard.");
        	lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cambiarPassword(String, String)");
        	throw lObjExcepcion;			        	
        }
        return lBolRes;
	}

	
	/**
	 * Writes the certificate chosen by getCert to disk in DER; write failures get code 14.
	 */
	public void guardarCert(String pStrRutaCert) throws ExcepcionDispositivoPKI
	{
		try
		{
			Certificado lObjCert = this.getCert();
			lObjCert.guardarEnFormatoDER(pStrRutaCert);
		}
		catch(ExcepcionCertificado e)
		{
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(14);
			lObjExcepcion.setDescripcionError("No se ha podido escribir el fichero en disco.");
			throw lObjExcepcion;
		}				
	}

	
	/**
	 * Closes the PKCS#11 session if one is open and returns the native result.
	 */
	public int cerrar()
	{
		int lIntRes = 0;
		// Only PKCS#11 devices hold an open session; for a .p12 this returns 0.
		if (Utilidades.esDLL(aStrRutaPKCS) && aObjIdeasCrypt != null)
		{
			lIntRes = aObjIdeasCrypt.cerrarDispositivo();
			// Clearing the reference makes a second call, such as the one from finalize after an
			// explicit cerrar, return 0 without closing again.
			aObjIdeasCrypt = null;			
			System.gc();
		}
		return lIntRes;
	}
	
	/**
	 * Releases the PKCS#11 session if the object is collected without cerrar having been called.
	 */
	public void finalize() {
		this.cerrar();
	}

	
}
