package com.galrelix.counters;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Класс для создания XML-отчета.
 *
 */
public class ReportXmlWriter {
	/** Имя корневого тега сообщения. */
	private final String messageTag = "message";
	/** Имя API тега даты и времени. */
	private final String datetimeTag = "datetime";
	/** Имя API тега текущей локальной даты и времени. */
	private final String timestampTag = "timestamp";
	/** Имя API тега признака летнего времени. */
	private final String daylightSavingTag = "daylightsavingtime";
	/** Имя API тега даты. */
	private final String dayTag = "day";
	/** Имя API тега организации, отправившей сообщение. */
	private final String senderTag = "sender";
	/** Имя API атрибута серийного номера прибора учета. */
	private final String serialTag = "serial";
	/** Имя API тега наименования. */
	private final String nameTag = "name";
	/** Имя API тега ИНН организации. */
	private final String innTag = "inn";
	/** Имя API тега описания области. */
	private final String areaTag = "area";
	/** Имя API атрибута часового пояса области. */
	private final String timezoneTag = "timezone";
	/** Имя API тега коммерческой точки учета. */
	private final String accountPointTag = "accountpoint";
	/** Имя API тега точки измерения. */
	private final String measuringPointTag = "measuringpoint";
	/** Имя API тега канала измерения. */
	private final String measuringChannelTag = "measuringchannel";
	/** Имя API атрибута кода. */
	private final String codeTag = "code";
	/** Имя API атрибута описания. */
	private final String descTag = "desc";
	/** Имя API тега периода показаний. */
	private final String periodTag = "period";
	/** Имя API атрибута начала периода. */
	private final String startTag = "start";
	/** Имя API атрибута конца периода. */
	private final String endTag = "end";
	/** Имя API тега единичного показания прибора учета. */
	private final String valueTag = "value";
	/** Имя API атрибута состояния канала измерения. */
	private final String statusTag = "status";
	/** Имя API атрибута местоположения. */
	private final String locationTag = "location";
	/** Объект формирования XML. */
	private XmlSerializer serializer = null;
	/** Буфер для текста документа. */
	private StringWriter stringWriter = null;
	/** Создает объект класса ReportXmlWriter. */
	public ReportXmlWriter() {
		super();
	}
	/**
	 * Записывает целочисленный атрибут элемента.
	 * @param name Имя атрибута
	 * @param value Значение атрибута
	 * @throws IOException
	 */
	private void writeIntAttribute(String name, int value) throws IOException {
		// An attribute of the open tag, so it must run before any child or text. Zero and negative
		// values are always written, because String.valueOf never returns an empty string.
		writeAttribute(name, String.valueOf(value));
	}
	/**
	 * Записывает элемент
	 * @param name Имя элемента
	 * @param value Значение элемента
	 * @throws IOException
	 */
	private void writeElement(String name, String value) throws IOException {
		// A null or empty value drops the whole element, start and end tags included, and the
		// caller gets no signal.
		if (value != null && ! value.isEmpty()) {
			serializer.startTag("", name);
			serializer.text(value);
			serializer.endTag("", name);
		}
	}

	/**
	 * Записывает параметр элемента.
	 * @param name Имя параметра
	 * @param value Значение параметра
	 * @throws IOException
	 */
	private void writeAttribute(String name, String value) throws IOException {
		// Null or empty values are skipped. XmlSerializer accepts attributes only right after
		// startTag, before any text or child, so every caller writes its attributes first.
		if (value != null && ! value.isEmpty()) {
			serializer.attribute("", name, value);
		}
	}

	/**
	 * Формирует готовый документ и возвращает его текст
	 * @return Готовый документ
	 * @throws IOException
	 */
	final String finishDocument() throws IOException {
		// endTag must match the innermost open tag, so area and everything below it must already
		// be closed. startDocument must have run first, since before it the serializer is null.
		serializer.endTag("", messageTag);
		serializer.endDocument();
		return stringWriter.toString();
	}

	/**
	 * Формирует начало документа и основной тэг 'message'.
	 * @param number Номер документа.
	 * @throws IOException
	 */
	void startDocument(int number) throws IOException {
		// A fresh serializer and buffer are made for each document. One instance can build several
		// reports one after another, but never two at once. Every other method uses the serializer
		// created here.
		serializer = Xml.newSerializer();
		stringWriter = new StringWriter();
		serializer.setOutput(stringWriter);
		serializer.startDocument("utf-8", true);
		// The root stays open until finishDocument. The checks below enforce the nesting: message
		// holds datetime, sender and area; area holds accountpoint or measuringpoint; either point
		// holds measuringchannel; a channel holds period, which holds value.
		serializer.startTag("", messageTag);
		serializer.attribute("", "appver", MainActivity.appVersion);
		serializer.attribute("", "number", String.valueOf(number));
		serializer.attribute("", "version", "2");
		serializer.attribute("", "class", "80020");
	}

	/**
	 * Завершает формирование канала измерения.
	 * @return false - если невозможно завершить канал измерения
	 * @throws IOException
	 */
	boolean endMeasuringChannel() throws IOException {
		// getName() is the innermost open tag, so only a channel with no open child is closed.
		// Otherwise nothing is written.
		if (serializer.getName().equals(measuringChannelTag)) {
			serializer.endTag("", measuringChannelTag);
			return true;
		}
		return false;
	}

	/**
	 * Добавляет запись об организации, отправившей сообщение, в документ.
	 * @param name Имя организации
	 * @param inn ИНН
	 * @return false - если операция невозможна
	 * @throws IOException
	 */
	boolean writeSender(String name, String inn) throws IOException {
		// Allowed only directly under the root. Unlike writeArea, this opens and closes the sender
		// element in one call.
		if (! serializer.getName().equals(messageTag)) {
			return false;
		}
		serializer.startTag("", senderTag);
		writeElement(nameTag, name);
		writeElement(innTag, inn);
		serializer.endTag("", senderTag);
		return true;
	}

	/**
	 * Добавляет период и показание в канал данных.
	 * @param start Начало периода
	 * @param end Конец периода
	 * @param value Цифровое значение показания
	 * @param status Статус канала измерения
	 * @return true если период добавлен
	 * @throws IOException
	 */
	boolean writePeriod(String start, String end, int value, int status) throws IOException {
		// Periods go only into an open channel. Each call writes a complete period together with
		// its value.
		if (! serializer.getName().equals(measuringChannelTag)) {
			return false;
		}
		serializer.startTag("", periodTag);
		writeAttribute(endTag, end);
		writeAttribute(startTag, start);
		serializer.startTag("", valueTag);
		// Status is an attribute of value, so it must be written before the text below.
		writeIntAttribute(statusTag, status);
		// The value is fixed-point with four decimals and a comma: 123456 becomes "12,3456" and 5
		// becomes "0,0005".
		serializer.text(String.format("%d,%04d", value / 10000, value % 10000));
		serializer.endTag("", valueTag);
		serializer.endTag("", periodTag);
		return true;
	}

	/**
	 * Добавляет информацию об области в документ.
	 * @param timezone Часовой пояс
	 * @param name Имя организации
	 * @param inn ИНН организации
	 * @return false, если невозможно добавить область
	 * @throws IOException
	 */
	boolean writeArea(String timezone, String name, String inn) throws IOException {
		if (! serializer.getName().equals(messageTag)) {
			return false;
		}
		// The area is left open so points can be added. The caller closes it with endArea.
		serializer.startTag("", areaTag);
		writeAttribute(timezoneTag, timezone);
		writeElement(nameTag, name);
		writeElement(innTag, inn);
		return true;
	}

	/**
	 * Добавляет информацию о дате и времени.
	 * @param ts Текущее время
	 * @param isDl Признак летнего времени
	 * @param day Текущий день
	 * @return false, если невозможно добавить имформацию о дате и времени
	 * @throws IOException
	 */
	boolean writeDatetime(Date ts, boolean isDl, Date day) throws IOException {
		if (! serializer.getName().equals(messageTag)) {
			return false;
		}
		serializer.startTag("", datetimeTag);
		// Formatted in the default time zone as 14 digits, year down to seconds. The day below
		// uses 8 digits.
		writeElement(timestampTag, new SimpleDateFormat("yyyyMMddHHmmss").format(ts));
		// Always written, as "1" or "0", because neither string is empty.
		writeElement(daylightSavingTag, (isDl)?"1":"0");
		writeElement(dayTag, new SimpleDateFormat("yyyyMMdd").format(day));
		serializer.endTag("", datetimeTag);
		return true;
	}

	/**
	 * Завершает формирование точки измерения.
	 * @return false В случае, если точка измерения не завершена
	 * @throws IOException
	 */
	boolean endMeasuringPoint() throws IOException {
		if (! serializer.getName().equals(measuringPointTag)) {
			return false; // Нельзя завершать точку измерения, пока не завершен канал измерения
		}
		serializer.endTag("", measuringPointTag);
		return true;
	}

	/**
	 * Начинает формирование нового канала измерения.
	 * @param code Код канала
	 * @param desc Описание канала
	 * @return false В случае невозможности начать новый канал
	 * @throws IOException
	 */
	boolean startMeasuringChannel(String code, String desc) throws IOException {
		if (! serializer.getName().equals(measuringPointTag) &&
			! serializer.getName().equals(accountPointTag)
		) {
			return false; // Канал измерения начинается только внутри точки измерения или точки учета
		}
		// The channel stays open for writePeriod until endMeasuringChannel.
		serializer.startTag("", measuringChannelTag);
		writeAttribute(codeTag, code);
		writeAttribute(descTag, desc);
		return true;
	}

	/**
	 * Добавляет информацию об точке измерения в отчет.
	 * @param code Код точки
	 * @param name Название счетчика
	 * @param location Местоположение счетчика
	 * @return false Если завершение операции невозможно
	 * @throws IOException
	 */
	boolean startMeasuringPoint(String code, String name, String location) throws IOException {
		if (! serializer.getName().equals(areaTag)) {
			return false; // Невозможно начать точку измерения
		}
		// The point stays open for channels until endMeasuringPoint.
		serializer.startTag("", measuringPointTag);
		writeAttribute(codeTag, code);
		writeAttribute(nameTag, name);
		writeAttribute(serialTag, name);
		writeAttribute(locationTag, location);
		return true;
	}

	/**
	 * Завершает формирование коммерческой точки учета.
	 * @return false, если невозможно завершить коммерческую точку учета
	 * @throws IOException
	 */
	boolean endAccountPoint() throws IOException {
		if (! serializer.getName().equals(accountPointTag)) {
			return false; // Нельзя завершить коммерческую точку учета
		}
		serializer.endTag("", accountPointTag);
		return true;
	}

	/**
	 * Начинает формирование коммерческой точки учета в области.
	 * @param code Код точки учета
	 * @param name Название
	 * @param location Адрес установки счетчика
	 * @return false В случае невозможности добавить точку учета
	 * @throws IOException
	 */
	boolean startAccountPoint(String code, String name, String location) throws IOException {
		if (! serializer.getName().equals(areaTag)) {
			return false; // Невозможно сейчас начать коммерческую точку учета
		}
		// Left open for channels until endAccountPoint.
		serializer.startTag("", accountPointTag);
		writeAttribute(codeTag, code);
		writeAttribute(nameTag, name);
		writeAttribute(locationTag, location);
		return true;
	}

	/**
	 * Завершает формирование текущей области.
	 * @return false В случае, если попытка завершить неоткрытую область
	 * @throws IOException
	 */
	boolean endArea() throws IOException {
		if (! serializer.getName().equals(areaTag)) {
			return false; // Нельзя сейчас закрывать область
		}
		serializer.endTag("", areaTag);
		return true;
	}
}
