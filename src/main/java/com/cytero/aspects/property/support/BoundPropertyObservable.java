/*
 * Declares what a bean that reports property changes must offer: a read and a write accessor for
 * its own PropertyChangeSupport, and listener registration and removal, both for all properties
 * and for one property name. BoundPropertySupport supplies the bodies of these members and reaches
 * the field only through the two accessors.
 */
package com.cytero.aspects.property.support;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Modifier;

import org.aspectj.internal.lang.annotation.ajcITD;

/**
 * Types annotated with SupportBoundProperties are made to implement this interface by
 * BoundPropertySupport's declare-parents rule.
 */
public interface BoundPropertyObservable {

	/**
	 * Returns the bean's PropertyChangeSupport, through which listener changes and event firing
	 * all pass.
	 */
	public PropertyChangeSupport ajc$interFieldGet$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport();

	public void ajc$interFieldSet$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(PropertyChangeSupport propertyChangeSupport);

	@ajcITD(targetType = "com.cytero.aspects.property.support.BoundPropertyObservable", name = "addPropertyChangeListener", modifiers = Modifier.PUBLIC)
	public void addPropertyChangeListener(PropertyChangeListener listener);

	@ajcITD(targetType = "com.cytero.aspects.property.support.BoundPropertyObservable", name = "addPropertyChangeListener", modifiers = Modifier.PUBLIC)
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	@ajcITD(targetType = "com.cytero.aspects.property.support.BoundPropertyObservable", name = "removePropertyChangeListener", modifiers = Modifier.PUBLIC)
	public void removePropertyChangeListener(PropertyChangeListener listener);

	@ajcITD(targetType = "com.cytero.aspects.property.support.BoundPropertyObservable", name = "removePropertyChangeListener", modifiers = Modifier.PUBLIC)
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
