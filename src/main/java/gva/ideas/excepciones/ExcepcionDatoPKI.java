package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción DatoPKI.</p>
 *
 */
public class ExcepcionDatoPKI extends ExcepcionPKI
{

  //-- La operacion se ha realizado correctamente
  public final int OK=0;
  /**
   * Only this class defines a success code. 0 means the operation worked, so every failure code
   * here is 1 or higher. Numbers overlap with other PKI exception classes that give them other
   * meanings.
   */
  public final String DES_OK= "Resultado de la operación correcto";

  //-- El documento no se encuentra en la ruta especificada
  public final int RUTADOC_NO_VALIDA=1;
  public final String DES_RUTADOC_NO_VALIDA= "No se encuentra el documento en la ruta especificada";

  //-- El stream de bytes no es correcto o no es de tipo 'bytes[]'
  public final int CADENA_NO_VALIDA=2;
  public final String DES_CADENA_NO_VALIDA= "El Stream de Bytes que se ha pasado como argumento no es valido o no es de tipo 'bytes[]' ";

  //-- El certificado no se encuentra en la ruta especificada
  public final int RUTAPUBCERT_NO_VALIDA=3;
  public final String DES_RUTAPUBCERT_NO_VALIDA= "No se encuentra el documento en la ruta especificada.";

  //-- la conversion DER no se ha podido realizar
  public final int CONVERSION_NO_VALIDA=4;
  public final String DES_CONVERSION_NO_VALIDA= "La conversión a/desde formato DER no se ha podido realizar.";

  //-- La carga del fichero no se ha podido realizar
  public final int CARGA_DE_FICHERO_NO_VALIDA=5;
  /**
   * Code 5 is the file load failure that is 1 in ExcepcionCertificado and 2 in
   * ExcepcionSelloTiempo.
   */
  public final String DES_CARGA_DE_FICHERO_NO_VALIDA= "La carga del fichero no se ha podido realizar.";

  //-- - El uso de objetos KeyUsage no ha sido aceptada.
  public final int KEYUSAGE_DE_FIRMA_DIGITAL_NO_ACEPTADO=6;
  /**
   * Codes 6 and 8 differ only in which key usage could not be instantiated: digital signature or
   * encipherment. Codes 7 and 9 are the matching import failures.
   */
  public final String DES_KEYUSAGE_DE_FIRMA_DIGITAL_NO_ACEPTADO= "No se ha podido instanciar un objeto de tipo 'uso de clave' de firma digital.";

  //-- La importación del certificado no se ha podido realizar
  public final int OBTENCION_CERT_FIRMA_DIGITAL_NO_VALIDO=7;
  public final String DES_OBTENCION_CERT_FIRMA_DIGITAL_NO_VALIDO= "La importación del certificado valido para firma digital no se ha podido realizar.";

  //-- El uso de objetos KeyUsage no ha sido aceptada.
  public final int KEYUSAGE_CIFRADO_NO_ACEPTADO=8;
  public final String DES_KEYUSAGE_CIFRADO_NO_ACEPTADO= "No se ha podido instanciar un objeto de tipo 'uso de clave' de Cifrado.";

  //-- La importación del certificado no se ha podido realizar
  public final int OBTENCION_CERT_CIFRADO_NO_VALIDO=9;
  public final String DES_OBTENCION_CERT_CIFRADO_NO_VALIDO= "La importación del certificado valido para cifrado no se ha podido realizar.";


  //-- El certificado no ha podido ser exportado a disco
  public final int EXPORTACION_CERT_NO_VALIDA = 10;
  public final String DES_EXPORTACION_CERT_NO_VALIDA= " No se ha podido exportar el certificado a la ruta especificada.";
  
  //-- No ha sido posible guardar los bytes en el disco
  public final int GUARDAR_BYTES_NO_VALIDA = 11;
  public final String DES_GUARDAR_BYTES_NO_VALIDA = " No se ha podido guardar en la ruta especificada.";
  
  //-- No es posible extraer la clave privada del certificado
  public final int IMPOSIBLE_OBTENER_CLAVE_PRIVADA = 12;
  public final String DES_IMPOSIBLE_OBTENER_CLAVE_PRIVADA = "No se ha podido extraer la clave privada del certificado.";
  
  //-- No se ha podido cargar la política porque el documento XML no se ha podido obtener
  public final int CARGA_FICHERO_POLITICA_NO_VALIDA = 13;
  /**
   * Same text as code 2 in ExcepcionCertificado, numbered 13 here.
   */
  public final String DES_CARGA_FICHERO_POLITICA_NO_VALIDA = "No se ha podido cargar de disco el fichero XML con la política.";
  
  /**
   * Codes 14, 15 and 16 follow the internal cipher support through its use: it could not be
   * created, opened or closed.
   */
  public final int INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA = 14;
  public final String DES_INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA = "No se ha podido instaciar el soporte de cifrado interno necesario para realizar esta operación.";
  public final int CONEXION_MOTOR_ENCRIPTACION_INCORRECTA = 15;
  public final String DES_CONEXION_MOTOR_ENCRIPTACION_INCORRECTA = "No se ha podido abrir el dispositivo de cifrado interno necesario para realizar esta operación.";
  public final int DESCONEXION_MOTOR_ENCRIPTACION_INCORRECTA = 16;
  public final String DES_DESCONEXION_MOTOR_ENCRIPTACION_INCORRECTA = "No se ha podido cerrar el el dispositivo de cifrado interno necesario para realizar esta operación.";
  //-- No se ha podido conectar con el directorio LDAP
  public final int CONEXION_LDAP_INCORRECTA = 17;
  /**
   * Codes 17 and 18 separate a failed LDAP connection from an entry that was not found; code 21
   * covers loading a CRL from the same directory.
   */
  public final String DES_CONEXION_LDAP_INCORRECTA = "No se ha podido conectar con el directorio LDAP.";
  //-- No se ha encontrado el elemento en el directorio LDAP
  public final int CERTIFICADO_NO_ENCONTRADO_EN_LDAP = 18;
  public final String DES_CERTIFICADO_NO_ENCONTRADO_EN_LDAP = "No se ha encontrado el elemento en el directorio LDAP.";
  
  //-- - Ha fallado la operación de firma digital.
  public final int OPERACION_FIRMA_NO_VALIDA=19;
  public final String DES_OPERACION_FIRMA_NO_VALIDA= "Ha fallado la operación criptográfica de firma digital.";

  //-- - No se ha podido generar el DN del objeto.
  public final int DN_NO_VALIDO=20;
  public final String DES_DN_NO_VALIDO= "No se ha podido extraer el DN del certificado.";

  //-- - No se ha podido obtener la CRL objeto.
  public final int OBTENCION_CRL_NO_VALIDA=21;
  public final String DES_OBTENCION_CRL_NO_VALIDA= "No se ha podido cargar la CRL del directorio LDAP.";
  
  //-- - Ha fallado la validación de la firma digital.
  public final int OPERACION_VALIDAR_FIRMA_NO_VALIDA=22;
  public final String DES_OPERACION_VALIDAR_FIRMA_NO_VALIDA= "Ha fallado la operación criptográfica de validar la firma digital.";

  //-- - No se ha podido realizar la operación criptográfica de verificación del certificado
  public final int OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA=23;
  /**
   * Same wording as code 3 in ExcepcionCertificado, but numbered 23 here. Compare codes only
   * within one class.
   */
  public final String DES_OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA= "Ha fallado la operación criptográfica de verificar el certificado.";
  //-- - Ha fallado la operación de cifrado.
  public final int OPERACION_CIFRADO_NO_VALIDA=24;
  public final String DES_OPERACION_CIFRADO_NO_VALIDA= "Ha fallado la operación criptográfica de cifrado.";

  //-- - Ha fallado la operación de descifrado.
  public final int OPERACION_DESCIFRADO_NO_VALIDA=25;
  public final String DES_OPERACION_DESCIFRADO_NO_VALIDA= "Ha fallado la operación criptográfica de descifrado.";
  
  //-- Los datos suministrados como parámetro no son correctos (longitud igual a 0).
  public final int DATOS_VACIOS=26;
  /**
   * Code 26 is for a byte array of length 0 passed as input. A null argument has no code of its
   * own here.
   */
  public final String DES_DATOS_VACIOS= "Los datos suministrados como parámetro no son correctos (longitud de byte[] = 0).";

  //-- - El certificado no posee el uso de cifrado de datos.
  public final int USO_CIFRADO_NO_VALIDO=27;
  /**
   * Code 27 is for a certificate without the data encipherment usage. Code 8 is for failing to
   * build that usage object.
   */
  public final String DES_USO_CIFRADO_NO_VALIDO= "El certificado no posee el uso de cifrado de datos requerido.";

//-- - No se ha podido realizar el Hash de los datos.
  public final int ERROR_REALIZAR_HASH=28;
  public final String DES_ERROR_REALIZAR_HASH= "Ha fallado la operación de realizar el Hash de los datos.";
  
}
