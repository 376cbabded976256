package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción DispositivoPKI.</p>
 *
 */
public class ExcepcionDispositivoPKI extends ExcepcionPKI
{
}
