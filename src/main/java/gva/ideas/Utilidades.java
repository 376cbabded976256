package gva.ideas;

import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.util.Base64;

/**
* Clase para tareas comunes de operaciones de administración de formato
* DER y XML como conversión a Base64, ASCII y para el tratamiento de
* variables de entorno, propiedades, etcétera.
*/
public class Utilidades {

  /** 
  * Recibe una cadena de texto para guardar en un fichero de texto.
  * 
  * @param pStrRuta cadena con la ruta donde guardar el fichero de texto
  * @param pStrTexto cadena de texto para guardar en el fichero
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepcion producida a la hora de escribir la información
  */
  public static void generarLog(String pStrRuta, String pStrTexto) 
    throws  ExcepcionUtilidades {

    //Objeto fichero para guardar la informacion
    File lFichSalida = null;

    //Array de bytes para guardar el texto en formato bytes
    byte [] lBytesTexto = null;

    try {
      lFichSalida = new File (pStrRuta);
      // getBytes() uses the platform default charset, so the bytes written depend on the JVM's
      // locale settings.
      lBytesTexto = pStrTexto.getBytes();
      // FileOutputStream creates the file or truncates an existing one, so each call replaces the
      // whole log.
      try (FileOutputStream lObjCanalSalida = new FileOutputStream(lFichSalida)) {
        lObjCanalSalida.write(lBytesTexto);
      }
    } catch (IOException e) {
      // Error codes used by this class: 1 write, 2 read, 3 environment variable, 4 Base64, 5
      // properties, 6 DER.
      ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades ();
      lObjExcepcion.setCodigoError(1);
      lObjExcepcion.setDescripcionError("No se ha podido escribir la información a disco.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() + " generarLog(String, String)");
      throw lObjExcepcion;
    }
  }

  /** 
  * Devuelve verdadero si se trata de una DLL de acuerdo con una ruta
  * proporcionada.
  * 
  * @param pStrRuta ruta donde está situada la DLL
  * @return valor booleano verdadero en caso de ser una DLL
  */
  public static boolean esDLL(String pStrRuta) {

    // The match is case-sensitive: "x.DLL" returns false.
    boolean lBolRes = pStrRuta.endsWith(".dll");
    return lBolRes;
  }

  /** 
  * Devuelve verdadero si el fichero indicado ya existe.
  * 
  * @param pStrFichero nombre completo del fichero a validar
  * @return valor booleano verdadero en caso de existir el fichero
  */
  public static boolean ExisteFichero(String pStrFichero) {

    //Fichero para validar su existencia
    File lObjFichero = new File(pStrFichero);

    //Controlamos la existencia
    if (!lObjFichero.exists()) {
      return false;
    }

    return true;
  }

  /** 
  * Recibe una cadena de texto que es la ruta donde está situado un fichero
  * cargándolo en memoria a un vector de bytes.
  * 
  * @param pStrRuta cadena con la ruta donde está el fichero
  * @return vector con los datos del fichero
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepcion producida a la hora de la carga
  */
  public static byte[] cargarInformacion(String pStrRuta)
        throws ExcepcionUtilidades {

    //Array de bytes donde guardar la información
    byte [] lBytDatos = null;

    //Flujo para leer la información, que se libera también si falla la lectura
    try (RandomAccessFile lObjFile = new RandomAccessFile(pStrRuta, "r")) {

      //Guardamos la información
      lBytDatos = new byte[(int) lObjFile.length()];
      lObjFile.read(lBytDatos);
    } catch (IOException e) {
      ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades ();
      lObjExcepcion.setCodigoError(2);
      lObjExcepcion.setDescripcionError("No se ha podido leer la información de disco.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +
        " cargarInformacion(String)");
      throw lObjExcepcion;
    }

    return lBytDatos;
  }

  /** 
  * Recibe un array de bytes para guardar y la ruta donde guardar el fichero.
  * 
  * @param pStrRuta cadena con la ruta donde se guardará
  * @param pBytes array de bytes para guardar
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepcion producida a la hora de guardar
  */
  public static void guardarInformacion(String pStrRuta, byte[] pBytes)
        throws ExcepcionUtilidades {

    //Fichero para guardar la información, que se libera también si falla la escritura
    try (RandomAccessFile lObjSalida = new RandomAccessFile(pStrRuta, "rw")) {

      //Guardamos el vector a disco
      lObjSalida.write(pBytes,0, pBytes.length);

      //Se descarta lo que quedara de un fichero anterior más largo
      lObjSalida.setLength(pBytes.length);
    } catch (IOException e) {
      ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades ();
      lObjExcepcion.setCodigoError(1);
      lObjExcepcion.setDescripcionError("No se ha podido escribir la información a disco.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +
        " guardarInformacion(String, byte[])");
      throw lObjExcepcion;
    }

  }

  /** 
  * Recibe una cadena de texto que es el nombre de la variable de entorno
  * donde residirá la política XML/DER a cargar.
  * 
  * @param pStrVariable cadena con el nombre de la variable donde leer el nombre de la política
  * @return cadena con la ruta donde está una política
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepcion producida a la hora de cargar la información
  */
  public static String obtenerValorVariableEntorno(String pStrVariable)
        throws ExcepcionUtilidades{

    String lStrValor = "";
    Process proceso= null;

    //Hacemos una llamada al sistema para obtener las variables de entorno.
    //Para cada S.O. se hace de forma diferente

    try {
      Runtime runtime = Runtime.getRuntime();
      String OS = System.getProperty("os.name").toLowerCase();
      // "windows 9" matches the 95/98 family, which runs command.com; NT-based names run cmd.exe
      // instead.
      if (OS.indexOf("windows 9") > -1) {
         proceso = runtime.exec("command.com /c set");
      }
      else if (OS.indexOf("windows") > -1) {
          proceso = runtime.exec("cmd.exe /c set");
      }
      // Unix, Linux, macOS y el resto: env, que se busca en el PATH
      else {
          proceso = runtime.exec("env");
      }

      //lee los datos de la sallida estandar
      BufferedReader br = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
      String line;
      while( (line = br.readLine()) != null) {
        // Everything after the first '=' is the value, so values that contain '=' stay whole. Keys
        // are compared ignoring case, and the first match ends the scan.
        int idx = line.indexOf('=');
        // A line without '=' (the continuation of a multi-line value) is skipped.
        if (idx == -1) continue;
        String key = line.substring(0, idx);
        String value = line.substring(idx+1);
        if (key.equalsIgnoreCase(pStrVariable)){
          lStrValor = value;
          break;
        }
      }
      br.close();
      proceso.destroy();
      // A variable that is not defined, or defined with an empty value, is reported as failure
      // code 3, the same code as a read error.
      if (lStrValor.equalsIgnoreCase("")){
        ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades ();
        lObjExcepcion.setCodigoError(3);
        lObjExcepcion.setDescripcionError("No se ha podido leer la variable de entorno donde reside la "+
        		"política XML.");
        lObjExcepcion.setDescripcionErrorNativo("Resultado obtenido vacío" +
          "obtenerValorVariableEntorno(String)");
        throw lObjExcepcion;
      }
      
    } catch(IOException e) {
        ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades ();
        lObjExcepcion.setCodigoError(3);
        lObjExcepcion.setDescripcionError("No se ha podido leer la variable de entorno donde reside la "+
        		"política XML.");
        lObjExcepcion.setDescripcionErrorNativo(e.toString() +
          "obtenerValorVariableEntorno(String)");
      throw lObjExcepcion;
    }
    return lStrValor;

  }

  /** 
  * Recibe un vector con bytes a convertir en Base64.
  * 
  * @param pBytesOrigen array de bytes para convertir en base 64
  * @return cadena como resultado de la conversión a base 64
  */
  public static String BytestoBase64(byte [] pBytesOrigen) {

    //Instanciamos el codificador Base64
    Base64.Encoder lObjCodificador = Base64.getMimeEncoder();

    //Cadena resultado
    String lStrBase64 = new String("");

    //Codificamos los bytes en base 64
    lStrBase64 = lObjCodificador.encodeToString(pBytesOrigen);

    return lStrBase64;
  }

  /** 
  * Recibe una cadena de texto que es un equivalente en Base64 a convertir
  * a bytes.
  * 
  * @param pStrBase64 cadena de texto equivalente a la información en base 64
  * @return vector con los datos que sean la conversión de la cadena
  * @exception gva.ideas.excepciones.ExcepcionUtilidades  excepcion producida al leer una cadena en formato base 64
  */
  public static byte [] Base64toBytes(String pStrBase64) 
    throws ExcepcionUtilidades {
    
    //Instanciamos el decodificador
    Base64.Decoder lObjDecodificador = Base64.getMimeDecoder();
    
    //Vector de bytes resultado
    byte [] lBytDestino = null;

    try {
      // The MIME decoder accepts the line breaks that BytestoBase64 produces, so the two round-trip.
      lBytDestino = lObjDecodificador.decode(pStrBase64);
    } 
    catch (IllegalArgumentException e) { 
      ExcepcionUtilidades lObjExcepcion =  new ExcepcionUtilidades ();
      // No native description is set here, unlike the other error paths.
      lObjExcepcion.setCodigoError(4);
      lObjExcepcion.setDescripcionError("No se ha podido convertir a bytes el " + 
        "string indicado.");
      throw lObjExcepcion;
    }

    return lBytDestino;
  }


  /** 
  * Recibe una cadena de texto y el caracter separador a tratar en el split.
  * 
  * @param pStrToSplit cadena de texto a splitear
  * @param pStrSeparador cadena con el separado a tratar
  * @return vector con las cadenas resultado del split
  */
  public static Vector Split(String pStrToSplit, String pStrSeparador) {
    //Vector donde se guardarán los split
    Vector lVectorSplited = new Vector ();

    String lStrToSplit = new String ();
    lStrToSplit = pStrToSplit;

    //Controlamos el string inicial
    String lStrBuff = "";

    //Posicion del separador
    int 	lIntSeparador =-1;

    //Parametros para saber donde nos encontramos
    int lIntInicio = 0;

    //Nos recorremos haciendo split cada vez que encontremos un separador
    lIntSeparador = lStrToSplit.indexOf(pStrSeparador);
    // lIntInicio stays 0 because lStrToSplit is cut after each separator, so every piece starts at
    // index 0. Example with ",": "a,,b" gives [a, "", b], ",a" gives ["", a], and "a," gives only
    // [a] because an empty tail is not added.
    while (lIntSeparador > -1){
      lStrBuff = lStrToSplit.substring(lIntInicio, lIntSeparador);
      lVectorSplited.addElement(lStrBuff);
      lStrToSplit =
          lStrToSplit.substring(lIntSeparador +
                                pStrSeparador.length());
      lIntSeparador =
          lStrToSplit.indexOf(pStrSeparador);
    }
    if (lStrToSplit.length() > 0){
      lVectorSplited.addElement(lStrToSplit);
    }

    return lVectorSplited;

  }


/**
 * Recibe una cadena de texto y el caracter separador a tratar en el split.
 *
 * @param pStrToSplit cadena de texto a splitear
 * @param pStrSeparador cadena con el separado a tratar
 * @return array de cadenas resultado del split
 */
 public static String[] SplitToArray(String pStrToSplit, String pStrSeparador) {
   //Vector donde se guardarán los split
   Vector lVectorSplited = new Vector ();

   String lStrToSplit = new String ();
   lStrToSplit = pStrToSplit;

   //Controlamos el string inicial
   String lStrBuff = "";

   //Posicion del separador
   int 	lIntSeparador =-1;

   //Parametros para saber donde nos encontramos
   int lIntInicio = 0;

   //Nos recorremos haciendo split cada vez que encontremos un separador
   lIntSeparador = lStrToSplit.indexOf(pStrSeparador);
   // Same algorithm as Split: lIntInicio stays 0 because the remainder is cut each time, empty
   // inner pieces are kept and an empty tail is dropped.
   while (lIntSeparador > -1){
     lStrBuff = lStrToSplit.substring(lIntInicio, lIntSeparador);
     lVectorSplited.addElement(lStrBuff);
     lStrToSplit = lStrToSplit.substring(lIntSeparador + pStrSeparador.length());
     lIntSeparador = lStrToSplit.indexOf(pStrSeparador);
   }
   if (lStrToSplit.length() > 0){
     lVectorSplited.addElement(lStrToSplit);
   }

   String[] miArray = new String[lVectorSplited.size()];

   for (int i = 0;lVectorSplited.size() > i;++i) {
     miArray[i] = new String((String)lVectorSplited.elementAt(i));

   }

   return miArray;
 }




  /** 
  * Recibe una cadena de texto con el nombre de la propiedad a leer.
  * 
  * @param pStrPropiedad cadena con el nombre de la propiedad a leer
  * @return cadena con el contenido de la propiedad
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepcion producida al cargar la información
  */
  public static String obtenerValorPropiedad(String pStrPropiedad) 
    throws  ExcepcionUtilidades{

    //Propiedad a retornar
    String lStrRes = "";

    //Fichero de perfil
    Properties lObjPropiedades ;

    try{
      // The relative name resolves inside the gva/ideas package. If the resource is absent the
      // stream is null, load fails, and the catch turns that into code 5.
      InputStream lObjInput = Utilidades.class.getResourceAsStream ("Ideas.properties");

      lObjPropiedades = new Properties();
      lObjPropiedades.load(lObjInput);
      lObjInput.close();

      //Obtenemos el valor de la propiedad
      lStrRes = lObjPropiedades.getProperty(pStrPropiedad);

    } catch(Exception e) {
      ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades ();
      lObjExcepcion.setCodigoError(5);
      lObjExcepcion.setDescripcionError("No se ha podido leer la información " +
       "del fichero de propiedades.");
      throw lObjExcepcion;
    }
    return lStrRes;
  }

  /** 
  * Recibe una cadena de texto con el DistinguedName a invertir.
  * 
  * @param pStrDN DN a invertir para formato NSS
  * @return cadena con el invertido para formato de NSS
  */
  public static String invertirDN(String pStrDN) {

    //DN para retornar
    String lStrDN = "";
    // Spaces after commas stay on the pieces. "CN=x,O=y,C=z" gives "C=z, O=y, CN=x", but "CN=x,
    // O=y" gives " O=y, CN=x".
    String lStrSplit[] = SplitToArray(pStrDN, ",");
    for(int i = lStrSplit.length;i > 0; i--) {
      lStrDN += lStrSplit[i-1];
      if (i != 1) {
        lStrDN += ", ";
      }
    }
    return lStrDN;
  }

  /** 
  * Recibe un array de bytes con la información en formato unicode.
  * 
  * @param pBytUnicode array de bytes con la información en formato unicode
  * @return array de bytes convertida a formato normal
  */
  public static byte[] fromUnicode(byte[] pBytUnicode){

    //Array de bytes para guardar y retornar la informacion
    byte[] lBytNormal = new byte[pBytUnicode.length/2];
    
    //Copiamos byte a byte
    //Los saltamos de 2 en 2 (unicode en java son dos bytes)
    for (int i = 0;i < lBytNormal.length; i++){
      // Keeps the even-index bytes, which are the low bytes of UTF-16LE text.
      // {0x41,0x00,0x42,0x00} gives {0x41,0x42}; with an odd length the last byte is dropped.
      lBytNormal[i] = pBytUnicode[i*2];
    }
    
    return lBytNormal;
  }

  /** 
  * Recibe un array de bytes con la información en formato normal.
  * 
  * @param pBytNormal array de bytes con la información en formato normal
  * @return array de bytes convertida a formato unicode
  */
  public static byte[] toUnicode(byte[] pBytNormal){

    //Array de bytes para guardar y retornar la informacion
    byte[] lBytUnicode = new byte[pBytNormal.length*2];
    // Inverse of fromUnicode: each byte is followed by a zero byte, so 3 bytes become 6. This
    // keeps only single-byte values, with a zero high byte.
    for (int j = 0; j < pBytNormal.length; j++){
      lBytUnicode[j*2] = pBytNormal[j];
      lBytUnicode[j*2+1] = 0;
    }
    
    return lBytUnicode;
  }

  /** 
  * Recibe una cadena de texto que tiene la información en base 64 a guardar
  * en disco.
  * 
  * @param pStrRuta cadena con la ruta donde guardar la información
  * @param pStrDatosBase64 cadena de texto con la información a guardar en formato base 64
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepción producida al guardar la información
  */
  public static void guardarInformacionBase64(String pStrRuta, 
      String pStrDatosBase64) 
    throws ExcepcionUtilidades {

    byte [] lBytRes = null;

    //Convertimos a bytes
    lBytRes = Base64toBytes(pStrDatosBase64);

    //Llamamos al metodo que guarda la informacion en formato byte
    guardarInformacion(pStrRuta, lBytRes);
  }

  /** 
  * Recibe una cadena de texto con la ruta donde se encuentra la información.
  * 
  * @param pStrRuta cadena con la ruta donde se encuentra la información
  * @return cadena con la información del fichero en base 64
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepción producida al cargar la información
  */
  public static String cargarInformacionBase64(String pStrRuta) 
    throws ExcepcionUtilidades {

    //Array de bytes con el contenido del fichero
    byte[] lBytB64;

    //Cadena conteniedo la información del fichero en base64
    String lStrDatosB64 = null;
    
    try {
      //Cargamos el archivo a un byte []
      lBytB64 = cargarInformacion(pStrRuta);

      //Obtenemos la cadena en base 64
      lStrDatosB64 = BytestoBase64(lBytB64);
    } catch (Exception e) {
      // Any failure, including the ExcepcionUtilidades from cargarInformacion, is rewrapped as
      // code 2, and the inner exception's toString goes into the native description.
      ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades ();
      lObjExcepcion.setCodigoError(2);
      lObjExcepcion.setDescripcionError("No se ha podido leer la información de disco.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() +
        " cargarInformacionBase64(String)");
      throw lObjExcepcion;
    }

    return lStrDatosB64;
  }

  /** 
  * Recibe un vector con bytes a convertir en formato cadena.
  * 
  * @param pBytesOrigen array de bytes para convertir a cadena
  * @return cadena conteniedo la información obtenida del vector de bytes
  */
  public static String BytestoString(byte[] pBytesOrigen) {

    // Decodes with the platform default charset, matching generarLog's getBytes().
    String lStrResultado = new String (pBytesOrigen);
    
    return lStrResultado;
  }


  /**
   * Devuelve si existe un proveedor criptográfico determinado
   * en el sistema.
   *  
   * @param pStrIdentificadorProveedor Nombre del proveedor criptográfico
   * @return Cierto si el proveedor está instalado
   */
  public static boolean existeProveedorCriptografico (String pStrIdentificadorProveedor){
  	boolean lBolExiste =false;
  	// Comprobamos si existe el proveedor
  	Provider[] lObjProveedores = Security.getProviders();
  	
  	for(int i=0; i < lObjProveedores.length;i++) {
  		// The name match ignores case, and the loop checks every provider without stopping early.
  		if (lObjProveedores[i].getName().equalsIgnoreCase(pStrIdentificadorProveedor)) {
  			lBolExiste =true;
  		}  	
  	}
  	return lBolExiste;
  }

  /**
   * Inserta el proveedor BouncyCastle en el sistema si no está ya instalado.
   */
  public static void insertarProveedorBouncy () {
  	// "BC" is the name BouncyCastleProvider registers under. The check avoids adding a second
  	// instance, and addProvider appends it at the lowest priority.
  	if (!existeProveedorCriptografico("BC")) {
  		Security.addProvider(new BouncyCastleProvider());
  	}
  }

  /**
  * Convierte a objeto DER los datos indicados.
  * 
  * @param pBytDER Datos en formato DER en array de bytes
  * @return Objeto DER leído de los datos
  * @exception gva.ideas.excepciones.ExcepcionUtilidades excepcion producida al leer el formato DER
  */
  protected static DERObject toDER(byte[] pBytDER) 
  	throws ExcepcionUtilidades {

  	try {
      //ASN1 Input (DER)
      ByteArrayInputStream lObjIn = new ByteArrayInputStream(pBytDER);
      DERObject lObjRes = null;

      //Convertimos el objeto  
      ASN1InputStream lObjDerIn = new ASN1InputStream(lObjIn);
      // Only the first ASN.1 object is read; any bytes after it are ignored, and an empty array
      // gives null rather than an exception.
      lObjRes = lObjDerIn.readObject();
      return lObjRes;
    }
    catch(IOException e) {
      ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades();
      lObjExcepcion.setCodigoError(6);
      lObjExcepcion.setDescripcionError("Se ha producido un error en el tratamiento del objeto DER.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() + " fromDER(Object)");
      throw lObjExcepcion;
    }
  }

  /**
   * Convierte a formato DER el objeto indicado.
   *
   * @param pObjObjeto Objeto a convertir a formato DER
   * @return Array de bytes con el contenido en formato DER
   * @exception gva.ideas.excepciones.ExcepcionUtilidades excepcion producida al convertir a formato DER
   */
  protected static byte[] fromDER(Object pObjObjeto)
    throws ExcepcionUtilidades {

    try {
      //ASN1 Output (DER)
      ByteArrayOutputStream lObjOut = new ByteArrayOutputStream();
      DEROutputStream lObjDerOut = new DEROutputStream(lObjOut);

      //Pasamos el objeto a DER sin codificar en base 64
      lObjDerOut.writeObject(pObjObjeto);

  	  //Liberamos el flujo
      lObjDerOut.close();
      return lObjOut.toByteArray();
    }
    catch(IOException e) {
      ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades();
      lObjExcepcion.setCodigoError(6);
      lObjExcepcion.setDescripcionError("Se ha producido un error en el tratamiento del objeto DER.");
      lObjExcepcion.setDescripcionErrorNativo(e.toString() + " toDER(Object)");
      throw lObjExcepcion;
    }
  }


}
