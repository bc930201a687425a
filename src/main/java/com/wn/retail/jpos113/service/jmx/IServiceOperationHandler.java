package com.wn.retail.jpos113.service.jmx;

import jpos.services.BaseService;

/**
 * Service operations offered to a populator (MBean): claiming and releasing the service for service operations.
 */
public interface IServiceOperationHandler {

   /**
    * Claims the service for service operations.
    * 
    * @param timeout maximum time in ms to wait for a claim held by someone else; JposConst.JPOS_FOREVER (-1) waits
    *           without limit.
    * @throws ServiceClaimFailedException if the claim is still held by someone else after the timeout.
    */
   void claimForServiceOperations(int timeout) throws ServiceClaimFailedException;

   /**
    * Releases the claim for service operations; does nothing if none is held.
    */
   void releaseClaimForServiceOperations();

   /**
    * @return the JavaPOS device service the operations apply to.
    */
   BaseService jposDeviceService();
}
