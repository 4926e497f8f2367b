package com.galrelix.counters;

public class CounterEditor {
	final CounterStore owner;
	String serial;
	String inn;
	String location;
	boolean enabled;

	/** Создает объект с пустыми настройками. */
	public CounterEditor(CounterStore owner) {
		// Defaults are empty strings rather than null, and the counter starts disabled.
		this (owner, "", "", "", false);
	}
	/**
	 * Создает объект с указанными настройками.
	 * @param serial Серийный номер счетчика
	 * @param inn ИНН организации владельца счетчика
	 * @param location Адрес, по которому расположен счетчик
	 * @param enabled Признак включения
	 */
	public CounterEditor(CounterStore owner, String serial, String inn, String location, boolean enabled) {
		this.owner = owner;
		this.serial = serial;
		this.inn = inn;
		this.location = location;
		this.enabled = enabled;
	}
}
