package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDatoPKI;
import gva.ideas.excepciones.ExcepcionDirectorio;
import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionMensaje;
import gva.ideas.excepciones.ExcepcionPKI;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionSelloTiempo;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Clase DatoPKI que efectua las operaciones criptograficas con los datos
 */
public class DatoPKI {
    /**
     * Never empty once a constructor returns. The array given to the constructor is kept without
     * copying, so later changes by the caller alter what is signed, encrypted or hashed.
     */
    private byte[] aBytDatos;

    /**
     * Constructor con argumento. Carga los datos a partir de la ruta suministrada en el argumento.
     * @param pStrRutaDatos Ruta del archivo con los datos.
     * @throws gva.ideas.excepciones.ExcepcionUtilidades Cuando surge un error al recuperar los valores de la clase utilidades.
     */
    public DatoPKI(String pStrRutaDatos)
        throws ExcepcionUtilidades, ExcepcionDatoPKI {
        byte[] lBytDatos = Utilidades.cargarInformacion(pStrRutaDatos);

        // An empty file is rejected with code 26, the same code the byte[] constructor uses for an
        // empty array.
        if (lBytDatos.length == 0) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_VACIOS);
            lObjExcepcion.setDescripcionError("Los datos suministrados como parámetro no son correctos (longitud de byte[] = 0).");
            throw lObjExcepcion;
        } else
            aBytDatos = lBytDatos;
    }

    /**
     * Constructor con argumento.
     * @param pBytCadena Datos suministrados como parametro
     */
    public DatoPKI(byte[] pBytCadena) throws ExcepcionDatoPKI {
        // A null array throws NullPointerException here, before the length check.
        if (pBytCadena.length == 0) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_VACIOS);
            lObjExcepcion.setDescripcionError("Los datos suministrados como parámetro no son correctos (longitud de byte[] = 0).");
            throw lObjExcepcion;
        } else
            aBytDatos = pBytCadena;
    }

    /**
     * Retornar los datos en formato byte[]
     * @return Los datos en formato byte[].
     */
    public byte[] getDatoPKI() {
    	// Returns the internal array itself, so writes through it change this object's data.
    	return aBytDatos;	
    }
    
    /**
     * Retornar los datos en formato String
     * @return Los datos en formato String.
     */
    public String toString() {
        // The bytes are decoded with the platform default charset, so the text can differ between
        // machines.
        String lStrDatos = new String(aBytDatos);

        return lStrDatos;
    }

    /**
     * Verifica la integridad de la firma hecha sobre los datos.
     * @param pBytFirma Los bytes de la firma digital
     * @param pObjCertificado El objeto certificado que contiene la clave publica
     * @return Verdadero o falso según la validez de la firma.
     */
    public boolean comprobarIntegridadFirma(byte[] pBytFirma,
        Certificado pObjCertificado) throws ExcepcionDatoPKI,ExcepcionPoliticaPKI {
        //El valor retornado
        boolean lBolRes = false;
        //Algoritmo de firma tomado de Propiedades
        String lStrAlg;
        //Clave publica obtenida del certificado
        PublicKey lObjPubKey;
        //Objeto signature utilizado para validar la firma
        Signature lObjFirma;

        // verify returns false when the signature simply does not match the data; only a missing
        // algorithm, an unusable key, a malformed signature or a missing property ends in an
        // exception, always with code 22.
        try {
            //Obtiene el algoritmo de firma
            lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
            //Obtiene la clave publica del certificado
            lObjPubKey = pObjCertificado.getClavePublica();
            //Crea el objeto signature
            lObjFirma = Signature.getInstance(lStrAlg);
            //Inicializa para verificar
            lObjFirma.initVerify(lObjPubKey);
            //Agrega los datos que serán verificados
            lObjFirma.update(aBytDatos, 0, aBytDatos.length);
            //Realiza la verificacion
            lBolRes = lObjFirma.verify(pBytFirma);
        } catch (NoSuchAlgorithmException e) {
            // The four catch blocks build the same error, code 22, and differ only in the native
            // text taken from the cause.
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" comprobarIntegridadFirma(byte[],Certificado)");
            throw lObjExcepcion;            
        } catch (InvalidKeyException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" comprobarIntegridadFirma(byte[],Certificado)");
            throw lObjExcepcion;            
        } catch (SignatureException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" comprobarIntegridadFirma(byte[],Certificado)");
            throw lObjExcepcion;            
        } catch (ExcepcionUtilidades e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de validar la firma digital.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" comprobarIntegridadFirma(byte[],Certificado)");
            throw lObjExcepcion;            
		}

        return lBolRes;
    }

    /**
     * Verifica la firma hecha sobre los datos y que el certificado no esté caducado, revocado o suspendido.
     * @param pBytFirma Los bytes de la firma digital
     * @param pObjCert El objeto certificado que contiene la clave publica
     * @return Verdadero o falso según la validez de los datos y del certificado.
     */
    public boolean comprobarFirma(byte[] pBytFirma, Certificado pObjCert) 
    		throws ExcepcionPoliticaPKI,ExcepcionDatoPKI,ExcepcionDirectorio,ExcepcionCertificado {
    	//Valor retornado
        boolean lBolRes = false;
        //Resultado de comprobar el estado del certificado
        boolean lBolResultado = false;

        //Valida la integridad de los datos mediante la firma digital
        lBolRes = comprobarIntegridadFirma(pBytFirma, pObjCert);

        //Si la integridad se comprobó correctamente se comprueba la validez del certificado
        if (lBolRes) {
        	// esValido covers expiry, revocation and suspension of the certificate, as described
        	// for this method.
        	lBolResultado = pObjCert.esValido();
        }

        // The certificate is checked only when the signature matches, so a bad signature returns
        // false without ever calling esValido, and the caller cannot tell which check failed.
        return lBolResultado;
    }


    /**
     * Método que verifica la integridad de la firma hecha sobre los datos.
     *
     * @param pBytFirma Los bytes de la firma digital
     * @param pObjCert El objeto certificado que contiene la clave publica
     * @param pStrRutaPolitica Ruta del archivo XML de Política de Firma y validación de
     * certificado. No se utiliza.
     * @return Verdadero o falso según la validez de la firma.
     */
    public boolean comprobarIntegridadFirma(byte[] pBytFirma,
        Certificado pObjCert, String pStrRutaPolitica)
        throws ExcepcionDatoPKI, ExcepcionPoliticaPKI {
        //Devuelve el método por defecto
        return comprobarIntegridadFirma(pBytFirma, pObjCert);
    }

    /**
     * Compone un mensaje firmado utilizando los datos en texto plano y la
     * firma realizada con el dispositivo PKI.
     *
     * @param pObjDispositivoPKI El dispositivo PKI utilizado para la operación de firmado.
     * @return El mensaje firmado compuesto.
     * @throws ExcepcionPoliticaPKI
     * @throws ExcepcionDispositivoPKI
     * @throws ExcepcionMensaje
     * @see ExcepcionPoliticaPKI
     * @see ExcepcionDispositivoPKI
     * @see ExcepcionMensaje
     * @see DispositivoPKI
     */
    public MensajeFirmado componerMensajeFirmado(DispositivoPKI pObjDispositivoPKI)
        throws
            ExcepcionPoliticaPKI, ExcepcionDispositivoPKI,
            ExcepcionMensaje {
        //Los bytes de la firma digital
        byte[] lBytFirma;
        //Objeto mensaje firmado
        MensajeFirmado lObjMensajeFirma;

        //Realiza la firma
        lBytFirma = pObjDispositivoPKI.firmar(aBytDatos);

        lObjMensajeFirma = new MensajeFirmado();
        // The message carries the plain data, the signature and the certificate of the device that
        // signed, so a receiver can verify it with no other input.
        lObjMensajeFirma.cargarDeElementos(aBytDatos, lBytFirma,pObjDispositivoPKI.getCert());
       	
        return lObjMensajeFirma;
    }
    
    /**
     * Compone un mensaje cifrado utilizando los datos en texto plano.
     *
     * @param pObjCert El objeto certificado destinatario.
     * @return Objeto contenedor del mensaje cifrado
     * @throws ExcepcionMensaje 
     * @throws ExcepcionDatoPKI 
     * @throws ExcepcionPoliticaPKI 
     * @see ExcepcionDatoPKI
     * @see ExcepcionPoliticaPKI
     * @see ExcepcionMensaje
     * @see Certificado
     */
    public MensajeCifrado componerMensajeCifrado(Certificado pObjCert)
        throws ExcepcionMensaje, ExcepcionDatoPKI,ExcepcionPoliticaPKI {
        //Contiene el mensaje cifrado
        byte[]    lBytDatosCifrados;
        // toX509 runs before the try, so its failures are not reported with code 24.
        X509Certificate lObjCert = pObjCert.toX509();
        boolean[] lObjKeyUsages = lObjCert.getKeyUsage();
        
        //La posición 3 del uso de clave corresponde al cifrado de datos; sin la extensión no consta
        if (lObjKeyUsages == null || !lObjKeyUsages[3]) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.USO_CIFRADO_NO_VALIDO);
            lObjExcepcion.setDescripcionError("El certificado no posee el uso de cifrado de datos requerido.");
            throw lObjExcepcion;            
        }

        // Hybrid scheme: a fresh symmetric key encrypts the data and the recipient's public key
        // wraps that key. The message keeps the ciphertext, the wrapped key and the IV, and all
        // three are needed to decrypt.
        try {
            //Algoritmo de clave
            String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_CREAR_LLAVE");
            //Genera una clave simétrica para cifrar los datos
            KeyGenerator lObjKeyGenerator = KeyGenerator.getInstance(lStrAlg);
            // A new key is generated on every call, so encrypting the same data twice gives
            // different ciphertexts.
            SecretKey lObjLlaveDES = lObjKeyGenerator.generateKey();

            //Algoritmo de cifrado
            String lStrAlgCifrado = Utilidades.obtenerValorPropiedad("ALGORITMO_CIFRADO");
            //Obtiene el cifrador
            Cipher lObjCipher = Cipher.getInstance(lStrAlgCifrado);
            //Inicializa para cifrar
            lObjCipher.init(Cipher.ENCRYPT_MODE, lObjLlaveDES);
            //Cifra los datos
            lBytDatosCifrados = lObjCipher.doFinal(aBytDatos);
            //Obtiene los datos aleatorios
            byte[] lBytRandom = lObjCipher.getIV();
            //Obtiene la llave pública
            PublicKey lObjPubKey = pObjCert.getClavePublica();                        
            //Algoritmo de encapsulación de llave
            String lStrAlgWrap = Utilidades.obtenerValorPropiedad("ALGORITMO_ENCAPSULACION");
            //Crea el objeto cipher para encapsulación de llave
            Cipher lObjWrapper = Cipher.getInstance(lStrAlgWrap);
            //Inicia el objeto cipher para encapsulación de llave
            lObjWrapper.init(Cipher.WRAP_MODE,lObjPubKey);
            //Encapsula la llave
            byte[] lBytLlaveEncapsulada = lObjWrapper.wrap(lObjLlaveDES);
            //Se crea el objeto que almacenara los datos cifrados y la llave encapsulada
            MensajeCifrado lObjMensajeCifrado = new MensajeCifrado(lBytDatosCifrados,lBytLlaveEncapsulada,lBytRandom);
            
            return lObjMensajeCifrado;
        } catch (NoSuchAlgorithmException e) {
            // Every cryptographic or property failure in this method is reported with code 24;
            // only the native description tells them apart.
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de cifrado.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" componerMensajeCifrado(Certificado)");
            throw lObjExcepcion;            
		} catch (NoSuchPaddingException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de cifrado.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" componerMensajeCifrado(Certificado)");
            throw lObjExcepcion;            
		} catch (InvalidKeyException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de cifrado.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" componerMensajeCifrado(Certificado)");
            throw lObjExcepcion;            
		} catch (IllegalBlockSizeException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de cifrado.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" componerMensajeCifrado(Certificado)");
            throw lObjExcepcion;            
		} catch (BadPaddingException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de cifrado.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" componerMensajeCifrado(Certificado)");
            throw lObjExcepcion;            
		} catch (ExcepcionUtilidades e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
            lObjExcepcion.setDescripcionError("Ha fallado la operación criptográfica de cifrado.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" componerMensajeCifrado(Certificado)");
            throw lObjExcepcion; 
		}
    }

    /**
     * Genera la firma digital de los datos en formato de bytes
     *
     * @param pObjDispositivoPKI El objeto con que se realiza el firmado
     * @return Byte[] con la firma digital
     * @throws gva.ideas.excepciones.ExcepcionPKI
     */
    public byte[] firmar(DispositivoPKI pObjDispositivoPKI)
        throws ExcepcionPKI {
        //Bytes a devolver
        byte[] lBytFirma;

        //Realiza la firma
        lBytFirma = pObjDispositivoPKI.firmar(aBytDatos);

        // Same signature that componerMensajeFirmado embeds, returned raw without the data or the
        // certificate.
        return lBytFirma;
    }

    /**
     * Genera el sello de tiempo de los datos en formato de bytes utilizando
     * el servidor por defecto.
     *
     * @return Objeto con el sello de tiempo
     * @throws gva.ideas.excepciones.ExcepcionSelloTiempo
     */
    public SelloTiempo sellar() throws ExcepcionSelloTiempo {
        SelloTiempo lObjSello = new SelloTiempo();
        // Stamps these exact bytes; validarSelloTiempo must later receive the same bytes for the
        // stamp to check.
        lObjSello.sellar(aBytDatos);

        return lObjSello;
    }

    /**
     * Sella los datos utilizando el servidor enviado como parámetro.
     *
     * @param pStrUrl URL con el servidor a utilizar
     * @return Objeto con el sello de tiempo
     * @throws gva.ideas.excepciones.ExcepcionSelloTiempo
     */
    public SelloTiempo sellar(String pStrUrl) throws ExcepcionSelloTiempo {
        SelloTiempo lObjSello = new SelloTiempo();
        // Same as sellar() except that the time stamp server is the given URL instead of the
        // default one.
        lObjSello.sellar(aBytDatos, pStrUrl);

        return lObjSello;
    }

    /**
     * Valida el sello de tiempo de los datos en formato de bytes.
     *
     * @param pObjSelloTiempo Objeto con el sello de tiempo
     * @return true si el sello es correcto, false en otro caso.
     * @throws gva.ideas.excepciones.ExcepcionSelloTiempo
     */
    public boolean validarSelloTiempo(SelloTiempo pObjSelloTiempo)
        throws ExcepcionSelloTiempo {
        // The stamp is checked against this object's current bytes, so any change to the array
        // since stamping makes it fail.
        return pObjSelloTiempo.validar(aBytDatos);
    }

    /**
     * Obtiene el Hash SHA1 de los datos
     *
     * @return Arreglo de bytes con el hash de los datos
     * @throws ExcepcionDatoPKI En caso de ocurrir un error
     * @see ExcepcionDatoPKI
     */
    public byte[] getSHA1Hash() throws ExcepcionDatoPKI {
        //Arreglo de bytes con el hash de los datos
        byte[] lBytHash = null;

        try {
            //Objeto para obtener el digestor SHA1
            MessageDigest lObjHashMaker = MessageDigest.getInstance("SHA1");
            //Obtiene el hash de los datos
            lBytHash = lObjHashMaker.digest(aBytDatos);
        } catch (NoSuchAlgorithmException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
            lObjExcepcion.setDescripcionError("Ha fallado la operación de realizar el Hash de los datos.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" getSHA1Hash()");
            throw lObjExcepcion; 
		}

        return lBytHash;
    }
    
    /** 
     * Obtiene el Hash con el algoritmo utilizado en el certificado
     *
     * @param pObjCert Certificado donde se obtendrá el algoritmo
     * @return resultado del metodo digest de Digester
     * @throws ExcepcionDatoPKI Si surge un error en el algoritmo
     * @see ExcepcionDatoPKI
     * @see Certificado
     */
    public byte[] getHash(Certificado pObjCert)
        throws ExcepcionDatoPKI {

        //Arreglo de bytes con el hash de los datos
        byte[] lBytHash = null;

        try {
        	// The digest follows the certificate's own signature algorithm rather than the
        	// ALGORITMO_FIRMA property used by comprobarIntegridadFirma.
        	X509Certificate lX509Cert = pObjCert.toX509();
            String lStrAlg = lX509Cert.getSigAlgName();
            //Se queda con la parte del algoritmo de hash (p. ej. SHA1 de SHA1WithRSA o de SHA1withRSA)
            lStrAlg = lStrAlg.substring(0,lStrAlg.toUpperCase().indexOf("WITH"));
            //Instancia el proveedor de BouncyCastle
        	Utilidades.insertarProveedorBouncy();
            //Obtiene el algoritmo
            MessageDigest lObjHashMaker = MessageDigest.getInstance(lStrAlg, "BC");
            //Obtiene el hash de los datos
            lBytHash = lObjHashMaker.digest(aBytDatos);
        } catch (NoSuchProviderException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
            lObjExcepcion.setDescripcionError("Ha fallado la operación de realizar el Hash de los datos.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" getHash(Certificado)");
            throw lObjExcepcion; 
		} catch (NoSuchAlgorithmException e) {
            ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
            lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
            lObjExcepcion.setDescripcionError("Ha fallado la operación de realizar el Hash de los datos.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString()+" getHash(Certificado)");
            throw lObjExcepcion; 
		}

        return lBytHash;
    }
}
