package com.wn.retail.jpos113.service.jmx;

/**
 * Implemented by a JavaPOS device service that can be claimed for service operations (e.g. through its MBean).
 */
public interface IServiceClaimable {

   /**
    * Called by the control when it allows service claiming; enables the MBean functionality of the service.
    */
   void enableServiceClaimingFunctionality();

   /**
    * @return the handler holding the service claim of this service.
    */
   IServiceClaimHandler serviceClaimHandler();

   /**
    * @return names of the service methods that may be called while a service claim is held.
    */
   String[] methodListNotNeedingClaim();
}
