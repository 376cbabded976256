package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción Utilidades.</p>
 *
 */
public class ExcepcionUtilidades extends ExcepcionPKI
{
}
