/*
 * Contract for settings in three scopes: per module and global ones in a local properties file,
 * and cluster-wide ones in the database, with listeners told once the database comes online.
 */
package com.renreria.lisa.modules.properties;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.util.List;

public interface PropertiesService {

  /**
   * The stored key is the module name, a dot, then the key; null when absent.
   */
  public String getProperty(Module module, String key);
  
  public String getProperty(Module module, String key, String def);
  
  public void setProperty(Module module, String key, String value) throws ApplicationException;
  
  public String getGlobalProperty(String key);

  public void setGlobalProperty(String key, String value) throws ApplicationException;

  public void setClusterProperty(String key, String value) throws ApplicationException, OrmException;

  public String getClusterProperty(String key) throws ApplicationException, OrmException;

  public void addPropertiesListener(PropertiesListener listener);

  public void removePropertiesListener(PropertiesListener listener);

  /**
   * Returns every entry whose key contains the given text anywhere, not only as a prefix.
   */
  public List<PropertyEntity> getClusterPropertyGroup(String key) throws ApplicationException, OrmException;
  
}
