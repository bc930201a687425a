package com.wn.retail.jpos113.service.jmx;

import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.services.BaseService;

/**
 * Holds the one exclusive claim for service operations of a device service. Claim and release may come from any
 * thread (e.g. JMX connector threads), so the claim is not bound to a thread: while it is held, every further claim
 * waits until it is released or the timeout runs out.
 */
public class ServiceClaimAndOperationHandler implements IServiceClaimHandler, IServiceOperationHandler {

   private final IServiceClaimable claimable;

   /** guarded by this */
   private boolean claimedForServiceOperations = false;

   private ServiceClaimAndOperationHandler(IServiceClaimable claimable) {
      this.claimable = claimable;
   }

   /**
    * @param claimable the device service; it is stored only, not called.
    * @return a new, unclaimed handler for the given service.
    */
   public static ServiceClaimAndOperationHandler createServiceClaimAndOperationHandler(IServiceClaimable claimable) {
      if (claimable == null) {
         throw new IllegalArgumentException("claimable must not be null");
      }
      return new ServiceClaimAndOperationHandler(claimable);
   }

   /**
    * Takes the service claim. Waits up to timeout ms while another service claim is held; 0 (or any negative value
    * other than JPOS_FOREVER) does not wait, JPOS_FOREVER (-1) waits without limit.
    * 
    * @throws ServiceClaimFailedException if the claim is still held after the timeout or the wait was interrupted.
    */
   public synchronized void claimForServiceOperations(int timeout) throws ServiceClaimFailedException {
      if (claimedForServiceOperations) {
         boolean forever = timeout == JposConst.JPOS_FOREVER;
         long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(timeout, 0));
         try {
            while (claimedForServiceOperations) {
               if (forever) {
                  wait();
               } else {
                  long remainingNanos = deadline - System.nanoTime();
                  if (remainingNanos <= 0) {
                     throw new ServiceClaimFailedException("service is already claimed for service operations (timeout "
                           + timeout + " ms)");
                  }
                  TimeUnit.NANOSECONDS.timedWait(this, remainingNanos);
               }
            }
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceClaimFailedException("interrupted while waiting for the service claim", e);
         }
      }
      claimedForServiceOperations = true;
   }

   /**
    * Frees the service claim and wakes up waiting claimers; does nothing if no claim is held.
    */
   public synchronized void releaseClaimForServiceOperations() {
      if (claimedForServiceOperations) {
         claimedForServiceOperations = false;
         notifyAll();
      }
   }

   /**
    * @return the device service this handler was created for, or null if it is no BaseService.
    */
   public BaseService jposDeviceService() {
      return (claimable instanceof BaseService) ? (BaseService) claimable : null;
   }
}
