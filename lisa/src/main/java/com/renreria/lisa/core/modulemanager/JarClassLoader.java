package com.renreria.lisa.core.modulemanager;

public class JarClassLoader extends MultiClassLoader {
	  private JarResources jarResources;
	  /**
	   * Static and always true, so every class load prints to standard output.
	   */
	  private static boolean debug = true;

	  public JarClassLoader(String jarName) {
	    // Create the JarResource and suck in the .jar file.
	    jarResources = new JarResources(jarName);
	  }

	  @Override
	  protected byte[] loadClassBytes(String className) {
	    // Support the MultiClassLoader's class name munging facility.
	    className = formatClassName(className);
	    
	    if (debug) {
	    	System.out.println("JarClassLoader called, loading class: " + className);
	    }

	    // Attempt to get the class data from the JarResource.
	    return (jarResources.getResource(className));
	  }
}
