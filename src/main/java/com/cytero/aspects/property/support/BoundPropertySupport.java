/*
 * Fires a PropertyChangeEvent whenever a one-argument void setter runs on a type annotated with
 * SupportBoundProperties, unless that setter carries UnboundProperty. Such types are made to
 * implement BoundPropertyObservable and get a private transient PropertyChangeSupport, with the
 * bean as event source, plus public add and remove listener methods that forward to it. Around
 * each matched setter, the advice reads the old value through a public is or get accessor, lets
 * the setter run and then fires the change. One instance is created when the class initialises and
 * is returned by aspectOf.
 */
package com.cytero.aspects.property.support;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.aspectj.internal.lang.annotation.ajcDeclareParents;
import org.aspectj.internal.lang.annotation.ajcITD;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoundPropertySupport {

	/**
	 * Shared by all advice and getter lookups; set in the static block.
	 */
	private static Logger logger;
	/**
	 * Holds whatever the static block threw, so aspectOf can report it as the cause.
	 */
	private static Throwable ajc$initFailureCause;
	public static BoundPropertySupport ajc$perSingletonInstance;

	static {
		try {
			logger = LoggerFactory.getLogger(BoundPropertySupport.class);
			// Runs after the logger is set; if anything in this block throws, the singleton stays
			// null and hasAspect returns false.
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	@ajcITD(name="propertyChangeSupport", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PRIVATE | Modifier.TRANSIENT)
	public static void ajc$interFieldInit$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(BoundPropertyObservable bean) {
		// The bean is passed as the event source, so every event fired later names the bean
		// itself.
		bean.ajc$interFieldSet$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(new PropertyChangeSupport(bean));
	}
	
	/**
	 * Reads of the field go through this dispatcher, which calls the interface getter.
	 */
	public static PropertyChangeSupport ajc$interFieldGetDispatch$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(BoundPropertyObservable bean) {
		return bean.ajc$interFieldGet$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport();
	}
	
	public static void ajc$interFieldSetDispatch$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(BoundPropertyObservable bean, PropertyChangeSupport pcs) {
		bean.ajc$interFieldSet$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(pcs);
	}

	/**
	 * Matches execution of a void set method taking exactly one argument on a
	 * SupportBoundProperties type, leaving out methods marked UnboundProperty, and binds the
	 * executing object and that argument.
	 */
	@Pointcut(value = "(execution(!@com.cytero.aspects.property.support.UnboundProperty void @com.cytero.aspects.property.support.SupportBoundProperties *.set*(*)) && (target(observable) && args(value)))", argNames = "observable,value")
	void ajc$pointcut$$setBoundProperty$848(BoundPropertyObservable bean, Object value) {
	}

	/**
	 * Fires a property change event after a setter of a bound property has run.
	 */
	@Around(value = "setBoundProperty(observable, value)", argNames = "observable,value,ajc_aroundClosure")
	public void ajc$around$com_cytero_aspects_property_support_BoundPropertySupport$1$9af4cbe6(BoundPropertyObservable bean, Object value,
			AroundClosure ajc_aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart) {

		// The name is the setter name with the three-letter prefix removed and its case kept, so
		// setFirstName yields FirstName; a listener registered for one property must use that
		// exact spelling to be notified.
		String propertyName = thisJoinPointStaticPart.getSignature().getName()
				.substring("set".length());
		// Stays an empty string when no getter is found or calling it fails, and is then passed as
		// the old value.
		Object oldValue = "";
		try {
			// A Boolean argument, including a boxed primitive boolean, makes the lookup try the is
			// prefix first; a null value uses get.
			Method getterMethod = retrieveGetterMethod(bean, propertyName, value instanceof Boolean);
			if (getterMethod != null) {
				// Read before the setter proceeds, so the captured value is the one being
				// replaced.
				oldValue = getterMethod.invoke(bean);
			} else {
				logger.warn("Unable to retrieve getter for property '" + propertyName + " of type '" + bean.getClass().getName() + "'.");
			}
		} catch (Exception e) {
			// Reflection failures, including an exception thrown by the getter itself, are only
			// logged and do not stop the setter from running.
			logger.error("Invoking getter of type '" + bean.getClass().getName() + "' caused an error.", e);
		}

		// Runs the original setter with the same bean and value; if it throws, the exception
		// escapes unchanged and no event is fired.
		try {
			ajc$around$com_cytero_aspects_property_support_BoundPropertySupport$1$9af4cbe6proceed(bean, value, ajc_aroundClosure);
		} catch (Throwable e1) {
			throw rethrow(e1);
		}

		// PropertyChangeSupport drops the event when old and new values are both non-null and
		// equal, so setting an unchanged value notifies nobody.
		ajc$interFieldGetDispatch$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(bean).firePropertyChange(
				propertyName, oldValue, value);

		if (logger.isDebugEnabled()) {
			logger.debug(
			"Update of property '{}' with old value '{}'  to new value '{}' "
			+ "of type {}.", 
					propertyName, oldValue, value, 
					value != null ? value.getClass().getName() : "null (UNKNOWN)");
		}
	}

	/**
	 * Invokes the intercepted setter through the closure with the bean and value as its arguments;
	 * the returned object is discarded because the setter is void.
	 */
	static void ajc$around$com_cytero_aspects_property_support_BoundPropertySupport$1$9af4cbe6proceed(BoundPropertyObservable bean, Object value,
			AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[] { bean, value }));
	}
	
	/**
	 * Body of the public method added to BoundPropertyObservable; the listener then receives every
	 * change fired for this bean.
	 */
	@ajcITD(name="addPropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethod$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$addPropertyChangeListener(BoundPropertyObservable bean, PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(bean).addPropertyChangeListener(listener);
	}
	
	/**
	 * Static entry point that calls the method on the bean through the interface.
	 */
	@ajcITD(name="addPropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethodDispatch1$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$addPropertyChangeListener(BoundPropertyObservable bean, PropertyChangeListener listener) {
		bean.addPropertyChangeListener(listener);
	}
	
	/**
	 * Registers a listener for one property name, which must match the setter suffix as written,
	 * such as FirstName.
	 */
	@ajcITD(name="addPropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethod$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$addPropertyChangeListener(BoundPropertyObservable bean, String propertyName, PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(bean).addPropertyChangeListener(propertyName, listener);
	}
	
	@ajcITD(name="addPropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethodDispatch1$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$addPropertyChangeListener(BoundPropertyObservable bean, String propertyName, PropertyChangeListener listener) {
		bean.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Removes a listener that was registered without a property name.
	 */
	@ajcITD(name="removePropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethod$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$removePropertyChangeListener(BoundPropertyObservable bean, PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(bean).removePropertyChangeListener(listener);
	}
	
	@ajcITD(name="removePropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethodDispatch1$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$removePropertyChangeListener(BoundPropertyObservable bean, PropertyChangeListener listener) {
		bean.removePropertyChangeListener(listener);
	}
	
	@ajcITD(name="removePropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethod$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$removePropertyChangeListener(BoundPropertyObservable bean, String propertyName, PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$propertyChangeSupport(bean).removePropertyChangeListener(propertyName, listener);
	}
	
	@ajcITD(name="removePropertyChangeListener", targetType="com.cytero.aspects.property.support.BoundPropertyObservable", modifiers=Modifier.PUBLIC)
	public static void ajc$interMethodDispatch1$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertyObservable$removePropertyChangeListener(BoundPropertyObservable bean, String propertyName, PropertyChangeListener listener) {
		bean.removePropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Makes every type annotated with SupportBoundProperties implement BoundPropertyObservable,
	 * which lets the pointcut's target binding match those beans.
	 */
	@ajcDeclareParents(targetTypePattern="@com.cytero.aspects.property.support.SupportBoundProperties *", 
					parentTypes="com.cytero.aspects.property.support.BoundPropertyObservable", isExtends=false)
	void ajc$declare_parents_1() {
	}
	
	/**
	 * Class.getMethod sees only public methods, inherited ones included, so only public
	 * no-argument accessors are found. For a Boolean value it tries is plus the name first and
	 * falls back to get plus the name; for example, Active with true looks for isActive, then
	 * getActive. Returns null when neither exists.
	 */
	protected Method retrieveGetterMethod(Object target, 
			String propertyName, boolean isBoolean) {
		Method getterMethod = null;

		if (isBoolean) {
			String getterName = "is" + propertyName;
			try {
			getterMethod = target.getClass().getMethod(getterName);
			} catch (NoSuchMethodException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Property '" + propertyName 
						+ "' is not accessible via conventional accessor '" + getterName + "'.");
				}
			}
		}

		if (getterMethod == null) {
			String getterName = "get" + propertyName;
			try {
			getterMethod = target.getClass().getMethod(getterName);
			} catch (NoSuchMethodException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Property '" + propertyName 
						+ "' is not accessible via conventional accessor '" + getterName + "'.");
				}
			}
		}

		return getterMethod;
	}

	/**
	 * Throws NoAspectBoundException, carrying the stored initialisation failure, when the static
	 * block did not create the instance.
	 */
	public static BoundPropertySupport aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_cytero_aspects_property_support_BoundPropertySupport", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	/**
	 * Called from the static block after the logger is set, so the singleton exists only if logger
	 * setup succeeded.
	 */
	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new BoundPropertySupport();
	}

	public static Logger ajc$inlineAccessFieldGet$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertySupport$logger() {
		return logger;
	}

	public static void ajc$inlineAccessFieldSet$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertySupport$logger(Logger newLogger) {
		logger = newLogger;
	}

	/**
	 * Calls the getter lookup on a given instance, so code outside the class can reach it although
	 * it is protected.
	 */
	public static Method ajc$inlineAccessMethod$com_cytero_aspects_property_support_BoundPropertySupport$com_cytero_aspects_property_support_BoundPropertySupport$retrieveGetterMethod(BoundPropertySupport support,
			Object target, String propertyName, boolean isBoolean) {
		return support.retrieveGetterMethod(target, propertyName, isBoolean);
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable propagates as it is; the
		// RuntimeException return type only lets callers write throw rethrow(e), and the method
		// never returns normally.
		throw (T) thrown;
	}
}
