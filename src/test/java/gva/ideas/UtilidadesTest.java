/*
 * Checks Utilidades helpers on their own: Base64 coding, reading and writing files under the Pki
 * directory, string splitting, DN inversion, two-byte little-endian text conversion, environment
 * and property lookup and the BouncyCastle provider. Codes 1 to 4 stand for a failed write, a
 * missing file, a missing variable and bad Base64.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionUtilidades;

import java.util.List;

import org.junit.Test;

public class UtilidadesTest {

  @Test
  public void base64ConSaltosDeLinea() throws Exception {
    // 200 bytes give a Base64 string long enough to be wrapped, which the newline check relies on.
    byte[] lBytDatos = new byte[200];
    for (int i = 0; i < lBytDatos.length; i++) {
      lBytDatos[i] = (byte) i;
    }
    String lStrBase64 = Utilidades.BytestoBase64(lBytDatos);
    assertTrue(lStrBase64.contains("\n"));
    assertArrayEquals(lBytDatos, Utilidades.Base64toBytes(lStrBase64));
    // A character after the padding makes decoding fail with code 4.
    assertEquals(4, assertThrows(ExcepcionUtilidades.class, () -> Utilidades.Base64toBytes("QUJD=x")).getCodigoError());
  }

  @Test
  public void ficherosEnBytesBase64YLog() throws Exception {
    Utilidades.guardarInformacion(Pki.ruta("util.bin"), Pki.DATOS);
    assertTrue(Utilidades.ExisteFichero(Pki.ruta("util.bin")));
    assertArrayEquals(Pki.DATOS, Utilidades.cargarInformacion(Pki.ruta("util.bin")));
    String lStrBase64 = Utilidades.cargarInformacionBase64(Pki.ruta("util.bin"));
    Utilidades.guardarInformacionBase64(Pki.ruta("util2.bin"), lStrBase64);
    assertArrayEquals(Pki.DATOS, Utilidades.cargarInformacion(Pki.ruta("util2.bin")));
    // Sobre un fichero más largo no queda nada del anterior
    Utilidades.guardarInformacion(Pki.ruta("util2.bin"), "corto".getBytes());
    assertArrayEquals("corto".getBytes(), Utilidades.cargarInformacion(Pki.ruta("util2.bin")));
    Utilidades.generarLog(Pki.ruta("util.log"), "traza");
    // generarLog writes the text with no added newline or prefix, as the exact comparison shows.
    assertEquals("traza", Utilidades.BytestoString(Utilidades.cargarInformacion(Pki.ruta("util.log"))));

    assertFalse(Utilidades.ExisteFichero(Pki.ruta("no-existe")));
    assertEquals(2, assertThrows(ExcepcionUtilidades.class,
        () -> Utilidades.cargarInformacion(Pki.ruta("no-existe"))).getCodigoError());
    assertEquals(2, assertThrows(ExcepcionUtilidades.class,
        () -> Utilidades.cargarInformacionBase64(Pki.ruta("no-existe"))).getCodigoError());
    assertEquals(1, assertThrows(ExcepcionUtilidades.class,
        () -> Utilidades.guardarInformacion(Pki.ruta("no-existe/x"), Pki.DATOS)).getCodigoError());
  }

  @Test
  public void cadenasYDN() {
    // Empty fields between separators are kept.
    assertEquals(List.of("a", "", "b"), Utilidades.Split("a,,b", ","));
    // A trailing separator gives no empty last element in the array form.
    assertArrayEquals(new String[] {"Juan", "Garcia", "Lopez"}, Utilidades.SplitToArray("Juan|Garcia|Lopez|", "|"));
    // The components are reversed and joined again with a comma and a space.
    assertEquals("C=ES, O=GVA, CN=x", Utilidades.invertirDN("CN=x,O=GVA,C=ES"));
    byte[] lBytUnicode = Utilidades.toUnicode("AB".getBytes());
    assertArrayEquals(new byte[] {0x41, 0, 0x42, 0}, lBytUnicode);
    assertArrayEquals("AB".getBytes(), Utilidades.fromUnicode(lBytUnicode));
    assertTrue(Utilidades.esDLL("tarjeta.dll"));
    assertFalse(Utilidades.esDLL("usuario.p12"));
  }

  @Test
  public void entornoPropiedadesYProveedor() throws Exception {
    assertEquals(System.getenv("PATH"), Utilidades.obtenerValorVariableEntorno("PATH"));
    assertEquals(3, assertThrows(ExcepcionUtilidades.class,
        () -> Utilidades.obtenerValorVariableEntorno("NO_EXISTE_EN_EL_ENTORNO")).getCodigoError());
    String lStrSistema = System.getProperty("os.name");
    try {
      System.setProperty("os.name", "Mac OS X");
      // The PATH lookup must still work under a different operating system name; the old value is
      // restored so later tests see the real one.
      assertEquals(System.getenv("PATH"), Utilidades.obtenerValorVariableEntorno("PATH"));
    } finally {
      System.setProperty("os.name", lStrSistema);
    }
    // The property must resolve to SHA1withRSA.
    assertEquals("SHA1withRSA", Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA"));
    Utilidades.insertarProveedorBouncy();
    // The lowercase name "bc" is found once the provider is inserted.
    assertTrue(Utilidades.existeProveedorCriptografico("bc"));
    assertFalse(Utilidades.existeProveedorCriptografico("NoExiste"));
  }
}
