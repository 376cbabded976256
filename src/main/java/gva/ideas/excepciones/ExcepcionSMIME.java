package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción SMIME.</p>
 *
 */
public class ExcepcionSMIME extends ExcepcionPKI
{
}
