package com.cytero.aspects.property.support.example;

import java.beans.PropertyChangeListener;

import com.cytero.aspects.property.support.BoundPropertyObservable;
import com.cytero.aspects.property.support.SupportBoundProperties;
import com.cytero.aspects.property.support.UnboundProperty;

import weaver.StandInWeaver;

/**
 * Shows a bean with bound properties at work: it prints each event that its two listeners hear.
 */
public class BoundPropertiesExample {

	/**
	 * A bean with a String and a boolean property, whose nickname setter fires nothing.
	 */
	@SupportBoundProperties
	public static class Person {
		private String name;
		private boolean active;
		private String nickname;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public String getNickname() {
			return nickname;
		}

		@UnboundProperty
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
	}

	/**
	 * Returns a listener that prints each event it hears after the given label.
	 */
	private static PropertyChangeListener printer(String label) {
		return event -> System.out.println(label + ": " + event.getPropertyName() + " " + event.getOldValue()
				+ " -> " + event.getNewValue());
	}

	public static void main(String[] args) {
		// The weaver goes in before Person loads, so that Person is woven.
		StandInWeaver.install();
		Person person = new Person();
		BoundPropertyObservable observable = (BoundPropertyObservable) person;
		observable.addPropertyChangeListener(printer("all properties"));
		observable.addPropertyChangeListener("Name", printer("Name only"));
		person.setName("Alice");
		person.setActive(true);
		person.setNickname("Al");
		person.setName("Alice");
		person.setName("Bob");
	}
}
