package com.wn.retail.jpos113.service.jmx;

/**
 * Thrown when a claim for service operations cannot be obtained, e.g. because another service claim is still held
 * when the timeout runs out.
 */
public class ServiceClaimFailedException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * @param message reason of the failure.
    */
   public ServiceClaimFailedException(String message) {
      super(message);
   }

   /**
    * @param message reason of the failure.
    * @param cause underlying cause.
    */
   public ServiceClaimFailedException(String message, Throwable cause) {
      super(message, cause);
   }
}
