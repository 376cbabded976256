/*
 * Every constructor and method here throws an ExcepcionPoliticaPKI with error code 0 and the same
 * "not available in this version of the API" description, so the class keeps no state and hands
 * back no value. Because both constructors throw, a new PoliticaPKI is never produced, and any
 * caller only ever sees the exception.
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionPoliticaPKI;

public class PoliticaPKI {

	  /**
	   * The path argument is never read; the exception is built and thrown before anything else
	   * runs, so a null or missing path gives the same result.
	   */
	  public PoliticaPKI(String pStrRutaPolitica) throws ExcepcionPoliticaPKI {
		  
		  ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
          lObjExcepcion.setCodigoError(0);
          lObjExcepcion.setDescripcionError(
                  "Esta funcionalidad no está disponible en esta versión del API.");
          throw lObjExcepcion;
          
	  }
	  
	  /**
	   * Behaves exactly like the path constructor, so callers cannot tell the two failures apart
	   * by code or text.
	   */
	  public PoliticaPKI() throws ExcepcionPoliticaPKI {
	     
		  ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
          lObjExcepcion.setCodigoError(0);
          lObjExcepcion.setDescripcionError(
                 "Esta funcionalidad no está disponible en esta versión del API.");
         throw lObjExcepcion;
	     
     }
	  
	  /**
	   * Declared to return a String but never returns one; each call ends in the checked
	   * ExcepcionPoliticaPKI with code 0.
	   */
	  public String getAlgoritmoFirma() throws ExcepcionPoliticaPKI {
		  
		  ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
          lObjExcepcion.setCodigoError(0);
          lObjExcepcion.setDescripcionError(
                 "Esta funcionalidad no está disponible en esta versión del API.");
         throw lObjExcepcion;
	     
    }
	  
    public String getAlgoritmoCifrado() throws ExcepcionPoliticaPKI {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
    public String getAlgoritmoEncapsulacion() throws ExcepcionPoliticaPKI {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
    /**
     * The address getters share the algorithm getters' body: create the exception, set code 0 and
     * the fixed description, then throw.
     */
    public String getDireccionDirectorio() throws ExcepcionPoliticaPKI {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
    public String getDireccionOCSP() throws ExcepcionPoliticaPKI {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
    public String getDireccionTSS() throws ExcepcionPoliticaPKI {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
    /**
     * Declares the broader throws Exception, so callers must handle Exception, yet what is thrown
     * is still an ExcepcionPoliticaPKI and can be caught as that type first.
     */
    public String getTSS_tsa_policy() throws Exception {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
    public String getTSS_client_name() throws Exception {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
    public String getTSS_hash_algorithm() throws Exception {
    	
    	ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
         lObjExcepcion.setCodigoError(0);
         lObjExcepcion.setDescripcionError(
                "Esta funcionalidad no está disponible en esta versión del API.");
        throw lObjExcepcion;
    }
    
	/**
	 * The DN argument is ignored and no boolean is ever returned, so a caller never gets true or
	 * false here, only the exception.
	 */
	public boolean comprobarCAValida(String pStrCADN) throws ExcepcionPoliticaPKI {
	  		
		  ExcepcionPoliticaPKI lObjExcepcion = new ExcepcionPoliticaPKI();
          lObjExcepcion.setCodigoError(0);
          lObjExcepcion.setDescripcionError(
                 "Esta funcionalidad no está disponible en esta versión del API.");
         throw lObjExcepcion;
		  
	}

}
