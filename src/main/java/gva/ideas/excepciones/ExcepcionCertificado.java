/*
 * Holds certificate error codes for an ExcepcionPKI subclass, each an int numbered 1 to 12 paired
 * with a DES_ field holding its Spanish message. The fields are final instance members, not
 * static, so they are read through an exception object.
 */
package gva.ideas.excepciones;

/**
 * The values repeat across sibling exceptions: a file load failure is 1 here but 5 in
 * ExcepcionDatoPKI, so a code names an error only together with its class.
 */
public class ExcepcionCertificado extends ExcepcionPKI {
	
	//-- codErr = 1
    public final int CARGA_DE_FICHERO_NO_VALIDA             =  1;	
    public final String DES_CARGA_DE_FICHERO_NO_VALIDA      = "La carga del fichero no se ha podido realizar.";

	//-- codErr = 2
    public final int CARGA_FICHERO_POLITICA_NO_VALIDA  =  2;
    public final String DES_CARGA_FICHERO_POLITICA_NO_VALIDA  = "No se ha podido cargar de disco el fichero XML con la política.";
    
	//-- codErr = 3
    public final int OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA=  3;
    /**
     * Same text as ExcepcionDatoPKI code 23, under a different number.
     */
    public final String DES_OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA= "Ha fallado la operación criptográfica de verificar el certificado.";

	//-- codErr = 4
    public final int IMPORTACION_CERT_NO_VALIDA=  4;
    public final String DES_IMPORTACION_CERT_NO_VALIDA= "Ha fallado la importación desde el fichero en formato DER del certificado.";

	//-- codErr = 5
    public final int OPERACION_AUTOFIRMADO_NO_VALIDA=  5;
    public final String DES_OPERACION_AUTOFIRMADO_NO_VALIDA= "Ha fallado la comprobación de si el certificado está autofirmado.";

	//-- codErr = 6
    public final int ERROR_OBTENER_EMAIL=  6;
    public final String DES_ERROR_OBTENER_EMAIL= "No se ha podido obtener el email del certificado.";

	//-- codErr = 7
    public final int EXPORTACION_CERT_NO_VALIDA=  7;
    public final String DES_EXPORTACION_CERT_NO_VALIDA= "Ha fallado la exportacion del certificado a formato DER.";

	//-- codErr = 8
    public final int ERROR_GUARDAR_A_DISCO=  8;
    public final String DES_ERROR_GUARDAR_A_DISCO= "No se ha podido guardar a disco el certificado.";

	//-- codErr = 9
    public final int ERROR_COMPROBAR_EMISOR=  9;
    public final String DES_ERROR_COMPROBAR_EMISOR= "No se ha podido comprobar la autenticidad del emisor del certificado.";

	//-- codErr = 10
    public final int ERROR_OBTENER_NIF_APLICACION=  10;
    /**
     * Kept apart from code 11: the message blames asking an application-type certificate for a
     * NIF, not a failed read.
     */
    public final String DES_ERROR_OBTENER_NIF_APLICACION= "Se ha intentado obtener el NIF de un Certificado de tipo Aplicación.";

	//-- codErr = 11
    public final int ERROR_OBTENER_NIF=  11;
    public final String DES_ERROR_OBTENER_NIF= "No se ha podido obtener el NIF del Certificado.";

    
    //-- codErr = 12
    public final int ERROR_OBTENER_TIPO=  12;
    /**
     * Highest code here, so the next error would take 13 with its own DES_ message.
     */
    public final String DES_ERROR_OBTENER_TIPO= "No se ha podido obtener el tipo del Certificado.";

    
}
