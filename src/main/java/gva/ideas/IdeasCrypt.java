package gva.ideas;

/**
 * Esta clase encierra la comunicación con los dispositivos criptográficos a través
 * de una librería nativa.
 */
public class IdeasCrypt
{
  /*
   * Este código determina si el usuario autentificado es de tipo Administrador.
   */
  public static final int TIPO_ADMINISTRADOR = 0;
  /*
   * Este código determina si el usuario autentificado es de tipo Usuario.
   */
  public static final int TIPO_USUARIO = 1;
  /*
   * Carga la librería nativa IdeasCrypt.
   */
  static
  {
    // Runs once, when the class is initialised, and every native method below depends on it. The
    // name is mapped per platform, for example IdeasCrypt.dll on Windows and libIdeasCrypt.so on
    // Linux, and searched for on java.library.path. If the library cannot be found or loaded,
    // UnsatisfiedLinkError ends class initialisation, and later uses of the class in the same
    // class loader fail with NoClassDefFoundError. A native library can be bound to only one class
    // loader at a time, so loading this class through a second loader in the same JVM also fails.
    System.loadLibrary("IdeasCrypt");
  }

  /**
   * Esta función lleva a cabo la apertura del dispositivo especificado.
   * En algunos casos (como en el caso de tarjetas) hay que introducir un PIN que debe ser
   * suministrado en la función.
   *
   * @param pStrDispositivo Cadena que determina el lector utilizado.
   * @param pStrPIN PIN para abrir el dispositivo.
   * @return Error.
   */
  public native int abrirDispositivo(String pStrDispositivo, String pStrPIN);

  /**
   * Esta función cierra el dispositivo abierto.
   *
   * @return Error.
   */
  public native int cerrarDispositivo();

  /**
   * Esta función cambia el PIN del dispositivo.
   *
   * @param pStrPINOld PIN actual que permite acceder al dispositivo.
   * @param pStrPINNew PIN nuevo que permite acceder al dispositivo.
   * @return Error.
   */
  public native int cambiarPIN(String pStrPINOld, String pStrPINNew);

  /**
   * Esta función obtiene el certificado de firma del dispositivo seleccionado.
   *
   * @return Cadena de bytes que representa el array de certificados.
   */
  public native byte[] getCertificadoFirma();

  /**
   * Esta función obtiene el certificado de cifrado del dispositivo seleccionado.
   *
   * @return Cadena de bytes que representa el array de certificados.
   */
  public native byte[] getCertificadoCifrado();

  /**
   * Esta función firma un mensaje utilizando el certificado de firma del dispositivo seleccionado.
   *
   * @param pBytDatos Buffer que contiene los datos a firmar.
   * @param pIntDigest Algoritmo de digestión.
   * @return Cadena de bytes que representa la firma.
   */
  public native byte[] firmar(byte[] pBytDatos, int pIntDigest);

  /**
   * Esta función firma un mensaje utilizando la clave asociada al certificado indicado.
   *
   * @param pBytToSign Cadena de bytes que contiene el mensaje a firmar.
   * @param pCertSHA1 Cadena que contiene el SHA1 del certificado.
   * @param pIntAlgoritmoFirma Algoritmo de firma.
   * @return Cadena de bytes que contiene el mensaje firmado.
   */
  public native byte[] firmarConClave(byte[] pBytToSign, String pCertSHA1, int pIntAlgoritmoFirma);

  /**
   * Esta función llama a la función de descifrado del dispositivo utilizando la clave de cifrado del dispositivo seleccionado.
   *
   * @param pBytCripted Cadena de bytes que contiene el mensaje a descifrar.
   * @param pBytDecripted Cadena de bytes que contiene el mensaje a descifrado.
   * @param pIntTamDescifrado Entero que contiene el tamaño del mensaje descifrado.
   * @return Cadena de bytes resultante del descifrado.
   */
  public native byte[] descifrar(byte[] pBytCripted, byte[] pBytDecripted, int pIntTamDescifrado);

  /**
   * Esta función obtiene el último error de operación del dispositivo.
   * @return Error.
   */
  public native int obtenerUltimoError();

  /**
   * Esta función crea un par de claves a partir de su DN en el dispositivo.
   * @param pStrDN
   * @return Error.
   */
  public native int crearParClaves(String pStrDN);

  /**
   * Este método se utiliza para generar un certificado.
   * @param pStrDN
   * @return Cadena de bytes que representa el array de certificados.
   */
  public native byte[] generarCertificado(String pStrDN);

  /**
   * Este método se utiliza para importar un certificado en el dispositivo con el uso indicado.
   * @param pBytCertificado
   * @param pIntUso
   * @return Error.
   */
  public native int importarCertificado(byte[] pBytCertificado, int pIntUso);

  /**
   * Carga los identificadores de los certificados de firma y de cifrado.
   * @param pStrIdFirma
   * @param pStrIdCifrado
   */
  public native int cargarIdentificadores(String pStrIdFirma, String pStrIdCifrado);

  /**
   * Obtiene el identificador del certificado de firma en el dispositivo.
   * @return Cadena de bytes que contiene el identificador de firma.
   */
  public native byte[] getIdFirma();

  /**
   * Obtiene el identificador del certificado de cifrado en el dispositivo.
   * @return Cadena de bytes que contiene el identificador de cifrado.
   */
  public native byte[] getIdCifrado();

  /**
   * Esta función obtiene el label del certificado de firma.
   * @return Cadena de bytes que contiene el label de la firma.
   */
  public native byte[] getLabelFirma();

  /**
   * Esta función obtiene el label del certificado de cifrado.
   * @return Cadena de bytes que contiene el label de cifrado.
   */
  public native byte[] getLabelCifrado();

  /**
   * Esta función conecta el módulo PKCS#11.
   * @param pStrRutaPKCS11
   * @return Error.
   */
  public native int conectarPKCS11(String pStrRutaPKCS11);

  /**
   * Esta función desconecta el módulo PKCS#11.
   */
  public native void desconectarPKCS11();

  /**
   * Este método trata de “loguear” en el token externo de PKCS#11.
   * @param pStrPIN
   * @param pIntPrivilegios
   * @return Error.
   */
  public native int login(String pStrPIN, int pIntPrivilegios);

  /**
   * Este método cierra la sesión del token PKCS#11.
   */
  public native void logout();

  /**
   * Este método se utiliza para asignar un label a los objetos certificado y clave privada.
   * @param pStrIdentificadorToken
   */
  public native int asignarLabel(String pStrIdentificadorToken);

  /**
   * Este método se utiliza para eliminar objetos clave pública de un token externo.
   * @return Error.
   */
  public native int eliminarClavesPublicas();

  /**
   * Esta función importa el contenido de un PKCS#12 en el token.
   * @param pStrPassword
   * @param pBytP12
   * @param pBytLabel
   * @param pBytId
   * @param pIntUso
   */
  public native int importarP12(String pStrPassword, byte[] pBytP12, byte[] pBytLabel, byte[] pBytId, int pIntUso);

  /**
   * Este método es el encargado de inicializar el PIN en el slot utilizado.
   * @param pStrSO
   * @param pStrPIN_User
   * @param pStrPIN_SO
   * @param pStrLabel
   * @param pStrPIN_New
   * @return Error.
   */
  public native int inicializarPIN(String pStrSO, String pStrPIN_User, String pStrPIN_SO, String pStrLabel, String pStrPIN_New);

  /**
   * Este método cambia el PIN de acceso del token externo del PKCS#11.
   * @param pStrPINOld
   * @param pStrPINNew
   * @return Error.
   */
  public native int cambiarPINPKCS11(String pStrPINOld, String pStrPINNew);

  /**
   * Este método se utiliza para crear un par de claves en el token PKCS#11.
   * @param pStrId
   */
  public native int crearParClavesPKCS11(String pStrId);

  /**
   * Este método se utiliza para eliminar un objeto del token PKCS#11.
   * @param pIntType
   * @param pStrIdentificadorToken
   * @param pIntTipoObjeto
   */
  public native int eliminarObjetos(int pIntType, String pStrIdentificadorToken, int pIntTipoObjeto);

  /**
   * Esta función se utiliza para importar una clave de cifrado en el token PKCS#11.
   * @param pStrLabel
   * @param pStrId
   * @param pBytSecretKey
   * @param pBytIv
   * @return Error.
   */
  public native int importarClavePKCS11(String pStrLabel, String pStrId, byte[] pBytSecretKey, byte[] pBytIv);

  /**
   * Este método se utiliza para importar un certificado en el token PKCS#11.
   * @param pStrLabel
   * @param pStrId
   * @param pBytCertificado
   * @param pIntUso
   */
  public native int importarCertificadoPKCS11(String pStrLabel, String pStrId, byte[] pBytCertificado, int pIntUso);

  /**
   * Este método se utiliza para borrar los valores temporales como el valor temporal del PIN así como los valores del label y el id.
   * @return Error.
   */
  public native int quitarEtiquetasTmp();
}
