package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción TokenAutoridadValidacion.</p>
 *
 */
public class ExcepcionTokenAutoridadValidacion extends ExcepcionPKI
{
}
