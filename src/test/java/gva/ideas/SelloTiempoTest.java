package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionSelloTiempo;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelloTiempoTest {

  @BeforeClass
  public static void arrancar() throws Exception {
    Servicios.arrancar();
  }

  @Test
  public void sellaEnLaTSAPorDefectoYSeExportaYCarga() throws Exception {
    DatoPKI lObjDato = new DatoPKI(Pki.DATOS);
    SelloTiempo lObjSello = lObjDato.sellar();
    assertTrue(lObjDato.validarSelloTiempo(lObjSello));
    assertFalse(new DatoPKI("otros".getBytes()).validarSelloTiempo(lObjSello));
    assertTrue(lObjSello.getTiempo(), lObjSello.getTiempo().matches("\\d{14}.*"));
    assertEquals(Pki.cert("tsa").toX509(), lObjSello.getCertificadoTSA().toX509());

    lObjSello.guardar(Pki.ruta("sello.der"));
    SelloTiempo lObjDesdeFichero = new SelloTiempo(Pki.ruta("sello.der"));
    SelloTiempo lObjDesdeBytes = new SelloTiempo(lObjSello.toDER());
    for (SelloTiempo lObjCargado : new SelloTiempo[] {lObjDesdeFichero, lObjDesdeBytes}) {
      assertEquals(lObjSello.getTiempo(), lObjCargado.getTiempo());
      assertTrue(lObjCargado.validar(Pki.DATOS));
    }
  }

  @Test
  public void sellaEnUnaURLDada() throws Exception {
    SelloTiempo lObjSello = new SelloTiempo();
    lObjSello.sellar(Pki.DATOS, "127.0.0.1:" + Servicios.PUERTO_TSA);
    assertTrue(lObjSello.validar(Pki.DATOS));
    assertTrue(new DatoPKI(Pki.DATOS).sellar("http://127.0.0.1:" + Servicios.PUERTO_TSA).validar(Pki.DATOS));
  }

  @Test
  public void sinCargarOSinTSA() {
    assertEquals(5, assertThrows(ExcepcionSelloTiempo.class, () -> new SelloTiempo().toDER()).getCodigoError());
    assertEquals(5, assertThrows(ExcepcionSelloTiempo.class, () -> new SelloTiempo().getCertificadoTSA()).getCodigoError());
    assertEquals(6, assertThrows(ExcepcionSelloTiempo.class,
        () -> new SelloTiempo().sellar(Pki.DATOS, "127.0.0.1:1")).getCodigoError());
    assertEquals(2, assertThrows(ExcepcionSelloTiempo.class,
        () -> new SelloTiempo(Pki.ruta("no-existe.der"))).getCodigoError());
  }
}
