package com.wn.retail.jpos113.service.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Creates and disposes the attribute value populators (device MBeans) of device services.
 * <p>
 * A populator class needs a public constructor (IServiceOperationHandler, String serviceName, String logicalName).
 * MBean populators register themselves in the platform MBeanServer under
 * {@link #createObjectName(String, String)}; {@link #disposeServiceAttributeValuePopulator} unregisters that name
 * again, unless a newer populator of the factory has taken it over meanwhile.
 */
public final class ServiceAttributeValuePopulatorFactory {

   /** JMX domain of the device MBeans. */
   public static final String MBEAN_DOMAIN = "com.wn.retail.jpos113";

   private static final ServiceAttributeValuePopulatorFactory FACTORY = new ServiceAttributeValuePopulatorFactory();

   /** populators created by this factory and their ObjectName; guarded by this */
   private final Map<IServiceAttributeValuePopulator, ObjectName> created = new IdentityHashMap<>();

   /** populator created last for an ObjectName; guarded by this */
   private final Map<ObjectName, IServiceAttributeValuePopulator> owners = new HashMap<>();

   private ServiceAttributeValuePopulatorFactory() {
   }

   /**
    * @return the factory (singleton).
    */
   public static ServiceAttributeValuePopulatorFactory getFactory() {
      return FACTORY;
   }

   /**
    * Builds the ObjectName of a device MBean: <code>com.wn.retail.jpos113:type=&lt;serviceName&gt;,name=&lt;logicalName&gt;</code>;
    * values containing characters not allowed in an ObjectName (or empty ones) are quoted.
    * 
    * @param serviceName simple class name of the device service.
    * @param logicalName logical device name the service was opened with.
    * @return the ObjectName.
    * @throws MalformedObjectNameException never for the quoted values; declared by ObjectName.
    */
   public static ObjectName createObjectName(String serviceName, String logicalName)
         throws MalformedObjectNameException {
      return new ObjectName(MBEAN_DOMAIN + ":type=" + quoteIfNeeded(serviceName) + ",name="
            + quoteIfNeeded(logicalName));
   }

   private static String quoteIfNeeded(String value) {
      String v = (value == null) ? "" : value;
      if (v.isEmpty() || v.trim().length() != v.length()) {
         return ObjectName.quote(v);
      }
      for (int i = 0; i < v.length(); i++) {
         if (",=:\"*?\\\n".indexOf(v.charAt(i)) >= 0) {
            return ObjectName.quote(v);
         }
      }
      return v;
   }

   /**
    * Instantiates the named populator class.
    * 
    * @param className fully qualified name of a class implementing IServiceAttributeValuePopulator.
    * @param serviceOperationHandler handler the populator uses for service operations.
    * @param serviceName simple class name of the device service.
    * @param logicalName logical device name the service was opened with.
    * @return the new populator, or null if the class cannot be loaded, is no IServiceAttributeValuePopulator, lacks
    *         the constructor or its constructor fails.
    */
   public IServiceAttributeValuePopulator createServiceAttributeValuePopulator(String className,
         IServiceOperationHandler serviceOperationHandler, String serviceName, String logicalName) {
      if (className == null || className.trim().isEmpty()) {
         return null;
      }
      IServiceAttributeValuePopulator populator;
      try {
         Class<?> clazz = loadClass(className.trim());
         if (!IServiceAttributeValuePopulator.class.isAssignableFrom(clazz)) {
            return null;
         }
         Constructor<?> constructor = clazz.getConstructor(IServiceOperationHandler.class, String.class,
               String.class);
         populator = (IServiceAttributeValuePopulator) constructor.newInstance(serviceOperationHandler, serviceName,
               logicalName);
      } catch (Exception | LinkageError e) {
         return null;
      }
      ObjectName name;
      try {
         name = createObjectName(serviceName, logicalName);
      } catch (MalformedObjectNameException e) {
         name = null;
      }
      synchronized (this) {
         created.put(populator, name);
         if (name != null) {
            owners.put(name, populator);
         }
      }
      return populator;
   }

   private static Class<?> loadClass(String className) throws ClassNotFoundException {
      ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
      if (contextLoader != null) {
         try {
            return Class.forName(className, true, contextLoader);
         } catch (ClassNotFoundException e) {
            // fall through to the factory's own class loader
         }
      }
      return Class.forName(className, true, ServiceAttributeValuePopulatorFactory.class.getClassLoader());
   }

   /**
    * Unregisters the MBean of a populator created by this factory from the platform MBeanServer. Populators not
    * created here (e.g. no-op ones) and null are ignored; disposing twice does no harm.
    * 
    * @param populator populator to dispose.
    */
   public void disposeServiceAttributeValuePopulator(IServiceAttributeValuePopulator populator) {
      if (populator == null) {
         return;
      }
      ObjectName name;
      synchronized (this) {
         if (!created.containsKey(populator)) {
            return;
         }
         name = created.remove(populator);
         if (name == null || owners.get(name) != populator) {
            // the name was taken over by a newer populator, which stays registered
            return;
         }
         owners.remove(name);
         MBeanServer server = ManagementFactory.getPlatformMBeanServer();
         try {
            if (server.isRegistered(name)) {
               server.unregisterMBean(name);
            }
         } catch (InstanceNotFoundException e) {
            // already gone
         } catch (MBeanRegistrationException e) {
            // the MBean refused; nothing left to do
         }
      }
   }
}
