package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionSMIME;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

/** <code>gva.ideas.SMIME</code> implementa el estándar Secure/Multipurpose
 * Internet Mail Extensions (S/MIME), el objetivo es que los usuarios de
 * correo electrónico puedan enviar mensajes cifrados y firmados
 * digitalmente. Para enviar el mensaje nos apoyamos en la clase java
 * <code>Message</code>.<br><br>
 * La firma se realiza con la clave privada de un
 * <code>gva.ideas.DispositivoPKI</code> y el cifrado con los certificados
 * <code>gva.ideas.Certificado</code> de los destinatarios.
 *
 * @see gva.ideas.Certificado
 * @see gva.ideas.DispositivoPKI
 * @see gva.ideas.excepciones.ExcepcionSMIME
 * @see java.security.cert.X509Certificate
 * @see java.security.Key
 * @see javax.mail.Message
 */

public class SMIME {
        private MimeMessage aObjMsgMIME;
        private MimeMessage aObjMsgSMIME;
        private List aObjAnexos;
        private boolean aBolFirmado = false;
        private String aStrFormato;
        /**
         * Campo de tipo público y constante que puede ser pasado al método
         * <code>setMensaje(java.lang.String, int)</code> para especificar que
         * el mensaje enviado contiene formato de texto plano.
         */
        public static final int TIPO_TEXTO = 0;
        /**
         * Campo de tipo público y constante que puede ser pasado al método
         * <code>setMensaje(java.lang.String, int)</code> para especificar que
         * el mensaje enviado contiene código HTML.
         */
        public static final int TIPO_HTML = 1;

        /**
         * Crea una nueva instancia de <code>gva.ideas.SMIME</code> con la
         * información imprescindible para el servicio SMTP.
         * @param pStrSMTPHost <code>java.lang.String</code> nombre DNS, o
         * dirección IP que hace de servidor SMTP.
         * @param pStrCuenta <code>java.lang.String</code> nombre de la cuenta
         * de correo@host.
         * @param pStrPassword <code>java.lang.String</code> contraseña asociada
         * a la cuenta correo@host.
         * @param pStrEmailOrigen <code>java.lang.String</code> correo electrónico
         * asociado al usuario (de usuario@host).
         * @exception gva.ideas.excepciones.ExcepcionSMIME para caracterizar a
         * cualquier error no esperado que pueda ocurrir durante la ejecución
         * propia del método. (código de error = 8)
         * @see java.lang.String
         */
        public SMIME(String pStrSMTPHost, String pStrCuenta, String pStrPassword, String pStrEmailOrigen) throws ExcepcionSMIME {
                try {
                        aObjAnexos = new ArrayList();
                        Properties lObjProps = new Properties();
                        lObjProps.put("mail.smtp.host", pStrSMTPHost);
                        lObjProps.put("mail.smtp.auth", "true");
                        IDEASAuthenticator lObjAutenticador = new IDEASAuthenticator();
                        lObjAutenticador.setCuenta(pStrCuenta);
                        lObjAutenticador.setPassword(pStrPassword);
                        Session lObjSesion = Session.getInstance(lObjProps, lObjAutenticador);
                        lObjSesion.setDebug(false);
                        aObjMsgMIME = new MimeMessage(lObjSesion);
                        InternetAddress lObjAddressOrigen = new InternetAddress();
                        lObjAddressOrigen.setAddress(pStrEmailOrigen);
                        aObjMsgMIME.setFrom(lObjAddressOrigen);
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " SMIME(String,String,String,String)");
                        throw lObjExcepcion;
                }
        }

        /**
         * Crea una nueva instancia de <code>gva.ideas.SMIME</code> con la
         * información imprescindible para el servicio SMTP. El nombre facilitado
         * por <code>pStrNomOrigen</code> será utilizado como nombre del
         * emisor del mensaje.
         * @param pStrSMTPHost <code>java.lang.String</code> nombre DNS, o
         * dirección IP que hace de servidor SMTP.
         * @param pStrCuenta <code>java.lang.String</code> nombre de la cuenta
         * de correo@host.
         * @param pStrPassword <code>java.lang.String</code> contraseña asociada
         * a la cuenta correo@host.
         * @param pStrEmailOrigen <code>java.lang.String</code> correo electrónico
         * asociado al usuario (de usuario@host).
         * @param pStrNomOrigen <code>java.lang.String</code> cadena de texto que
         * aparecerá como nombre del remitente.
         * @exception gva.ideas.excepciones.ExcepcionSMIME para caracterizar a
         * cualquier error no esperado que pueda ocurrir durante la ejecución
         * propia del método. (código de error = 8)
         * @see java.lang.String
         */
        public SMIME(String pStrSMTPHost, String pStrCuenta, String pStrPassword, String pStrEmailOrigen, String pStrNomOrigen) throws ExcepcionSMIME {
                try {
                        aObjAnexos = new ArrayList();
                        Properties lObjProps = new Properties();
                        lObjProps.put("mail.smtp.host", pStrSMTPHost);
                        lObjProps.put("mail.smtp.auth", "true");
                        IDEASAuthenticator lObjAutenticador = new IDEASAuthenticator();
                        lObjAutenticador.setCuenta(pStrCuenta);
                        lObjAutenticador.setPassword(pStrPassword);
                        Session lObjSesion = Session.getInstance(lObjProps, lObjAutenticador);
                        lObjSesion.setDebug(false);
                        aObjMsgMIME = new MimeMessage(lObjSesion);
                        InternetAddress lObjAddressOrigen = new InternetAddress();
                        lObjAddressOrigen.setAddress(pStrEmailOrigen);
                        lObjAddressOrigen.setPersonal(pStrNomOrigen);
                        aObjMsgMIME.setFrom(lObjAddressOrigen);
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " SMIME(String,String,String,String,String,int)");
                        throw lObjExcepcion;
                } catch(UnsupportedEncodingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " SMIME(String,String,String,String,String,int)");
                        throw lObjExcepcion;
                }
        }

        /**
         * Establece el asunto del mensaje del correo.
         * @param pStrAsunto <code>java.lang.String</code> cadena de texto que
         * indica el asunto para el mensaje.
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de generación de la estructura del mensaje.
         * (código de error = 4)
         * @see java.lang.String
         */
        public void setAsunto(String pStrAsunto) throws ExcepcionSMIME {
                try {
                        aObjMsgMIME.setSubject(pStrAsunto);
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(4);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al establecer el asunto del mensaje.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " setAsunto(String)");
                        throw lObjExcepcion;
                }
        }

        /**
         * Establece el cuerpo del mensaje del correo mediante el uso de un
         * formato por defecto.
         * @param pStrMensaje <code>java.lang.String</code> cadena de texto
         * que indica el cuerpo del mensaje de correo. Se utiliza el formato de
         * defecto, mediante una llamada a: setMensaje(String, int), con el
         * segundo parametro a TIPO_TEXTO.
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de generación de la estructura del mensaje.
         * (código de error = 5)
         * @see #setMensaje(java.lang.String pStrMensaje, int pIntFormato)
         * @see #TIPO_TEXTO
         * @see java.lang.String
         */
        public void setMensaje(String pStrMensaje) throws ExcepcionSMIME {
                setMensaje(pStrMensaje, TIPO_TEXTO);
                aObjMsgSMIME = aObjMsgMIME;
        }

        /**
         * Establece el cuerpo del mensaje del correo mediante un formato.
         * @param pStrMensaje <code>java.lang.String</code> cadena de texto
         * que indica el cuerpo del mensaje de correo.
         * @param pIntFormato <code>int</code> el formato que se utilizará para
         * enviar el mensaje. El valor por defecto es <code>TIPO_TEXTO</code>
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de generación de la estructura del mensaje o el
         * formato no es válido. (código de error = 5, 10)
         * @see gva.ideas.SMIME#TIPO_TEXTO
         * @see gva.ideas.SMIME#TIPO_HTML
         * @see java.lang.String
         * @see java.lang.Integer
         */
        public void setMensaje(String pStrMensaje, int pIntFormato) throws ExcepcionSMIME {
                try {
                        if (pIntFormato == TIPO_TEXTO) {
                                aStrFormato = "text/plain";
                        } else if (pIntFormato == TIPO_HTML) {
                                aStrFormato = "text/html";
                        } else {
                                ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                                lObjExcepcion.setCodigoError(10);
                                lObjExcepcion.setDescripcionError("El formato especificado para el mensaje no es válido.");
                                throw lObjExcepcion;
                        }
                        if (aObjAnexos.isEmpty()) {
                                aObjMsgMIME.setContent(pStrMensaje, aStrFormato);
                        } else {
                                MimeMultipart lObjMultipart = crearMultipart(pStrMensaje);
                                aObjMsgMIME.setContent(lObjMultipart, lObjMultipart.getContentType());
                        }
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(5);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al establecer el cuerpo del mensaje.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " setMensaje(String)");
                        throw lObjExcepcion;
                } catch(ExcepcionSMIME e) {
                        throw e;
                } catch(Exception e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(5);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al establecer el cuerpo del mensaje.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " setMensaje(String)");
                        throw lObjExcepcion;
                }
        }

        private MimeMultipart crearMultipart(String pStrMensaje) throws MessagingException {
                MimeMultipart lObjMultipart = new MimeMultipart();
                MimeBodyPart lObjTexto = new MimeBodyPart();
                lObjTexto.setContent(pStrMensaje, aStrFormato);
                lObjMultipart.addBodyPart(lObjTexto);
                for (Iterator i = aObjAnexos.iterator(); i.hasNext();) {
                        MimeBodyPart lObjAttach = new MimeBodyPart();
                        String lStrRuta = (String)i.next();
                        DataSource lObjSource = new FileDataSource(lStrRuta);
                        DataHandler lObjHandler = new DataHandler(lObjSource);
                        lObjAttach.setDataHandler(lObjHandler);
                        lStrRuta = lStrRuta.replace('\\', '/');
                        String lStrNombre = lStrRuta.substring(lStrRuta.lastIndexOf("/") + 1, lStrRuta.length());
                        lObjAttach.setFileName(lStrNombre);
                        lObjMultipart.addBodyPart(lObjAttach);
                }
                return lObjMultipart;
        }

        /**
         * Añade un destinatario de tipo primario al mensaje de correo.
         * @param pStrDestinatario_TO <code>java.lang.String</code> cadena de
         * texto que indica la dirección de correo electrónico de usuario@host,
         * para un destinatario normal (Para (TO)).
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de generación de la estructura del mensaje.
         * (código de error = 1)
         * @see java.lang.String
         */
        public void addTO(String pStrDestinatario_TO) throws ExcepcionSMIME {
                try {
                        InternetAddress lObjAddressDestino = new InternetAddress();
                        lObjAddressDestino.setAddress(pStrDestinatario_TO);
                        aObjMsgMIME.addRecipient(Message.RecipientType.TO, lObjAddressDestino);
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(1);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al añadir un destinatario de tipo 'PARA' (TO)");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " addTO(String)");
                        throw lObjExcepcion;
                }
        }

        /**
         * Añade un destinatario de tipo secundario al mensaje de correo.
         * @param pStrDestinatario_CC <code>java.lang.String</code> cadena de
         * texto que indica la dirección de correo electrónico de usuario@host,
         * para un destinatario de copia (Cc).
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de generación de la estructura del mensaje.
         * (código de error = 2)
         * @see java.lang.String
         */
        public void addCC(String pStrDestinatario_CC) throws ExcepcionSMIME {
                try {
                        InternetAddress lObjAddressDestino = new InternetAddress();
                        lObjAddressDestino.setAddress(pStrDestinatario_CC);
                        aObjMsgSMIME.addRecipient(Message.RecipientType.CC, lObjAddressDestino);
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(2);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al añadir un destinatario de tipo 'COPIA' (CC)");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " addCC(String)");
                        throw lObjExcepcion;
                }
        }

        /**
         * Añade un destinatario de tipo secundario al mensaje de correo, pero
         * que no es visible por el resto de destinatarios (copia oculta).
         * @param pStrDestinatario_BCC <code>java.lang.String</code> cadena de
         * texto que indica la dirección de correo electrónico de usuario@host,
         * para un destinatario de copia oculta (Cco (bcc, blind cc)).
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de generación de la estructura del mensaje.
         * (código de error = 3)
         * @see java.lang.String
         */
        public void addBCC(String pStrDestinatario_BCC) throws ExcepcionSMIME {
                try {
                        InternetAddress lObjAddressDestino = new InternetAddress();
                        lObjAddressDestino.setAddress(pStrDestinatario_BCC);
                        aObjMsgSMIME.addRecipient(Message.RecipientType.BCC, lObjAddressDestino);
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(3);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al añadir un destinatario de tipo 'COPIA OCULTA' (BCC)");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " addBCC(String)");
                        throw lObjExcepcion;
                }
        }

        /**
         * Añade un anexo al mensaje de correo que va a ser enviado. El fichero
         * debe estar convenientemente almacenado en el equipo local, por medio
         * de esta ruta se accede al mismo y se añade como anexo.
         * @param pStrRutaFichero <code>java.lang.String</code> cadena de texto
         * que indica la ruta del equipo local al fichero elegido como anexo.
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de generación de la estructura del mensaje o la
         * ruta elegida no es válida. (código de error = 8, 9)
         * @see gva.ideas.Utilidades#ExisteFichero(java.lang.String pStrRutaFichero)
         * @see java.lang.String
         */
        public void addAnexo(String pStrRutaFichero) throws ExcepcionSMIME {
                try {
                        if (!Utilidades.ExisteFichero(pStrRutaFichero)) {
                                ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                                lObjExcepcion.setCodigoError(9);
                                lObjExcepcion.setDescripcionError("La ruta del fichero seleccionado como anexo no es correcta.");
                                throw lObjExcepcion;
                        }
                        aObjAnexos.add(pStrRutaFichero);
                        // Sin cuerpo todavía, setMensaje compondrá el mensaje con los anexos
                        if (aStrFormato == null) {
                                return;
                        }
                        Object lObjContenido = aObjMsgMIME.getContent();
                        // Con anexos previos el texto del mensaje es la primera parte
                        if (lObjContenido instanceof MimeMultipart) {
                                lObjContenido = ((MimeMultipart)lObjContenido).getBodyPart(0).getContent();
                        }
                        MimeMultipart lObjMultipart = crearMultipart((String)lObjContenido);
                        aObjMsgMIME.setContent(lObjMultipart, lObjMultipart.getContentType());
                        aObjMsgSMIME = aObjMsgMIME;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " addAnexo(String)");
                        throw lObjExcepcion;
                } catch(IOException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " addAnexo(String)");
                        throw lObjExcepcion;
                }
        }

        /**
         * Firma digitalmente el mensaje con la clave privada contenida en el
         * dispositivo especificado.
         * @param pObjDispositivoPKI <code>gva.ideas.DispositivoPKI</code>
         * dispositivo que contiene la clave privada con la que se va a proceder
         * a firmar el mensaje.
         * @return <code>true</code> si el proceso de firma se ha realizado
         * con éxito.
         * @exception gva.ideas.excepciones.ExcepcionDispositivoPKI si se produce
         * algún error en el proceso de acceso al certificado de firma o a la
         * clave privada.
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error genérico durante el proceso de firma del mensaje. (código de
         * error = 8).
         * @see gva.ideas.DispositivoPKI
         */
        public boolean firmar(DispositivoPKI pObjDispositivoPKI) throws ExcepcionDispositivoPKI, ExcepcionSMIME {
                try {
                        SMIMESignedGeneratorIdeas lObjGenerador = new SMIMESignedGeneratorIdeas();
                        if (pObjDispositivoPKI.TIPO_DISPOSITIVO == DispositivoPKI.TIPO_PKCS11) {
                                lObjGenerador.addSigner(pObjDispositivoPKI, "1.2.840.113549.1.1.1", "1.3.14.3.2.26");
                        } else {
                                PrivateKey lObjKey = pObjDispositivoPKI.getClavePrivada();
                                X509Certificate lObjCert = pObjDispositivoPKI.getCertFirmaToX509();
                                lObjGenerador.addSigner(lObjKey, lObjCert, "1.3.14.3.2.26");
                        }
                        MimeBodyPart lObjBodyPart = new MimeBodyPart();
                        Utilidades.insertarProveedorBouncy();
                        lObjBodyPart.setContent(aObjMsgMIME.getContent(), aStrFormato);
                        MimeMultipart lObjMultipart = lObjGenerador.generate(lObjBodyPart, "BC");
                        aObjMsgSMIME.setContent(lObjMultipart, lObjMultipart.getContentType());
                } catch(NoSuchProviderException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(DispositivoPKI)");
                        throw lObjExcepcion;
                } catch(NoSuchAlgorithmException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(DispositivoPKI)");
                        throw lObjExcepcion;
                } catch(SMIMEException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(DispositivoPKI)");
                        throw lObjExcepcion;
                } catch(ExcepcionUtilidades e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.getDescripcionErrorNativo());
                        throw lObjExcepcion;
                } catch(ExcepcionPoliticaPKI e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.getDescripcionErrorNativo());
                        throw lObjExcepcion;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(DispositivoPKI)");
                        throw lObjExcepcion;
                } catch(IOException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " firmar(DispositivoPKI)");
                        throw lObjExcepcion;
                }
                return true;
        }

        /**
         * Cifra el mensaje a partir del certificado público de todos los
         * destinatarios. Si para alguno de ellos no se aporta certificado se
         * produce un error. Durante el proceso se comprueba que para todos los
         * destinatarios se aporta al vector de certificados, a través del
         * email. El cifrado se produce incluso si el mensaje ha sido firmado
         * previamente.
         * @param pVecCertificados <code>gva.ideas.Certificado[]</code> vector
         * de certificados, uno por cada destinatario del mensaje.
         * @return <code>true</code> si el proceso de cifrado se ha realizado
         * con éxito.
         * @exception gva.ideas.excepciones.ExcepcionSMIME se produce algún
         * error en el proceso de cifrado o al obtener los datos del certificado
         * y manejar el objeto. (código de error = 8, 11)
         * @see gva.ideas.Certificado
         */
        public boolean cifrar(Certificado[] pVecCertificados) throws ExcepcionSMIME {
                try {
                        boolean lBolComprobarCertificados = comprobarCertificados(pVecCertificados);
                        if (lBolComprobarCertificados) {
                                SMIMEEnvelopedGenerator lObjGenerador = new SMIMEEnvelopedGenerator();
                                for (int i = 0; i < pVecCertificados.length; i++) {
                                        Certificado lObjCert = pVecCertificados[i];
                                        if (lObjCert != null)
                                                lObjGenerador.addKeyTransRecipient(lObjCert.toX509());
                                }
                                MimeBodyPart lObjBodyPart = new MimeBodyPart();
                                if (aBolFirmado) {
                                        lObjBodyPart.setContent(aObjMsgSMIME.getContent(), aObjMsgSMIME.getContentType());
                                } else {
                                        Utilidades.insertarProveedorBouncy();
                                        lObjBodyPart.setContent(aObjMsgMIME.getContent(), aStrFormato);
                                }
                                MimeBodyPart lObjParteCifrada = lObjGenerador.generate(lObjBodyPart, "1.2.840.113549.3.7", "BC");
                                aObjMsgSMIME.setContent(lObjParteCifrada.getContent(), lObjParteCifrada.getContentType());
                        } else {
                                ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                                lObjExcepcion.setCodigoError(11);
                                lObjExcepcion.setDescripcionError("No se han encontrado certificados de cifrado para todos los destinatarios.");
                                throw lObjExcepcion;
                        }
                } catch(IOException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cifrar(Certificado)");
                        throw lObjExcepcion;
                } catch(NoSuchProviderException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cifrar(Certificado)");
                        throw lObjExcepcion;
                } catch(NoSuchAlgorithmException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cifrar(Certificado)");
                        throw lObjExcepcion;
                } catch(SMIMEException e) {
                        System.out.println(e.toString());
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cifrar(Certificado)");
                        throw lObjExcepcion;
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cifrar(Certificado)");
                        throw lObjExcepcion;
                } catch(ExcepcionCertificado e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(8);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al crear el objeto SMIME.");
                        lObjExcepcion.setDescripcionErrorNativo(e.getDescripcionErrorNativo() + " cifrar(Certificado)");
                        throw lObjExcepcion;
                }
                return true;
        }

        /**
         * Firma y cifra un mensaje primero se firma, y luego sobre el mensaje
         * firmado se aplica el cifrado. El mensaje queda preparado para ser
         * enviado a través del método <code>enviar()</code>.
         * @param pObjDispositivoPKI <code>gva.ideas.DispositivoPKI</code>
         * dispositivo que contiene la clave privada con la que se va a proceder
         * a firmar el mensaje.
         * @param pObjCertificado <code>gva.ideas.Certificado[]</code> Vector
         * de certificados, uno por cada destinatario del mensaje.
         * @return <code>true</code> si el proceso de firma y cifrado se ha
         * realizado con éxito.
         * @exception gva.ideas.excepciones.ExcepcionDispositivoPKI si se produce
         * algún error en el proceso de acceso al certificado de firma o a la
         * clave privada.
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error en el proceso de firma y cifrado o al obtener los datos de los
         * certificados y manejar el objeto. (código de error = 8, 11)
         * @see #firmar(DispositivoPKI pObjDispositivoPKI)
         * @see #cifrar(Certificado[] pObjCert)
         * @see #enviar()
         */
        public boolean firmarCifrar(DispositivoPKI pObjDispositivoPKI, Certificado[] pObjCertificado) throws ExcepcionDispositivoPKI, ExcepcionSMIME {
                firmar(pObjDispositivoPKI);
                aBolFirmado = true;
                cifrar(pObjCertificado);
                aBolFirmado = false;
                return true;
        }

        /**
         * Envía el mensaje previamente generado, con las distintas técnicas de
         * seguridad que se estimen oportunas (cifrado/firmado). Generará una
         * Excepción si se produce algún error durante el envío, normalmente debida
         * a un error en los datos de configuración proporcionados durante la
         * creación del objeto SMIME.
         * @return <code>true</code> si el mensaje ha sido enviado
         * @exception gva.ideas.excepciones.ExcepcionSMIME si se produce algún
         * error durante el envío del mensaje. (código de error = 7)
         * @see gva.ideas.excepciones.ExcepcionSMIME
         * @see gva.ideas.SMIME#setAsunto(String)
         * @see gva.ideas.SMIME#setMensaje(String)
         * @see gva.ideas.SMIME#addTO(String)
         * @see gva.ideas.SMIME#addCC(String)
         * @see gva.ideas.SMIME#addBCC(String)
         */
        public boolean enviar() throws ExcepcionSMIME {
                try {
                        aObjMsgSMIME.saveChanges();
                        Date lObjFechaEnvio = new Date();
                        aObjMsgSMIME.setSentDate(lObjFechaEnvio);
                        Transport.send(aObjMsgSMIME);
                } catch(MessagingException e) {
                        ExcepcionSMIME lObjExcepcion = new ExcepcionSMIME();
                        lObjExcepcion.setCodigoError(7);
                        lObjExcepcion.setDescripcionError("Se ha producido un error al enviar el mensaje, compruebe que la configuración es correcta.");
                        lObjExcepcion.setDescripcionErrorNativo(e.toString() + " enviar()");
                        throw lObjExcepcion;
                }
                return true;
        }

        private boolean comprobarCertificados(Certificado[] pObjCerts) throws MessagingException, ExcepcionCertificado {
                boolean lBolError = false;
                boolean lBolEncontrado = false;
                int i = 0, j = 0;
                Address[] lVecDirecciones = aObjMsgMIME.getAllRecipients();
                int lIntCerts = pObjCerts.length;
                int lIntDirecciones = lVecDirecciones.length;
                for (; !lBolError && i < lIntDirecciones; lBolError = !lBolEncontrado, i++) {
                        String lStrEmail = lVecDirecciones[i].toString();
                        lBolEncontrado = false;
                        for (j = 0; !lBolEncontrado && j < lIntCerts; j++) {
                                Certificado lObjCert = pObjCerts[j];
                                if (lObjCert != null) {
                                        String lStrMail = lObjCert.getEmail();
                                        if (lStrEmail.equals(lStrMail))
                                                lBolEncontrado = true;
                                }
                        }
                }
                return !lBolError;
        }

        private static class IDEASAuthenticator extends Authenticator {
                private String aStrCuenta;
                private String aStrPassword;

                IDEASAuthenticator() {
                }

                public void setCuenta(String pStrCuenta) {
                        aStrCuenta = pStrCuenta;
                }

                public void setPassword(String pStrPassword) {
                        aStrPassword = pStrPassword;
                }

                public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(aStrCuenta, aStrPassword);
                }
        }
}
