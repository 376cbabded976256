import gva.ideas.DatoPKI;
import gva.ideas.DispositivoPKI;
import gva.ideas.MensajeCifrado;
import gva.ideas.MensajeFirmado;
import gva.ideas.excepciones.ExcepcionPKI;

/**
 * Ejemplo de uso de la librería: abre un .p12, firma los datos de un fichero, guarda el mensaje
 * firmado en XML, lo vuelve a cargar y lo verifica, y cifra y descifra los datos para el mismo
 * certificado.
 * Uso: java -cp ... examples/Ejemplo.java fichero.p12 clave fichero-de-datos
 */
public class Ejemplo {

  public static void main(String[] args) throws Exception {
    try {
      DispositivoPKI lObjDispositivo = new DispositivoPKI(args[0], args[1]);
      System.out.println("Titular: " + lObjDispositivo.getCert().getDN());

      DatoPKI lObjDato = new DatoPKI(args[2]);
      MensajeFirmado lObjFirmado = lObjDato.componerMensajeFirmado(lObjDispositivo);
      lObjFirmado.guardarXML("mensaje-firmado.xml");
      System.out.println("Mensaje firmado guardado en mensaje-firmado.xml");

      MensajeFirmado lObjCargado = new MensajeFirmado();
      lObjCargado.cargarDeXML("mensaje-firmado.xml");
      System.out.println("Firma verificada: " + lObjCargado.comprobarIntegridadFirma());

      MensajeCifrado lObjCifrado = lObjDato.componerMensajeCifrado(lObjDispositivo.getCert());
      byte[] lBytDescifrados = lObjCifrado.descifrar(lObjDispositivo);
      System.out.println("Cifrado y descifrado: " + lBytDescifrados.length + " bytes, iguales a los originales: "
          + java.util.Arrays.equals(lBytDescifrados, lObjDato.getDatoPKI()));
      lObjDispositivo.cerrar();
    } catch (ExcepcionPKI e) {
      System.out.println("Error " + e.getCodigoError() + ": " + e.getDescripcionError() + " " + e.getDescripcionErrorNativo());
      System.exit(1);
    }
  }
}
