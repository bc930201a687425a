package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The start of the services: the JavaPOS loader calls this factory (the jpos.xml entry's factoryClass)
 * to create the class named by the entry's serviceClass.
 */
public class WNServiceInstanceFactory implements JposServiceInstanceFactory {

   public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
      Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
      if (serviceClass == null) {
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "no serviceClass configured for '" + logicalName + "'");
      }
      try {
         return (JposServiceInstance) Class.forName(serviceClass.toString()).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot create service '" + serviceClass + "' for '"
               + logicalName + "'", e);
      }
   }
}
