package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción base de todas las excepciones PKI, con el código de error,
 * su descripción y la descripción del error nativo que la produjo.</p>
 *
 */
public class ExcepcionPKI extends Exception
{

  //-- Código de error propio de cada clase de excepción
  private int codigoError = 0;

  //-- Descripción del error
  private String descripcionError = null;

  //-- Descripción del error nativo que ha producido la excepción
  private String descripcionErrorNativo = null;

  public int getCodigoError() {
    return codigoError;
  }

  public void setCodigoError(int pIntCodigoError) {
    codigoError = pIntCodigoError;
  }

  public String getDescripcionError() {
    return descripcionError;
  }

  public void setDescripcionError(String pStrDescripcionError) {
    descripcionError = pStrDescripcionError;
  }

  public String getDescripcionErrorNativo() {
    return descripcionErrorNativo;
  }

  public void setDescripcionErrorNativo(String pStrDescripcionErrorNativo) {
    descripcionErrorNativo = pStrDescripcionErrorNativo;
  }

  public String getMessage() {
    return codigoError + ": " + descripcionError + " (" + descripcionErrorNativo + ")";
  }
}
