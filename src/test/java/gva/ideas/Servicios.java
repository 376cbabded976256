package gva.ideas;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Los servicios de las pruebas en las direcciones de la configuración de pruebas (127.0.0.1):
 * el directorio LDAP (servidor en memoria de UnboundID), el respondedor OCSP (openssl ocsp) y la
 * TSA (stubs/tsa). Se arrancan una vez por JVM y se paran al salir de ella.
 */
public class Servicios {

  public static final int PUERTO_LDAP = 3389;
  public static final int PUERTO_OCSP = 8888;
  public static final int PUERTO_TSA = 3180;

  private static InMemoryDirectoryServer gObjLDAP;
  private static Process gObjOCSP;
  private static Process gObjTSA;

  public static synchronized void arrancar() throws Exception {
    if (gObjLDAP != null) {
      return;
    }
    InMemoryDirectoryServerConfig lObjConfig = new InMemoryDirectoryServerConfig("C=ES");
    lObjConfig.setSchema(null);
    lObjConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getLoopbackAddress(), PUERTO_LDAP, null));
    gObjLDAP = new InMemoryDirectoryServer(lObjConfig);
    gObjLDAP.add("C=ES", new Attribute("objectClass", "country"));
    gObjLDAP.add("O=Generalitat, C=ES", new Attribute("objectClass", "organization"));
    for (String lStrOU : new String[] {"PKI", "Ciudadanos", "Aplicaciones"}) {
      gObjLDAP.add("OU=" + lStrOU + ", O=Generalitat, C=ES", new Attribute("objectClass", "organizationalUnit"));
    }
    Certificado lObjCA = Pki.cert("ca");
    gObjLDAP.add(lObjCA.getDN(), new Attribute("objectClass", "certificationAuthority"),
        new Attribute("cACertificate;binary", lObjCA.toDER()),
        new Attribute("certificateRevocationList;binary", Utilidades.cargarInformacion(Pki.ruta("ca.crl"))));
    for (String lStrTitular : new String[] {"usuario", "aplicacion", "revocado", "caducado"}) {
      Certificado lObjCert = Pki.cert(lStrTitular);
      gObjLDAP.add(lObjCert.getDN(), new Attribute("objectClass", "inetOrgPerson"),
          new Attribute("userCertificate;binary", lObjCert.toDER()));
    }
    gObjLDAP.startListening();

    arrancarOCSP();
    String lStrJava = System.getProperty("java.home") + "/bin/java";
    gObjTSA = new ProcessBuilder(lStrJava, "stubs/tsa/ServidorTSA.java", "" + PUERTO_TSA, Pki.ruta("ca.cnf"))
        .redirectErrorStream(true).redirectOutput(new File(Pki.ruta("tsa.log"))).start();
    esperar(PUERTO_TSA);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      gObjLDAP.shutDown(true);
      pararOCSP();
      gObjTSA.destroy();
    }));
  }

  public static synchronized void arrancarOCSP() throws Exception {
    gObjOCSP = arrancarOCSP(PUERTO_OCSP, "ca");
  }

  /** Un respondedor openssl ocsp en el puerto dado que firma con el certificado y la clave indicados. */
  public static Process arrancarOCSP(int pIntPuerto, String pStrFirmante) throws Exception {
    String lStrLog = Pki.ruta("ocsp" + pIntPuerto + ".log");
    Process lObjOCSP = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", "" + pIntPuerto,
        "-rsigner", pStrFirmante + ".pem", "-rkey", pStrFirmante + ".key", "-CA", "ca.pem")
        .directory(new File(Pki.DIR)).redirectErrorStream(true).redirectOutput(new File(lStrLog)).start();
    // Una conexión sin petición deja a openssl ocsp en un bucle: se espera a que diga que escucha
    for (int i = 0; i < 300 && !Files.readString(Path.of(lStrLog)).contains("waiting"); i++) {
      Thread.sleep(100);
    }
    return lObjOCSP;
  }

  public static synchronized void pararOCSP() {
    if (gObjOCSP != null) {
      gObjOCSP.destroy();
      try {
        gObjOCSP.waitFor();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      gObjOCSP = null;
    }
  }

  /** Espera, como mucho 30 segundos, a que el puerto acepte conexiones. */
  private static void esperar(int pIntPuerto) throws Exception {
    for (int i = 0; i < 300; i++) {
      try (Socket lObjSocket = new Socket("127.0.0.1", pIntPuerto)) {
        return;
      } catch (java.io.IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("El servicio del puerto " + pIntPuerto + " no arranca");
  }
}
