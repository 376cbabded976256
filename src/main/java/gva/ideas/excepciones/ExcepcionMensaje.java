package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion de la gestion de mensajes </p>
 *
 */
public class ExcepcionMensaje extends ExcepcionPKI
{

  //-- El documento no se encuentra en la ruta especificada
  public final int RUTADOC_NO_VALIDA=1;
  /**
   * Message handling codes run from 1 to 23. Code 1 here is a missing document path, while 1 in
   * ExcepcionCertificado is a file load failure.
   */
  public final String DES_RUTADOC_NO_VALIDA= "No se encuentra el documento en la ruta especificada";

  //-- El stream de bytes no es correcto o no es de tipo 'bytes[]'
  public final int CADENA_NO_VALIDA=2;
  public final String DES_CADENA_NO_VALIDA= "El Stream de Bytes que se ha pasado como argumento no es válido o no es de tipo bytes[] ";

  //-- Se produjo un error en la inicialización de los objetos.
  public final int INI_OBJETOS=3;
  public final String DES_INI_OBJETOS= "Se produjo un error en la inicialización de los objetos.";

  //-- La conversión DER no se ha podido realizar
  public final int CONVERSION_NO_VALIDA=4;
  public final String DES_CONVERSION_NO_VALIDA= "La conversión a/desde formato DER no se ha podido realizar.";

  //-- La carga del fichero no se ha podido realizar
  public final int CARGA_DE_FICHERO_NO_VALIDA=5;
  public final String DES_CARGA_DE_FICHERO_NO_VALIDA= "La carga del fichero no se ha podido realizar.";

  //-- El certificado no se encuentra en la ruta especificada
  public final int RUTACER_NO_VALIDA=6;
  public final String DES_RUTACER_NO_VALIDA= "No se encuentra el certificado en la ruta especificada.";

  //-- La firma no se encuentra en la ruta especificada
  public final int RUTAFIRMA_NO_VALIDA=7;
  public final String DES_RUTAFIRMA_NO_VALIDA= "No se encuentra la firma en la ruta especificada.";

  //-- No se pudo crear el fichero XML
  public final int CREAR_XML=8;
  public final String DES_CREAR_XML= "No se pudo crear el fichero XML.";

  //-- No se pudo recuperar la información de DATOS
  public final int REC_DATOS=9;
  public final String DES_REC_DATOS= "No se pudo recuperar la información de DATOS.";
 
  //-- No se pudo recuperar la información de DATOS ENCRIPTADOS
  public final int REC_DATOS_CIFRADOS=10;
  public final String DES_REC_DATOS_CIFRADOS= "No se pudo recuperar la información de DATOS ENCRIPTADOS.";

  //-- No se pudo recuperar la información de CERTIFICADO
  public final int REC_CER=11;
  public final String DES_REC_CER= "No se pudo recuperar la información del CERTIFICADO.";

  //-- No se pudo recuperar la información de FIRMA
  public final int REC_FIRMA=12;
  public final String DES_REC_FIRMA= "No se pudo recuperar la información de la FIRMA.";

  //-- No se pudo recuperar la información de LLAVE DE SESION
  public final int REC_LLAVE_SESION=13;
  public final String DES_REC_LLAVE_SESION= "No se pudo recuperar la información de la LLAVE DE SESION.";

  /**
   * Code 14 is for loading the time stamp token and 15 for recovering it from a message. They are
   * separate failures.
   */
  public final int CARGA_SELLOTIEMPO=14;
  public final String DES_CARGA_SELLOTIEMPO= "No se pudo cargar la información del TIME STAMP TOKEN";

  public final int REC_SELLOTIEMPO=15;
  public final String DES_REC_SELLOTIEMPO= "No se pudo recuperar la información del TIME STAMP TOKEN";

  public final int OPERACION_VALIDAR_FIRMA_NO_VALIDA=16;
  /**
   * Same text as code 22 in ExcepcionDatoPKI, numbered 16 here.
   */
  public final String DES_OPERACION_VALIDAR_FIRMA_NO_VALIDA= "Ha fallado la operación criptográfica de validar la firma digital.";
  
  public final int INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA = 17;
  /**
   * Same condition as code 14 in ExcepcionDatoPKI, numbered 17 here, with slightly different
   * wording.
   */
  public final String DES_INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA = "No se ha podido instaciar el dispositivo de encriptación interno necesario para realizar esta operación.";
  
  //-- El objeto no se encuentra cargado. 
  public final int OBJETO_NO_CARGADO = 18;
  /**
   * Code 18 is for operations on an object that is not loaded yet. ExcepcionSelloTiempo uses 5 for
   * the same condition.
   */
  public final String DES_OBJETO_NO_CARGADO = "El objeto no se encuentra cargado. ";
  //-- No se ha podido realizar la conversión al tipo PKCS7
  public final int ERROR_CONVERSION_PKCS7 = 19;
  public final String DES_ERROR_CONVERSION_PKCS7= "No se ha podido realizar la conversión al tipo PKCS7.";

  //-- Esta operación no está permitida debido al modo de creación del Mensaje.
  public final int OPERACION_NO_PERMITIDA = 20;
  /**
   * Code 20 is for methods that cannot be used on a message built from the given source, as the
   * text states.
   */
  public final String DES_OPERACION_NO_PERMITIDA = "Esta operación no está permitida debido al modo de creación del Mensaje (creando el objeto a partir del origen especificado no se puede utilizar este método).";
  public final int OBJETO_VARIAS_FIRMAS = 21;
  /**
   * Code 21 directs the caller to the plural method when the object holds more than one signature.
   */
  public final String DES_OBJETO_VARIAS_FIRMAS = "El objeto tiene varias firmas, debe usar el método plural para realizar la operación.";
  
  //-- No se ha podido realizar la operación ya que los datos no se encuentran presentes.
  public final int DATOS_NO_PRESENTES = 22;
  /**
   * Code 22 is for an operation that needs the data when the data are not present in the message.
   */
  public final String DES_DATOS_NO_PRESENTES= "No se ha podido realizar la operación ya que los datos no se encuentran presentes.";
  
  //-- No se ha podido construir el objeto PKCS7 a partir del mensaje firmado.
  public final int ERROR_CREAR_PKCS7= 23;
  public final String DES_ERROR_CREAR_PKCS7= "No se ha podido contruir el objeto a partir de la infomación del mensaje firmado.";
  
  
}
