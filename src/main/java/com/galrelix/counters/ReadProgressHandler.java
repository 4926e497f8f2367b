package com.galrelix.counters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

class ReadProgressHandler extends Handler
{
  final ReadActivity activity;

  ReadProgressHandler(ReadActivity a)
  {
    activity = a;
  }

  /**
  Обработка сообщений: what задаёт действие, данные - индекс, имя и значение строки.
  */
  @Override
  public void handleMessage(Message msg)
  {
    Bundle b = msg.getData();
    int index = b.getInt("index");
    Map<String, String> map = new HashMap<String, String>(2);

    // what 0 clears the rows, 1 appends a row, 2 replaces row "index", 3 shows the accept button
    // and 4 retitles the cancel button.
    switch (msg.what)
    {
      case 0:
        // Очистка списка
        activity.entries.clear();
        break;

      // Falls through on purpose: case 2 fills the new empty row, so "index" must point at it. Out
      // of range, the row stays empty.
      case 1:
        // Добавление новой строки
        activity.entries.add(map);
        // и последующий код

      case 2:
        // Обновление строки по индексу
        if (index >= 0 && index < activity.entries.size())
        {
          String s = b.getString("name");
          map.put("name", s);
          s = b.getString("value");
          map.put("value", s);
          activity.entries.set(index, map);
        }
        break;

      // Falls through into case 4. Both return without a refresh because no rows changed.
      case 3:
        // Показывается кнопка подтверждения
        activity.acceptButton.setVisibility(View.VISIBLE);
        // и последующий код

      case 4:
        // Меняется надпись кнопки отмены
        activity.cancelButton.setText(R.string.btn_cancel);
        return;

      default:
        // Сообщение не из перечисленных - ничего не делаем
        return;
    }
    activity.adapter.notifyDataSetChanged();
  }

}
