/*
 * Checks that a class marked SupportBoundProperties, once woven, fires a PropertyChangeEvent from
 * each bound setter to the listeners registered through BoundPropertyObservable. The weaver is
 * installed before any test runs, and Bean lives in its own class so that it loads woven. Each
 * test registers a listener that appends to events, drives setters, then uses assertEvent to check
 * the single event produced and take it off the list. The tests cover the old value read from the
 * getter, listeners for one property, unbound setters and setters that throw.
 */
package com.cytero.aspects.property.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.StandInWeaver;

class BoundPropertySupportTest {

	private final List<PropertyChangeEvent> events = new ArrayList<>();
	private final PropertyChangeListener listener = events::add;

	@BeforeAll
	static void installWeaver() {
		// Must run before Bean loads, since only classes loaded after install are woven.
		StandInWeaver.install();
	}

	/**
	 * The cast succeeds only because weaving makes Bean implement BoundPropertyObservable.
	 */
	private void observe(Object bean) {
		((BoundPropertyObservable) bean).addPropertyChangeListener(listener);
	}

	private void assertEvent(Object source, String name, Object oldValue, Object newValue) {
		assertEquals(1, events.size());
		// Removing the event leaves the list empty, so later checks see only new events.
		PropertyChangeEvent event = events.remove(0);
		assertSame(source, event.getSource());
		assertEquals(name, event.getPropertyName());
		assertEquals(oldValue, event.getOldValue());
		assertEquals(newValue, event.getNewValue());
	}

	@Test
	void setterFiresOneEventWithTheGetterValueAsOldValue() {
		Bean bean = new Bean();
		observe(bean);
		bean.setName("first");
		assertEvent(bean, "Name", null, "first");
		bean.setName("second");
		assertEvent(bean, "Name", "first", "second");
		// Setting the value the getter already returns fires nothing.
		bean.setName("second");
		assertTrue(events.isEmpty());
	}

	@Test
	void booleanOldValueComesFromIsGetterThenGetGetter() {
		Bean bean = new Bean();
		observe(bean);
		bean.setActive(true);
		// isActive returns false while getActive returns true, so an old value of false shows the
		// is-getter is read first.
		assertEvent(bean, "Active", false, true);
		bean.setVisible(true);
		assertEvent(bean, "Visible", false, true);
	}

	@Test
	void missingOrThrowingGetterGivesEmptyOldValue() {
		Bean bean = new Bean();
		observe(bean);
		bean.setCount(3);
		// Bean has no getCount, and the expected old value is the empty string.
		assertEvent(bean, "Count", "", 3);
		bean.setBroken(4);
		assertEvent(bean, "Broken", "", 4);
	}

	@Test
	void namedListenerHearsOnlyItsPropertyAndEachRemoveStopsDelivery() {
		Bean bean = new Bean();
		BoundPropertyObservable observable = (BoundPropertyObservable) bean;
		observable.addPropertyChangeListener("Name", listener);
		bean.setActive(true);
		assertTrue(events.isEmpty());
		bean.setName("named");
		assertEvent(bean, "Name", null, "named");
		// Removing by name and then adding and removing a general listener must leave no listener
		// registered.
		observable.removePropertyChangeListener("Name", listener);
		observable.addPropertyChangeListener(listener);
		observable.removePropertyChangeListener(listener);
		bean.setName("unheard");
		assertTrue(events.isEmpty());
	}

	@Test
	void unboundSetterFiresNothing() {
		Bean bean = new Bean();
		observe(bean);
		bean.setHidden("hidden");
		assertTrue(events.isEmpty());
	}

	@Test
	void throwingSetterPassesItsExceptionOnAndFiresNothing() {
		Bean bean = new Bean();
		observe(bean);
		try {
			bean.setFailing("failed");
			fail();
		} catch (IOException thrown) {
			assertEquals("failed", thrown.getMessage());
		}
		assertTrue(events.isEmpty());
	}
}

/**
 * A bean of its own class, named in no signature of the test class, so that it loads only when a
 * test first uses it, after the weaver is installed.
 */
@SupportBoundProperties
class Bean {
	private String name;
	private boolean active;
	private boolean visible;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public boolean getActive() {
		// Returns the inverse on purpose so the test can tell which getter supplied the old value.
		return !active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getBroken() {
		// Throws so the test can check what the old value falls back to.
		throw new IllegalStateException("broken");
	}

	public void setBroken(int broken) {
	}

	@UnboundProperty
	public void setHidden(String hidden) {
	}

	public void setFailing(String failing) throws IOException {
		// The setter's checked exception must reach the caller, and no event may follow it.
		throw new IOException(failing);
	}
}
