package com.wn.retail.jpos113;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
 * The configuration of one service: the JposEntry of the JavaPOS configuration loader's registry that
 * the name <code>service.&lt;category&gt;.&lt;logicalName&gt;</code> points at.
 */
public class OSServiceConfiguration {

   private final JposEntry jposEntry;

   /**
    * @param name <code>service.&lt;category&gt;.&lt;logicalName&gt;</code>, e.g. service.ToneIndicator.ACOSEL
    * @throws IllegalArgumentException if the name is malformed or no entry of that category and logical name
    *            exists
    */
   public OSServiceConfiguration(String name) {
      String prefix = "service.";
      int dot = name.indexOf('.', prefix.length());
      if (!name.startsWith(prefix) || dot < 0) {
         throw new IllegalArgumentException("illegal service configuration name '" + name + "'");
      }
      String category = name.substring(prefix.length(), dot);
      String logicalName = name.substring(dot + 1);
      JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
      JposEntry entry = registry.getJposEntry(logicalName);
      if (entry == null || !category.equals(entry.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME))) {
         throw new IllegalArgumentException("no JposEntry of category '" + category + "' with logical name '"
               + logicalName + "'");
      }
      jposEntry = entry;
   }

   /**
    * @return the value of the property as String, or null if the entry has no such property
    */
   public String getValue(String key) {
      Object value = jposEntry.getPropertyValue(key);
      return value == null ? null : value.toString();
   }

   public JposEntry getJposEntry() {
      return jposEntry;
   }
}
