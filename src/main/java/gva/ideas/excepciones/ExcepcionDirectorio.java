package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción Directorio.</p>
 *
 */
public class ExcepcionDirectorio extends ExcepcionPKI
{
}
