package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 */
public class ExcepcionSelloTiempo extends ExcepcionPKI
{

  //-- Se ha producido un error en el tratamiento del objeto DER
  public final int ERROR_TRATAR_OBJETO_DER=1;
  /**
   * Time stamp error codes, 1 to 7, meaningful only within this class.
   */
  public final String DES_ERROR_TRATAR_OBJETO_DER= "Se ha producido un error en el tratamiento del objeto DER.";

  //-- La carga del fichero no se ha podido realizar
  public final int CARGA_DE_FICHERO_NO_VALIDA=2;
  public final String DES_CARGA_DE_FICHERO_NO_VALIDA= "La carga del fichero no se ha podido realizar.";

  //-- Se ha producido un error en la creación del hash de los datos
  public final int ERROR_CREAR_HASH_DATOS=3;
  public final String DES_ERROR_CREAR_HASH_DATOS= "Se ha producido un error en la creación del hash de los datos.";

  //-- Se ha producido un error al guardar el sello de tiempo a disco
  public final int ERROR_GUARDAR_SELLOTIEMPO=4;
  public final String DES_ERROR_GUARDAR_SELLOTIEMPO= "Se ha producido un error al guardar el sello de tiempo a disco.";
  //-- No es posible realizar la operación ya que el objeto no se encuentra cargado
  public final int OBJETO_NO_CARGADO = 5;
  public final String DES_OBJETO_NO_CARGADO = "No es posible realizar la operación ya que el objeto no se encuentra cargado";
  /**
   * Code 6 is for creating the time stamp and code 4 for saving it to disk.
   */
  public final int ERROR_CREAR_SELLOTIEMPO = 6;
  public final String DES_ERROR_CREAR_SELLOTIEMPO= "Se ha producido un error al crear el sello de tiempo";
  //-- Se ha producido un error al utilizar la clase de utilidades
  public final int ERROR_UTILIDADES_IDEAS = 7;
  /**
   * Code 7 is for failures raised while using the utilities class.
   */
  public final String DES_ERROR_UTILIDADES_IDEAS = "Se ha producido un error al utilizar la clase utilidades.";
}
