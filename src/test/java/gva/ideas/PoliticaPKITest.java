/*
 * Checks that both PoliticaPKI constructors, with or without a policy file name, throw
 * ExcepcionPoliticaPKI with error code 0 and a description saying the feature is not available.
 */
package gva.ideas;

import static org.junit.Assert.*;

import gva.ideas.excepciones.ExcepcionPoliticaPKI;

import org.junit.Test;

public class PoliticaPKITest {

  @Test
  public void noDisponibleEnEstaVersion() {
    for (ExcepcionPoliticaPKI lObjExcepcion : new ExcepcionPoliticaPKI[] {
        assertThrows(ExcepcionPoliticaPKI.class, () -> new PoliticaPKI()),
        assertThrows(ExcepcionPoliticaPKI.class, () -> new PoliticaPKI("politica.xml"))}) {
      assertEquals(0, lObjExcepcion.getCodigoError());
      assertTrue(lObjExcepcion.getDescripcionError().contains("no está disponible"));
    }
  }
}
