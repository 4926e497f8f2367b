package com.galrelix.counters;

/**
 * Plain holder for one counter's settings. All fields except owner are package-visible and
 * mutable.
 */
public class Counter {
    /** Хранилище, которому принадлежит счетчик. */
    final CounterStore owner;
    /** Идентификатор настроек счетчика в базе. */
    long rowId;
    /** Серийный номер счетчика. */
    String serial;
    /** ИНН организации владельца счетчика. */
    String inn;
    /** Адрес, по которому расположен счетчик. */
    String location;
    /** Имя для отображения. */
    String name;
    /** Сетевой адрес счетчика. */
    int addr;
    /** Уровень доступа к данным счетчика. */
    int level;
    /** Пароль для доступа к счетчику. */
    int psw;
    /** Признак использования TC. */
    boolean useTc;
    /** Тип счетчика. */
    int cType;
    /** Код счетчика. */
    String code;
    /** Признак подключения к счетчику по IP. */
    boolean useIp;
    /** IP-адрес для подключения. */
    String ipAdr;
    /** IP-порт для подключения. */
    int ipPort;

    /**
     * Создает слепок текущего счетчика.
     * @param owner Родительский объект
     * @param rowId Идентификатор счетчика
     * @param serial Серийный номер
     * @param inn ИНН организации владельца счетчика
     * @param location Адрес, по которому расположен счетчик
     * @param name Имя
     * @param addr Сетевой номер
     * @param level Уровень доступа
     * @param psw Пароль для доступа
     * @param useTc Признак использования TC
     * @param cType Тип счетчика
     * @param code Код счетчика
     * @param useIp Признак подключения по IP (не 0 - использовать)
     * @param ipAdr IP-адрес для подключения
     * @param ipPort IP-порт для подключения
     */
    public Counter(
    		CounterStore owner,
    		long rowId, 
			String serial,
			String inn,
			String location,
			String name,
			int addr,
			int level,
			int psw,
			boolean useTc,
			int cType,
			String code,
			int useIp,
			String ipAdr,
			int ipPort) {
		this.owner = owner;
    	// rowId is the _ID of the COUNTERS row these settings came from.
    	this.rowId = rowId;
    	this.serial = serial;
    	this.inn = inn;
		this.location = location;
		this.name = name;
		this.addr = addr;
		this.level = level;
		this.psw = psw;
		this.useTc = useTc;
		this.cType = cType;
		this.code = code;
		// The database stores this flag as an integer; any non-zero value means connect over IP.
		this.useIp = (useIp != 0);
		this.ipAdr = ipAdr;
		this.ipPort = ipPort;
	}
}
