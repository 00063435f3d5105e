package com.daldator.jcms.test;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanServer;

/**
 * The HeapDumper class allows to generate a heap dump of the virtual machine. This class
 * works only with a HotSpot JVM.
 * <p>
 * <i>usage : <code>java HeapDumper outfile.bin [live]</code></i>
 */
public class HeapDumper {

  /**
   * Object name under which the platform MBean server registers the HotSpot diagnostic bean; the
   * proxy lookup fails if this does not match.
   */
  private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

  // This is the name of the HotSpot Diagnostic MBean

  // field to store the hotspot diagnostic MBean
  private static volatile Object hotspotMBean;

  /**
   * @deprecated use <code>void dumpHeap(String path, boolean live)</code> instead
   */
  @Deprecated
  public static void dumpHeap(File output) throws Exception {
    // This overload always dumps live objects only.
    dumpHeap(output.getAbsolutePath(), true);
  }
  
  /**
   * Call this method from your java application.
   * 
   * @param outputFile the path of dump file
   * @param live <code>true</code> to dump only live objects, i.e. objects that are reachable from
   *          others.
   */
  public static void dumpHeap(String outputFile, boolean live) {
    // Ensures the shared proxy exists before the reflective call below uses it.
    initHotspotMBean();
    try {
      // The interface is loaded by name, so this class compiles without a direct dependency on
      // com.sun.management.
      Class<?> clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
      Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
      m.invoke(hotspotMBean, outputFile, live);
    } catch (RuntimeException re) {
      // Unchecked exceptions pass through unchanged; checked reflection failures are wrapped, so
      // callers need no throws clause.
      throw re;
    } catch (Exception exp) {
      throw new RuntimeException(exp);
    }
  }

  // initializes the hotspot diagnostic MBean
  private static void initHotspotMBean() {
    // Double-checked locking: the volatile field makes the proxy built under the lock visible to
    // other threads, and at most one proxy is stored.
    if (hotspotMBean == null) {
      synchronized (HeapDumper.class) {
        if (hotspotMBean == null) {
          hotspotMBean = getHotspotMBean();
        }
      }
    }
  }

  // get the hotspot diagnostic MBean from the
  // platform MBean server
  private static Object getHotspotMBean() {
    try {
      Class<?> clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      return ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception exp) {
      throw new RuntimeException(exp);
    }
  }

  public static void main(String[] args) {
    // default heap dump file name
    String fileName = "D:\\heap.bin";
    // dump only live objects by default
    boolean live = true;

    // check if file name is specified
    switch (args.length) {
      // Falls through on purpose, so two arguments also set the file name. Any second argument
      // other than exactly "true" dumps all objects. With no arguments or more than two, the
      // defaults above are used.
      case 2:
        live = args[1].equals("true");
      case 1:
        fileName = args[0];
    }

    // dump the heap
    dumpHeap(fileName, live);
  }
}
