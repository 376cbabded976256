package gva.ideas.excepciones;

/**
 * <p>Excepcion de la politica PKI </p>
 *
 */
public class ExcepcionPoliticaPKI extends ExcepcionPKI
{

  //-- No se ha podido crear una instancia de la política
  public final int ERROR_INSTANCIAR_POLITICA=1;
  /**
   * Codes 1 to 10 cover reading and checking an existing policy. Codes 11 to 20 cover building
   * one, section by section.
   */
  public final String DES_ERROR_INSTANCIAR_POLITICA= "No se ha podido crear una instancia de la política.";

  //-- No se ha podido leer la política
  public final int ERROR_LEER_DISCO=2;
  public final String DES_ERROR_LEER_DISCO= "No se ha podido leer la politica.";

  //-- No se ha podido leer el algoritmo de firma digital de la política
  public final int ERROR_LEER_ALGORITMO_FIRMA=3;
  public final String DES_ERROR_LEER_ALGORITMO_FIRMA= "No se ha podido leer de la política el Algoritmo de Firma Digital.";

  //-- No se ha podido leer el algoritmo de encriptación de la política
  public final int ERROR_LEER_ALGORITMO_ENCRIPTACION=4;
  public final String DES_ERROR_LEER_ALGORITMO_ENCRIPTACION= "No se ha podido leer de la política el Algoritmo de Encriptación.";

  //-- No se ha podido leer la dirección del directorio de la política
  public final int ERROR_LEER_DIRECCION_DIRECTORIO=5;
  /**
   * Codes 5, 6 and 7 each stand for one service address read from the policy: LDAP, OCSP and the
   * time stamp server. Code 20 covers adding all three when building a policy.
   */
  public final String DES_ERROR_LEER_DIRECCION_DIRECTORIO= "No se ha podido leer de la política la dirección del LDAP.";

  //-- No se ha podido leer la dirección del OCSP de la política
  public final int ERROR_LEER_DIRECCION_OCSP=6;
  public final String DES_ERROR_LEER_DIRECCION_OCSP= "No se ha podido leer de la política la dirección del OCSP.";

  //-- No se ha podido leer la dirección del TSS de la política
  public final int ERROR_LEER_DIRECCION_TSS=7;
  public final String DES_ERROR_LEER_DIRECCION_TSS= "No se ha podido leer de la política la dirección del TimeStamp Server.";

  //-- No se ha podido leer el algoritmo de Encapsulacion de la política
  public final int ERROR_LEER_ALGORITMO_ENCAPSULACION=8;
  public final String DES_ERROR_LEER_ALGORITMO_ENCAPSULACION= "No se ha podido leer de la política el Algoritmo de Encapsulacion.";

  
  //-- No se ha podido comprobar la validez del emisor del certificado contra la politica  
  public final int ERROR_COMPROBAR_VALIDEZ_EMISOR=9;
  /**
   * Code 9 checks the certificate issuer against the policy. ExcepcionCertificado also uses 9, for
   * checking issuer authenticity.
   */
  public final String DES_ERROR_COMPROBAR_VALIDEZ_EMISOR= "No se ha podido comprobar la validez del emisor del certificado contra la politica.";

  //-- No se ha validado la firma del fichero de Politica
  public final int ERROR_COMPROBAR_FIRMA_POLITICA=10;
  /**
   * Code 10 is for a policy file whose signature was not validated. Code 2 is for a policy that
   * could not be read at all.
   */
  public final String DES_ERROR_COMPROBAR_FIRMA_POLITICA= "No se ha validado la firma del fichero de Politica.";

  public final int ERROR_CREAR_INFO_ADMINISTRATIVA = 11;
  public final String DES_ERROR_CREAR_INFO_ADMINISTRATIVA = "Se ha producido un error al crear la información administrativa de la politica.";
  public final int ERROR_CREAR_DESCRIPCION_POLITICA = 12;
  public final String DES_ERROR_CREAR_DESCRIPCION_POLITICA = "Se ha producido un error al crear la descripción de la politica.";
  public final int ERROR_CREAR_REGLAS_ADMINISTRACION = 13;
  public final String DES_ERROR_CREAR_REGLAS_ADMINISTRACION = "Se ha producido un error al crear las reglas administrativas de la politica.";
  public final int ERROR_CREAR_PERFILES_CLAVE = 14;
  public final String DES_ERROR_CREAR_PERFILES_CLAVE = "Se ha producido un error al crear los perfiles de clave.";
  public final int ERROR_ANADIR_REGLA_USO_SERVICIO_SEGURIDAD = 15;
  public final String DES_ERROR_ANADIR_REGLA_USO_SERVICIO_SEGURIDAD = "Se ha producido un error al añadir una regla genérica de uso de servicio de seguridad.";
  public final int ERROR_ANADIR_REGLA_AUDITORIA = 16;
  public final String DES_ERROR_ANADIR_REGLA_AUDITORIA = "Se ha producido un error al añadir una regla de Auditoria.";
  /**
   * Codes 17 and 19 add the default signature and encryption algorithms. Code 18 adds the key
   * wrapping ones, which the text calls specific.
   */
  public final int ERROR_ANADIR_ALGS_FIRMA = 17;
  public final String DES_ERROR_ANADIR_ALGS_FIRMA = "Se ha producido un error al añadir los algoritmos de firma digital por defecto.";
  public final int ERROR_ANADIR_ALGS_KEYWRAPPING = 18;
  public final String DES_ERROR_ANADIR_ALGS_KEYWRAPPING = "Se ha producido un error al añadir los algoritmos espefificos de encapsulación de llave.";
  public final int ERROR_ANADIR_ALGS_ENCRIPTACION = 19;
  public final String DES_ERROR_ANADIR_ALGS_ENCRIPTACION = "Se ha producido un error al añadir los algoritmos de encriptación por defecto.";
  public final int ERROR_ANADIR_INFO_LOCALIZADORES_REMOTOS_SERVICIOS = 20;
  public final String DES_ERROR_ANADIR_INFO_LOCALIZADORES_REMOTOS_SERVICIOS = "Se ha producido un error al añadir las direcciones de los localizadores remotos de servicios (LDAP, OCSP y TSS).";
  

  
}
