/*
 * Stand-in for AspectJ's weaver, the host that joins the BoundPropertySupport aspect to a user's
 * classes. The real weaver recognises an aspect only by attributes that ajc writes into its class
 * file, and the javac-built BoundPropertySupport has none, so it weaves nothing. This class does the
 * weaver's part with Byte Buddy, as each class annotated SupportBoundProperties loads.
 */
package weaver;

import static net.bytebuddy.matcher.ElementMatchers.is;
import static net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isStatic;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.returns;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

import com.cytero.aspects.property.support.BoundPropertyObservable;
import com.cytero.aspects.property.support.BoundPropertySupport;
import com.cytero.aspects.property.support.SupportBoundProperties;
import com.cytero.aspects.property.support.UnboundProperty;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.modifier.FieldPersistence;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.SuperMethodCall;
import net.bytebuddy.implementation.bind.annotation.Argument;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;

public final class StandInWeaver {

	/** The part that the names of the aspect's inter-type members share after their kind. */
	private static final String ITD = BoundPropertySupport.class.getName().replace('.', '_') + "$"
			+ BoundPropertyObservable.class.getName().replace('.', '_') + "$";

	private static final Map<Method, JoinPoint.StaticPart> STATIC_PARTS = new ConcurrentHashMap<>();

	private static boolean installed;

	private StandInWeaver() {
	}

	/**
	 * Installs the weaver into the running JVM, once. Only classes that load after this call are
	 * woven.
	 */
	public static synchronized void install() {
		if (!installed) {
			new AgentBuilder.Default()
					.with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
					.type(isAnnotatedWith(SupportBoundProperties.class))
					.transform((builder, type, loader, module, domain) -> weave(builder, type))
					.installOn(ByteBuddyAgent.install());
			installed = true;
		}
	}

	/**
	 * Gives an annotated class what the aspect's declare parents, inter-type declarations and
	 * around advice give it.
	 */
	private static DynamicType.Builder<?> weave(DynamicType.Builder<?> builder, TypeDescription type) {
		String field = "propertyChangeSupport";
		builder = builder.implement(BoundPropertyObservable.class)
				.defineField("ajc$interField$" + ITD + field, PropertyChangeSupport.class, Visibility.PRIVATE, FieldPersistence.TRANSIENT)
				.method(isDeclaredBy(BoundPropertyObservable.class).and(nameStartsWith("ajc$interField")))
				.intercept(FieldAccessor.ofField("ajc$interField$" + ITD + field))
				.constructor(isDeclaredBy(type))
				.intercept(SuperMethodCall.INSTANCE.andThen(MethodCall.invoke(aspectMethod("ajc$interFieldInit$" + ITD + field,
						BoundPropertyObservable.class)).withThis()))
				.method(isDeclaredBy(type).and(not(isStatic())).and(nameStartsWith("set")).and(returns(void.class))
						.and(takesArguments(1)).and(not(isAnnotatedWith(UnboundProperty.class))))
				.intercept(MethodDelegation.withDefaultConfiguration().filter(named("around")).to(StandInWeaver.class));
		for (Method method : BoundPropertyObservable.class.getMethods()) {
			if (!method.getName().startsWith("ajc$")) {
				Class<?>[] parameters = new Class<?>[method.getParameterCount() + 1];
				parameters[0] = BoundPropertyObservable.class;
				System.arraycopy(method.getParameterTypes(), 0, parameters, 1, method.getParameterCount());
				builder = builder.method(is(method)).intercept(MethodCall.invoke(aspectMethod("ajc$interMethod$" + ITD
						+ method.getName(), parameters)).withThis().withAllArguments());
			}
		}
		return builder;
	}

	private static Method aspectMethod(String name, Class<?>... parameters) {
		try {
			return BoundPropertySupport.class.getMethod(name, parameters);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs a bound setter through the aspect's around advice. Each woven setter calls this in place
	 * of its own body, which the closure runs.
	 */
	public static void around(@This Object bean, @Argument(0) Object value, @SuperCall Callable<?> setter, @Origin Method method) {
		BoundPropertySupport.aspectOf().ajc$around$com_cytero_aspects_property_support_BoundPropertySupport$1$9af4cbe6(
				(BoundPropertyObservable) bean, value, new AroundClosure() {
					@Override
					public Object run(Object[] args) throws Exception {
						return setter.call();
					}
				}, STATIC_PARTS.computeIfAbsent(method, StandInWeaver::staticPart));
	}

	private static JoinPoint.StaticPart staticPart(Method method) {
		Factory factory = new Factory(method.getDeclaringClass().getSimpleName() + ".java", method.getDeclaringClass());
		return factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig(method.getModifiers(), method.getName(),
				method.getDeclaringClass(), method.getParameterTypes(), new String[] { method.getParameters()[0].getName() },
				method.getExceptionTypes(), void.class), 0);
	}
}
