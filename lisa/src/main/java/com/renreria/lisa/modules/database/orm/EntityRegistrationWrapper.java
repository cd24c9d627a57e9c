/*
 * Pairs an entity class with the module that registered it. OrmModule collects these holders and
 * adds each class to its configuration while bootstrapping, logging the module's name as it goes.
 */
package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.modulemanager.Module;

public class EntityRegistrationWrapper {
	private Class entityClass;
	private Module registeringModule;
	
	public EntityRegistrationWrapper(Class entityClass, Module registeringModule) {
		this.entityClass = entityClass;
		this.registeringModule = registeringModule;
	}
	public Class getEntityClass() {
		return entityClass;
	}
	public void setEntityClass(Class entityClass) {
		this.entityClass = entityClass;
	}
	public Module getRegisteringModule() {
		return registeringModule;
	}
	public void setRegisteringModule(Module registeringModule) {
		this.registeringModule = registeringModule;
	}
}
