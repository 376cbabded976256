package gva.ideas;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Material de claves que genera src/test/pki/generar.sh en target/pki antes de las pruebas.
 */
public class Pki {

  public static final String DIR = "target/pki/";
  public static final String CLAVE = "clave";
  public static final byte[] DATOS = "Datos de prueba para firmar".getBytes();

  public static String ruta(String pStrNombre) {
    return DIR + pStrNombre;
  }

  public static Certificado cert(String pStrNombre) throws Exception {
    return new Certificado(ruta(pStrNombre + ".der"));
  }

  /** El certificado tal como lo da la factoría X.509 del JDK, no la de BouncyCastle. */
  public static Certificado certJDK(String pStrNombre) throws Exception {
    try (FileInputStream lObjEntrada = new FileInputStream(ruta(pStrNombre + ".der"))) {
      return new Certificado((X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(lObjEntrada));
    }
  }

  public static DispositivoPKI p12(String pStrNombre) throws Exception {
    return new DispositivoPKI(ruta(pStrNombre + ".p12"), CLAVE);
  }

  /** Copia un fichero del material a un temporal con la extensión dada (las pruebas que lo reescriben). */
  public static String copia(String pStrNombre, String pStrExtension) throws Exception {
    File lObjCopia = File.createTempFile("pki", pStrExtension, new File(DIR));
    lObjCopia.deleteOnExit();
    Files.copy(new File(ruta(pStrNombre)).toPath(), lObjCopia.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return lObjCopia.getPath();
  }

  /** Ejecuta un programa (openssl) y falla si no termina bien. */
  public static void ejecutar(String... pStrOrden) throws Exception {
    Process lObjProceso = new ProcessBuilder(pStrOrden).directory(new File(DIR)).inheritIO().start();
    if (lObjProceso.waitFor() != 0) {
      throw new IllegalStateException("Falló: " + String.join(" ", pStrOrden));
    }
  }
}
