package com.wn.retail.jpos113.service.jmx;

/**
 * The handler of a service's claim for service operations, as a control gets it from
 * {@link IServiceClaimable#serviceClaimHandler()}.
 */
public interface IServiceClaimHandler {
}
