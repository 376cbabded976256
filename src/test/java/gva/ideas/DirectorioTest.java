/*
 * Tests Directorio against the LDAP service that Servicios.arrancar starts before the class runs.
 * It covers lookups by DN and by DN plus serial, existence checks, CA certificate and CRL
 * retrieval, and address parsing. Code 2 is expected whenever the searched entry or attribute is
 * missing, while a server that has gone away must raise an exception instead of reporting absence.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionDirectorio;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class DirectorioTest {

  @BeforeClass
  public static void arrancar() throws Exception {
    Servicios.arrancar();
  }

  @Test
  public void buscaCertificadosYCRLs() throws Exception {
    Directorio lObjDirectorio = new Directorio();
    Certificado lObjUsuario = Pki.cert("usuario");

    Vector lObjCerts = lObjDirectorio.buscarPorDN(lObjUsuario.getDN());
    assertEquals(1, lObjCerts.size());
    assertEquals(lObjUsuario.toX509(), ((Certificado) lObjCerts.get(0)).toX509());
    // Serial 1001 is the user certificate's serial, so this lookup succeeds; 9999 matches nothing
    // and gives code 2.
    assertEquals(lObjUsuario.toX509(), lObjDirectorio.buscarPorDN_SN(lObjUsuario.getDN(), "1001").toX509());
    assertEquals(2, assertThrows(ExcepcionDirectorio.class,
        () -> lObjDirectorio.buscarPorDN_SN(lObjUsuario.getDN(), "9999")).getCodigoError());
    assertTrue(lObjDirectorio.existeCert(lObjUsuario));
    assertFalse(lObjDirectorio.existeCert(Pki.cert("tsa")));
    // A lower-cased DN still finds exactly one entry.
    assertEquals(1, lObjDirectorio.buscarPorDN(lObjUsuario.getDN().toLowerCase()).size());
    // Una entrada sin userCertificate, con un DN sin CN
    assertEquals(2, assertThrows(ExcepcionDirectorio.class,
        () -> lObjDirectorio.buscarPorDN("OU=Ciudadanos, O=Generalitat, C=ES")).getCodigoError());
    // El emisor del autofirmado es la entrada del titular, que no tiene cACertificate
    assertEquals(2, assertThrows(ExcepcionDirectorio.class,
        () -> lObjDirectorio.getCACert(Pki.cert("autofirmado"))).getCodigoError());

    // The CA certificate is found from the user certificate's issuer. The CRL stored for that
    // issuer DN lists the revoked certificate.
    assertEquals(Pki.cert("ca").toX509(), lObjDirectorio.getCACert(lObjUsuario).toX509());
    assertTrue(lObjDirectorio.getCRL(lObjUsuario.getCADN()).contieneCert(Pki.cert("revocado")));
    Vector lObjCRLs = lObjDirectorio.getCRLs(lObjUsuario.getCADN());
    assertEquals(1, lObjCRLs.size());
    assertEquals(lObjUsuario.getCADN(), ((CRL) lObjCRLs.get(0)).getDNEmisor());
  }

  @Test
  public void direccionDada() throws Exception {
    assertTrue(new Directorio("127.0.0.1:" + Servicios.PUERTO_LDAP).existeCert(Pki.cert("usuario")));
    // An address that is not host:port gives code 5. A port with nothing listening gives code 1,
    // already at construction.
    assertEquals(5, assertThrows(ExcepcionDirectorio.class, () -> new Directorio("politica.xml")).getCodigoError());
    assertEquals(1, assertThrows(ExcepcionDirectorio.class, () -> new Directorio("127.0.0.1:1")).getCodigoError());
  }

  @Test
  public void directorioQueDejaDeResponder() throws Exception {
    InMemoryDirectoryServerConfig lObjConfig = new InMemoryDirectoryServerConfig("C=ES");
    // Port 0 lets the system choose a free port, which is read back later with getListenPort.
    lObjConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer lObjServidor = new InMemoryDirectoryServer(lObjConfig);
    lObjServidor.startListening();
    Directorio lObjDirectorio = new Directorio("127.0.0.1:" + lObjServidor.getListenPort());
    // The server stops after the Directorio is built, so construction succeeds but the later
    // search meets a closed server.
    lObjServidor.shutDown(true);
    // Un fallo del directorio no es un certificado ausente
    assertThrows(ExcepcionDirectorio.class, () -> lObjDirectorio.existeCert(Pki.cert("usuario")));
  }
}
