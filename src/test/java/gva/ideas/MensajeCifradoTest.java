/*
 * Saves an encrypted message as XML, then reloads it both from the file and from getBytes. Each
 * copy must keep the ciphertext, session key and random data, and still decrypt to the original.
 */
package gva.ideas;

import static org.junit.Assert.*;

import org.junit.Test;

public class MensajeCifradoTest {

  @Test
  public void guardaCargaYDescifra() throws Exception {
    MensajeCifrado lObjMensaje = new DatoPKI(Pki.DATOS).componerMensajeCifrado(Pki.cert("usuario"));
    lObjMensaje.guardarXML(Pki.ruta("cifrado.xml"));

    MensajeCifrado lObjDesdeFichero = new MensajeCifrado(Pki.ruta("cifrado.xml"));
    MensajeCifrado lObjDesdeBytes = new MensajeCifrado(lObjMensaje.getBytes());
    for (MensajeCifrado lObjCargado : new MensajeCifrado[] {lObjDesdeFichero, lObjDesdeBytes}) {
      assertArrayEquals(lObjMensaje.getDatosCifrados(), lObjCargado.getDatosCifrados());
      // getDatosEncriptados must return the same bytes as getDatosCifrados.
      assertArrayEquals(lObjMensaje.getDatosEncriptados(), lObjCargado.getDatosCifrados());
      assertArrayEquals(lObjMensaje.getLlaveSesion(), lObjCargado.getLlaveSesion());
      assertArrayEquals(lObjMensaje.getRandomData(), lObjCargado.getRandomData());
      assertArrayEquals(Pki.DATOS, lObjCargado.descifrar(Pki.p12("usuario")));
    }
  }
}
