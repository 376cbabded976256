package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionDirectorio;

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
    assertEquals(lObjUsuario.toX509(), lObjDirectorio.buscarPorDN_SN(lObjUsuario.getDN(), "1001").toX509());
    assertEquals(2, assertThrows(ExcepcionDirectorio.class,
        () -> lObjDirectorio.buscarPorDN_SN(lObjUsuario.getDN(), "9999")).getCodigoError());
    assertTrue(lObjDirectorio.existeCert(lObjUsuario));
    assertFalse(lObjDirectorio.existeCert(Pki.cert("tsa")));

    assertEquals(Pki.cert("ca").toX509(), lObjDirectorio.getCACert(lObjUsuario).toX509());
    assertTrue(lObjDirectorio.getCRL(lObjUsuario.getCADN()).contieneCert(Pki.cert("revocado")));
    Vector lObjCRLs = lObjDirectorio.getCRLs(lObjUsuario.getCADN());
    assertEquals(1, lObjCRLs.size());
    assertEquals(lObjUsuario.getCADN(), ((CRL) lObjCRLs.get(0)).getDNEmisor());
  }

  @Test
  public void direccionDada() throws Exception {
    assertTrue(new Directorio("127.0.0.1:" + Servicios.PUERTO_LDAP).existeCert(Pki.cert("usuario")));
    assertEquals(5, assertThrows(ExcepcionDirectorio.class, () -> new Directorio("politica.xml")).getCodigoError());
    assertEquals(1, assertThrows(ExcepcionDirectorio.class, () -> new Directorio("127.0.0.1:1")).getCodigoError());
  }
}
