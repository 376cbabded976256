package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción CRL.</p>
 *
 */
public class ExcepcionCRL extends ExcepcionPKI
{
}
