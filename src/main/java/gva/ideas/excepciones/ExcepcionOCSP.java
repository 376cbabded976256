package gva.ideas.excepciones;

/**
 * <p>Title: Excepcion del proyecto</p>
 *
 * <p>Description: Excepción OCSP.</p>
 *
 */
public class ExcepcionOCSP extends ExcepcionPKI
{
}
