/*
 * Wraps one X.509 certificate revocation list, built either from an X509CRL already in memory or
 * by reading a file and parsing it through a CertificateFactory from the "BC" provider. The held
 * CRL then serves three uses: writing its encoded bytes back to disk, checking whether a
 * Certificado is listed, and reading the issuer DN. Each caught loading failure becomes
 * ExcepcionCRL code 1 and each caught saving failure becomes code 2, with the original exception
 * text and the method signature kept as the native description.
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionCRL;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class CRL
{
    /**
     * Every method reads this reference, and the first constructor stores it exactly as given, so
     * it has to hold a CRL before any other call.
     */
    private X509CRL aObjCRL;
    
    public CRL(X509CRL pObjCRL)
    {
        aObjCRL = pObjCRL;
    }
    
    public CRL(String pStrRutaCRL) throws ExcepcionCRL
    {
        try
        {
            // This runs before the factory lookup below, which names the "BC" provider and throws
            // NoSuchProviderException if no provider by that name is installed.
            Utilidades.insertarProveedorBouncy();

            byte[] lBytCRL = Utilidades.cargarInformacion(pStrRutaCRL);
            ByteArrayInputStream lBytInputCRL = new ByteArrayInputStream(lBytCRL);
            
            CertificateFactory lObjFactory = CertificateFactory.getInstance("X.509", "BC");
            
            // generateCRL returns a generic CRL, and the cast relies on an "X.509" factory
            // producing X509CRL instances.
            aObjCRL = (X509CRL)lObjFactory.generateCRL(lBytInputCRL);
        }
        catch (ExcepcionUtilidades e)
        {
            ExcepcionCRL lObjExcepcion = new ExcepcionCRL();
            
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido cargar la CRL de disco.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString() + " CRL(String)");
            
            throw lObjExcepcion;
        }
        catch (CertificateException e)
        {
            ExcepcionCRL lObjExcepcion = new ExcepcionCRL();
            
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido cargar la CRL de disco.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString() + " CRL(String)");
            
            throw lObjExcepcion;
        }
        catch (NoSuchProviderException e)
        {
            ExcepcionCRL lObjExcepcion = new ExcepcionCRL();
            
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido cargar la CRL de disco.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString() + " CRL(String)");
            
            throw lObjExcepcion;
        }
        catch (CRLException e)
        {
            ExcepcionCRL lObjExcepcion = new ExcepcionCRL();
            
            lObjExcepcion.setCodigoError(1);
            lObjExcepcion.setDescripcionError("No se ha podido cargar la CRL de disco.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString() + " CRL(String)");
            
            throw lObjExcepcion;
        }
    }
    
    public void guardarCRL(String pStrRuta) throws ExcepcionCRL
    {
        try
        {
            // getEncoded produces the CRL's DER bytes, so an encoding failure (CRLException) is
            // reported with the same code 2 as a write failure.
            Utilidades.guardarInformacion(pStrRuta, aObjCRL.getEncoded());
        }
        catch (ExcepcionUtilidades e)
        {
            ExcepcionCRL lObjExcepcion = new ExcepcionCRL();
            
            lObjExcepcion.setCodigoError(2);
            lObjExcepcion.setDescripcionError("No se ha podido guardar la CRL a disco.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString() + " guardarCRL(String)");
            
            throw lObjExcepcion;
        }
        catch (CRLException e)
        {
            ExcepcionCRL lObjExcepcion = new ExcepcionCRL();
            
            lObjExcepcion.setCodigoError(2);
            lObjExcepcion.setDescripcionError("No se ha podido guardar la CRL a disco.");
            lObjExcepcion.setDescripcionErrorNativo(e.toString() + " guardarCRL(String)");
            
            throw lObjExcepcion;
        }
    }
    
    public boolean contieneCert(Certificado pObjCertificado)
    {
        // isRevoked only checks whether the certificate appears in this list; no signature, issuer
        // or date check happens here.
        boolean lBolExiste = aObjCRL.isRevoked(pObjCertificado.toX509());
        
        return lBolExiste;
    }
    
    public String getDNEmisor()
    {
        String lStrDN = aObjCRL.getIssuerDN().toString();
        
        // Callers get the issuer DN after Utilidades.invertirDN has transformed it, not the
        // provider's raw toString form.
        lStrDN = Utilidades.invertirDN(lStrDN);
        
        return lStrDN;
    }
}
